/*
 * getRegionRect works out the clear area from the view's current size and the ratio, and onDraw
 * paints the mask around it, so every setter change shows on the next draw. A ratio of 0 or less,
 * or a view with no size yet, makes the whole view the region, so nothing is masked.
 */
package org.lasque.tusdk.core.view.widget;
// Covers a view outside a centred region of a given width/height ratio, and outlines the region.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.RectHelper;

/**
 * 区域遮罩视图
 */
public class TuMaskRegionView extends View
{
	/** 区域比例 (宽/高, 0 为全部) */
	private float mRegionRatio;
	/** 边缘遮罩颜色 */
	private int mEdgeMaskColor = 0x99000000;
	/** 区域边线颜色 */
	private int mEdgeSideColor = 0;
	/** 画笔 */
	private final Paint mPaint = new Paint();

	public TuMaskRegionView(Context context)
	{
		super(context);
	}

	public TuMaskRegionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TuMaskRegionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** 边缘遮罩颜色 */
	public void setEdgeMaskColor(int color)
	{
		mEdgeMaskColor = color;
		invalidate();
	}

	/** 区域边线颜色 */
	public void setEdgeSideColor(int color)
	{
		mEdgeSideColor = color;
		invalidate();
	}

	/** 区域比例 (宽/高, 0 为全部) */
	public void setRegionRatio(float ratio)
	{
		mRegionRatio = ratio;
		invalidate();
	}

	/** 当前区域 (像素) */
	public Rect getRegionRect()
	{
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());
		if (mRegionRatio <= 0 || bounds.isEmpty()) return bounds;
		// The ratio is passed as a 1000-wide reference size, truncated to int: 0.75 gives
		// 1000×1333.
		return RectHelper.makeRectWithAspectRatioInsideRect(new TuSdkSize(1000, (int) (1000 / mRegionRatio)), bounds);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Rect region = getRegionRect();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mEdgeMaskColor);
		// Top and bottom bands span the full width and the side bands cover only the region's
		// rows, so no pixel is painted twice and the region stays clear.
		canvas.drawRect(0, 0, getWidth(), region.top, mPaint);
		canvas.drawRect(0, region.bottom, getWidth(), getHeight(), mPaint);
		canvas.drawRect(0, region.top, region.left, region.bottom, mPaint);
		canvas.drawRect(region.right, region.top, getWidth(), region.bottom, mPaint);
		// The default outline colour 0 is fully transparent, so the outline is skipped.
		if (mEdgeSideColor == 0) return;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mEdgeSideColor);
		canvas.drawRect(region, mPaint);
	}
}
