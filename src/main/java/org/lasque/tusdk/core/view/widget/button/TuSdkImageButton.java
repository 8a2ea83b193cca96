/*
 * An ImageButton subclass with no behaviour of its own. Its three constructors pass the context,
 * XML attributes and default style straight to ImageButton, so it can be built in code or inflated
 * from layouts.
 */
package org.lasque.tusdk.core.view.widget.button;

// The SDK's image button (close, complete, capture...).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 图片按钮
 */
public class TuSdkImageButton extends ImageButton
{
	public TuSdkImageButton(Context context)
	{
		super(context);
	}

	public TuSdkImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TuSdkImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
