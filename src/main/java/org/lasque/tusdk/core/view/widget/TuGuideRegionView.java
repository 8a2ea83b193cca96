/*
 * Each setter stores its value and invalidates, so the next onDraw reads all settings together;
 * with no region set, the lines follow the view's current size.
 */
package org.lasque.tusdk.core.view.widget;
// Draws the guide lines that split a region into thirds, with a set line width and inset from the region's edges.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 辅助线视图
 */
public class TuGuideRegionView extends View
{
	/** 线宽 (像素) */
	private int guideLineHeight = 1;
	/** 辅助线距选区边缘 (像素) */
	private int guideLineOffset;
	/** 选区 (本视图坐标, null: 全部) */
	private RectF region;
	private final Paint paint = new Paint();

	public TuGuideRegionView(Context context)
	{
		super(context);
		// Half-transparent white.
		paint.setColor(0x80FFFFFF);
	}

	/** 线宽 (像素) */
	public void setGuideLineHeight(int guideLineHeight)
	{
		this.guideLineHeight = guideLineHeight;
		invalidate();
	}

	/** 辅助线距选区边缘 (像素) */
	public void setGuideLineOffset(int guideLineOffset)
	{
		this.guideLineOffset = guideLineOffset;
		invalidate();
	}

	/** 选区 (本视图坐标) */
	public void setRegion(RectF region)
	{
		// Copied, so later changes to the caller's RectF do not move the lines until setRegion is
		// called again.
		this.region = region == null ? null : new RectF(region);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		RectF r = region == null ? new RectF(0, 0, getWidth(), getHeight()) : region;
		paint.setStrokeWidth(guideLineHeight);
		for (int i = 1; i < 3; i++)
		{
			// For a region from x 30 to 330, the vertical lines fall at 130 and 230.
			float x = r.left + r.width() * i / 3;
			float y = r.top + r.height() * i / 3;
			canvas.drawLine(x, r.top + guideLineOffset, x, r.bottom - guideLineOffset, paint);
			canvas.drawLine(r.left + guideLineOffset, y, r.right - guideLineOffset, y, paint);
		}
	}
}
