/*
 * A horizontal scroll view holding one LinearLayout, cellsWrap. setModeList builds one fixed-size
 * filter cell per item into it. A tap notifies the delegate, then moves the selection to the
 * tapped cell's child index, so here selectedPosition is a child index. Subclasses reuse
 * cellsWrap, modeList, selectedPosition and buildFilterCell.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;
// The stacked filter bar's plain row: one cell per filter, used when the bar shows a given list of filters.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.task.FilterTaskInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 堆叠滤镜栏滤镜列表 (also the base of the group row)
 */
public class StackFilterListTableView extends HorizontalScrollView
{
	private GroupFilterAction action;
	private FilterTaskInterface filterTask;
	private boolean displaySelectionIcon;
	/** 选中滤镜时通知 */
	private StackFilterGroupView.StackFilterGroupViewDelegate delegate;
	/** 行数据 */
	protected List<GroupFilterItem> modeList;
	/** 选中序号 */
	protected int selectedPosition = -1;
	/** 单元容器 */
	protected final LinearLayout cellsWrap;

	public StackFilterListTableView(Context context)
	{
		this(context, null);
	}

	public StackFilterListTableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Created once in the constructor as the scroll view's only child, since a
		// HorizontalScrollView accepts just one.
		cellsWrap = new LinearLayout(context);
		addView(cellsWrap);
	}

	public void setAction(GroupFilterAction action) { this.action = action; }

	public void setFilterTask(FilterTaskInterface task) { this.filterTask = task; }

	public void setDisplaySelectionIcon(boolean display) { this.displaySelectionIcon = display; }

	/** 选中滤镜时通知 (onFilterItemSeleced) */
	public void setDelegate(StackFilterGroupView.StackFilterGroupViewDelegate delegate) { this.delegate = delegate; }

	public List<GroupFilterItem> getModeList() { return modeList; }

	public void setModeList(List<GroupFilterItem> modeList)
	{
		this.modeList = modeList;
		cellsWrap.removeAllViews();
		if (modeList == null) return;
		for (final GroupFilterItem item : modeList)
		{
			cellsWrap.addView(buildFilterCell(item, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (delegate != null) delegate.onFilterItemSeleced(item, (GroupFilterItemViewBase) v);
					// The index is looked up at tap time, so it matches the cell's current place
					// in the row.
					setSelectedPosition(cellsWrap.indexOfChild(v));
				}
			}));
		}
		// Reapplies the previous selection to the new cells. An index past the new list selects
		// nothing.
		setSelectedPosition(selectedPosition);
	}

	/** 滤镜单元 */
	protected View buildFilterCell(GroupFilterItem item, OnClickListener listener)
	{
		GroupFilterItemViewBase cell = new GroupFilterItemViewBase(getContext());
		cell.setModel(item);
		// Cells are 56 dp square, converted to pixels.
		cell.setLayoutParams(new LinearLayout.LayoutParams(TuSdkContext.dip2px(56), TuSdkContext.dip2px(56)));
		cell.setOnClickListener(listener);
		return cell;
	}

	public int getSelectedPosition() { return selectedPosition; }

	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		// Marks exactly the child at position. A value of -1 clears every cell.
		for (int i = 0; i < cellsWrap.getChildCount(); i++) cellsWrap.getChildAt(i).setSelected(i == position);
	}

	public void scrollToPosition(int position)
	{
		// A negative position scrolls to the first cell. An index past the last cell gives a null
		// child, and the view does not scroll.
		View cell = cellsWrap.getChildAt(Math.max(0, position));
		if (cell != null) scrollTo(cell.getLeft(), 0);
	}

	public void smoothScrollByCenter(View view)
	{
		if (view == null) return;
		// Scrolls so the view's centre lines up with the row's centre. Example: a view at left 300
		// with width 56, in a row 400 wide, scrolls to 300 + 28 - 200 = 128.
		smoothScrollTo(view.getLeft() + view.getWidth() / 2 - getWidth() / 2, 0);
	}
}
