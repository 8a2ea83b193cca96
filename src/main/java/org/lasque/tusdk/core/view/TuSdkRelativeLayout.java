/*
 * Subclasses put their setup in initView and use showView or showViewIn to hide parts with or
 * without giving up their space.
 */
package org.lasque.tusdk.core.view;

// Base of the SDK's composite views: a RelativeLayout that sets itself up once built and shows or hides its parts.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 相对布局视图: {@link #initView()} runs at the end of every constructor.
 */
public class TuSdkRelativeLayout extends RelativeLayout
{
	public TuSdkRelativeLayout(Context context)
	{
		super(context);
		// initView runs inside the base constructor, before a subclass's own field initializers
		// and constructor body, so an override must not rely on fields those set.
		initView();
	}

	public TuSdkRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public TuSdkRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	/** 初始化视图 */
	protected void initView()
	{
	}

	/** 显示或隐藏视图 (hidden views keep their place) */
	public void showView(View view, boolean isShow)
	{
		if (view == null) return;
		view.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	/** 显示或隐藏视图 (hidden views leave the layout) */
	public void showViewIn(View view, boolean isShow)
	{
		if (view == null) return;
		view.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
}
