package org.lasque.tusdk.geev2.impl.components.camera;

// The geev2 camera screen's focus view: the still camera's focus view under the geev2 layout.

import android.content.Context;
import android.util.AttributeSet;

import org.lasque.tusdk.core.TuSdkContext;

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
}
