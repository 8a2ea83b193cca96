/*
 * Connects two gestures of the base group cell to the delegate. A long press reports the cell so
 * the owner can enter the remove state. A tap on the base class's remove button asks the owner to
 * remove the group. The cell holds no removal logic of its own; the delegate decides what happens.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;
// A cell of the stacked filter bar's group row; a long press enters the remove state, whose button removes a downloaded group.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.modules.view.widget.filter.GroupFilterGroupViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/**
 * 堆叠滤镜栏分组单元
 */
public class StackFilterGroupView extends GroupFilterGroupViewBase
{
	/** 委托 */
	private StackFilterGroupViewDelegate delegate;

	public StackFilterGroupView(Context context)
	{
		super(context);
	}

	public StackFilterGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** 委托 */
	public void setDelegate(StackFilterGroupViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void initView()
	{
		super.initView();
		setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// 仅分组可进入删除状态
				if (delegate == null || getModel() == null || getModel().filterGroup == null) return false;
				// Returning true consumes the long press, so no click follows it. The false return
				// above lets the press pass on when there is no delegate, model or filter group.
				delegate.onGroupFilterGroupViewLongClick(StackFilterGroupView.this);
				return true;
			}
		});
		getRemoveButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a delegate, the remove button does nothing.
				if (delegate != null) delegate.onGroupFilterGroupViewRemove(StackFilterGroupView.this);
			}
		});
	}

	/** 堆叠滤镜栏委托 */
	public interface StackFilterGroupViewDelegate
	{
		/** 分组长按 */
		void onGroupFilterGroupViewLongClick(GroupFilterGroupViewBase view);

		/** 删除分组 */
		void onGroupFilterGroupViewRemove(GroupFilterGroupViewBase view);

		/** 选中滤镜 */
		void onFilterItemSeleced(GroupFilterItem item, GroupFilterItemViewBase view);

		/** 选中分组行单元 */
		void onGroupItemSeleced(GroupFilterItem item, GroupFilterItemViewBase view, int index);
	}
}
