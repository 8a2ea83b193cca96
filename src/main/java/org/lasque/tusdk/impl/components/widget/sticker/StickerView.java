/*
 * Keeps each placed sticker as an ImageView over the edit area, plus a parallel list that pairs
 * each view with its data and bitmap. appendSticker asks the optional delegate, sizes the view in
 * dp from the sticker's width and height (80 when unset), centres it with margins and attaches a
 * drag listener that moves it by translation. getResults later turns margin plus translation into
 * fractions of a given region.
 */
package org.lasque.tusdk.impl.components.widget.sticker;
// The stickers placed over an image being edited: each one added at the centre and moved by dragging.

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/**
 * 贴纸视图
 */
public class StickerView extends FrameLayout
{
	/** 委托 */
	private StickerViewDelegate delegate;
	/** 贴纸 */
	private final List<StickerItem> items = new ArrayList<StickerItem>();

	public StickerView(Context context)
	{
		super(context);
	}

	public StickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** 委托 */
	public void setDelegate(StickerViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	/** 贴纸个数 */
	public int getStickerCount()
	{
		return items.size();
	}

	/** 在中心添加贴纸 (委托可拒绝) */
	@SuppressLint("ClickableViewAccessibility")
	public void appendSticker(StickerData data)
	{
		if (data == null) return;
		// A delegate that returns false drops the sticker. With no delegate, every non-null
		// sticker is added.
		if (delegate != null && !delegate.canAppendSticker(this, data)) return;

		final StickerItem item = new StickerItem();
		item.data = data;
		item.image = stickerImage(data);
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(item.image);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		int width = TuSdkContext.dip2px(data.width > 0 ? data.width : 80);
		int height = TuSdkContext.dip2px(data.height > 0 ? data.height : 80);
		LayoutParams params = new LayoutParams(width, height);
		// Centring uses this view's current size. Before layout the width is 0, so the margins go
		// negative: a 160 px sticker gets leftMargin -80.
		params.leftMargin = (getWidth() - width) / 2;
		params.topMargin = (getHeight() - height) / 2;
		addView(view, params);
		item.view = view;
		view.setOnTouchListener(new OnTouchListener()
		{
			private float lastX, lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// On down the view is only raised, and lastX/lastY are reset below. Each move adds
				// the raw screen delta since the previous event to the translation and leaves the
				// margins untouched. Raw coordinates keep the delta independent of the view's own
				// shifting.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.bringToFront();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					v.setTranslationX(v.getTranslationX() + event.getRawX() - lastX);
					v.setTranslationY(v.getTranslationY() + event.getRawY() - lastY);
				}
				lastX = event.getRawX();
				lastY = event.getRawY();
				// Consuming every event keeps the later moves of the gesture coming to this view.
				return true;
			}
		});
		items.add(item);
	}

	/**
	 * 贴纸在区域中的位置
	 *
	 * @param region 区域 (本视图坐标)
	 * @return 每个贴纸及其位置 (区域的百分比)
	 */
	public List<StickerResult> getResults(Rect region)
	{
		List<StickerResult> results = new ArrayList<StickerResult>(items.size());
		// An empty region would make the divisions below meaningless, so it yields an empty list.
		if (region == null || region.isEmpty()) return results;
		for (StickerItem item : items)
		{
			View v = item.view;
			LayoutParams params = (LayoutParams) v.getLayoutParams();
			// Position relative to the region is margin plus drag translation minus the region
			// origin. Example: margin 100, translation 20 and region.left 50 give 70. With a
			// region width of 700, the left edge is 0.1 and a 140 px sticker ends at 0.3. Values
			// fall outside 0..1 when the sticker lies outside the region.
			float left = params.leftMargin + v.getTranslationX() - region.left;
			float top = params.topMargin + v.getTranslationY() - region.top;
			StickerResult result = new StickerResult();
			result.data = item.data;
			result.image = item.image;
			result.rectPercent = new RectF(left / region.width(), top / region.height(),
					(left + params.width) / region.width(), (top + params.height) / region.height());
			results.add(result);
		}
		return results;
	}

	/** 贴纸图片: 贴纸文件中的图片, 没有时为一块纯色占位 */
	private static Bitmap stickerImage(StickerData data)
	{
		Bitmap image = data.getStickerImage(data.stickerImageName);
		if (image != null) return image;
		// The placeholder is sized in pixels from the sticker's width and height, while the view
		// is sized in dp; FIT_XY stretches it to the view either way.
		Bitmap holder = Bitmap.createBitmap(data.width > 0 ? data.width : 80, data.height > 0 ? data.height : 80, Bitmap.Config.ARGB_8888);
		holder.eraseColor(0xFFFFC107);
		return holder;
	}

	/** 一个贴纸 */
	private static class StickerItem
	{
		StickerData data;
		Bitmap image;
		View view;
	}

	/** 贴纸位置 */
	public static class StickerResult
	{
		/** 贴纸数据 */
		public StickerData data;
		/** 贴纸图片 */
		public Bitmap image;
		/** 位置 (区域的百分比) */
		public RectF rectPercent;
	}

	/** 贴纸视图委托 */
	public interface StickerViewDelegate
	{
		/** 是否允许添加贴纸 */
		boolean canAppendSticker(StickerView view, StickerData sticker);
	}
}
