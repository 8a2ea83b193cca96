/*
 * A Button whose compound drawables (the icons beside its text) take the chosen colour while the
 * button is selected and lose it otherwise. Changing the colour, the selected state or the
 * drawables reruns tintDrawables, so the tint always matches the latest of the three.
 */
package org.lasque.tusdk.core.view.widget.button;

// The SDK's text button with an icon; its icon takes the selected colour while it is selected.

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 文字按钮
 */
public class TuSdkTextButton extends Button
{
	/** 选中颜色 (0: none) */
	private int mSelectedColor;

	public TuSdkTextButton(Context context)
	{
		super(context);
	}

	public TuSdkTextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** 设置选中颜色 (tints the icons while selected) */
	public void setSelectedColor(int color)
	{
		mSelectedColor = color;
		tintDrawables();
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		tintDrawables();
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		// setCompoundDrawables draws each drawable at its current bounds, so a drawable with empty
		// bounds would not show. Each one first gets its intrinsic size; bounds that are already
		// set are kept.
		if (left != null && left.getBounds().isEmpty()) left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
		if (top != null && top.getBounds().isEmpty()) top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		if (right != null && right.getBounds().isEmpty()) right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
		if (bottom != null && bottom.getBounds().isEmpty()) bottom.setBounds(0, 0, bottom.getIntrinsicWidth(), bottom.getIntrinsicHeight());
		super.setCompoundDrawables(left, top, right, bottom);
		// Tinting runs after super, so getCompoundDrawables returns the drawables just set.
		tintDrawables();
	}

	/** 按选中状态着色 */
	private void tintDrawables()
	{
		for (Drawable d : getCompoundDrawables())
		{
			if (d == null) continue;
			// mutate() keeps the filter off other drawables that share the same state. SRC_IN
			// paints the icon's opaque pixels in the colour. A colour of 0 means no tint, so a
			// fully transparent tint cannot be chosen.
			if (isSelected() && mSelectedColor != 0) d.mutate().setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_IN);
			else d.clearColorFilter();
		}
	}
}
