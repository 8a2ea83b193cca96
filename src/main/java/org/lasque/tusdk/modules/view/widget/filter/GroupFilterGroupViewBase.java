/*
 * Adds a remove button to the top-right corner of a group cell. The button is shown only when the
 * item is in its acting state and its group is a downloaded one. Callers attach the button's
 * behaviour through getRemoveButton.
 */
package org.lasque.tusdk.modules.view.widget.filter;
// A group cell of a filter bar, which can show a remove button while the bar is in its remove state.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;

/**
 * 滤镜栏分组单元视图
 */
public class GroupFilterGroupViewBase extends GroupFilterItemViewBase
{
	/** 删除按钮 */
	private TextView mRemoveButton;

	public GroupFilterGroupViewBase(Context context)
	{
		super(context);
	}

	public GroupFilterGroupViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GroupFilterGroupViewBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView()
	{
		super.initView();
		// initView runs from the superclass constructor, so mRemoveButton must have no field
		// initializer; an initializer would reset it to null after this assignment.
		mRemoveButton = new TextView(getContext());
		mRemoveButton.setText(TuSdkContext.getString("lsq_button_remove"));
		mRemoveButton.setTextColor(0xFFFFFFFF);
		mRemoveButton.setBackgroundColor(0xFFD32F2F);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_RIGHT);
		addView(mRemoveButton, params);
		mRemoveButton.setVisibility(View.GONE);
	}

	/** 删除按钮 */
	public TextView getRemoveButton()
	{
		return mRemoveButton;
	}

	@Override
	public void setModel(GroupFilterItem model)
	{
		super.setModel(model);
		// 仅可删除的分组 (已下载) 在删除状态显示删除按钮
		boolean removable = model != null && model.isInActingType && model.filterGroup != null
				&& FilterLocalPackage.shared().isDownloaded(model.filterGroup.groupId);
		// Visibility is worked out only here, so changing isInActingType takes effect only after
		// another setModel call.
		mRemoveButton.setVisibility(removable ? View.VISIBLE : View.GONE);
	}
}
