/*
 * Adds no behaviour of its own: all three constructors pass straight to ImageView, so it can be
 * built in code or inflated from layout XML.
 */
package org.lasque.tusdk.core.view;

// The SDK's image view (posters, thumbnails, the edited image).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片视图
 */
public class TuSdkImageView extends ImageView
{
	public TuSdkImageView(Context context)
	{
		super(context);
	}

	public TuSdkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TuSdkImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
