/*
 * Extends the standard camera focus view but replaces its guide-line drawing with a
 * TuGuideRegionView child. The child is created on first request, starts hidden and fills the
 * whole view. Each draw pass updates it with the current region before the children are drawn.
 */
package org.lasque.tusdk.geev2.impl.components.camera;

// The geev2 camera screen's focus view: the still camera's focus view under the geev2 layout.

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.view.widget.TuGuideRegionView;

/**
 * 相机聚焦触摸视图 (geev2)
 */
public class TuFocusTouchView extends org.lasque.tusdk.impl.components.camera.TuFocusTouchView
{
	/** 布局ID (根视图为 geev2 TuFocusTouchView) */
	public static int getLayoutId()
	{
		return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_camera_focus_touch_view");
	}

	public TuFocusTouchView(Context context)
	{
		super(context);
	}

	public TuFocusTouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TuFocusTouchView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** 辅助线视图 */
	private TuGuideRegionView guideRegionView;

	/** 辅助线视图 (选区三等分; 线宽与边距可设) */
	public TuGuideRegionView getGuideRegionView()
	{
		if (guideRegionView == null)
		{
			guideRegionView = new TuGuideRegionView(getContext());
			guideRegionView.setVisibility(View.GONE);
			addView(guideRegionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		return guideRegionView;
	}

	/** 显示辅助线 (由辅助线视图绘制) */
	@Override
	public void setDisplayGuideLine(boolean displayGuideLine)
	{
		// The parent's own guide lines are always switched off. The flag only shows or hides the
		// child view, which is created here if needed.
		super.setDisplayGuideLine(false);
		getGuideRegionView().setVisibility(displayGuideLine ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The region is set before super.dispatchDraw draws the children, so the guide view draws
		// with this frame's region. This is skipped if the view was never created.
		if (guideRegionView != null) guideRegionView.setRegion(getRegionRect());
		super.dispatchDraw(canvas);
	}
}
