/*
 * Extends the plain row to mix two kinds of cells in one container. There is a
 * StackFilterGroupView for each entry of modeList, and right after the group at filterIndex comes
 * one plain filter cell per entry of filterItems. Any change to the list, the expansion or the
 * delegate rebuilds every cell through reloadData. refreshSelection then highlights the group cell
 * whose position among group cells equals selectedPosition. The expansion is dropped whenever the
 * group list is replaced or changeSelectedPosition is called.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;
// The stacked filter bar's row: group cells, with the filters of the open group shown after it.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/**
 * 堆叠滤镜栏分组列表
 */
public class StackFilterGroupTableView extends StackFilterListTableView
{
	/**
	 * Passed to every group cell for long-press and remove events, and called on taps of both
	 * group cells and filter cells.
	 */
	private StackFilterGroupView.StackFilterGroupViewDelegate groupDelegate;
	/** 展开的滤镜 */
	private List<GroupFilterItem> filterItems;
	/** 展开滤镜的分组序号 */
	private int filterIndex = -1;
	/** 数据适配 */
	private final TableAdapter adapter = new TableAdapter();

	public StackFilterGroupTableView(Context context)
	{
		this(context, null);
	}

	public StackFilterGroupTableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setGroupDelegate(StackFilterGroupView.StackFilterGroupViewDelegate delegate)
	{
		this.groupDelegate = delegate;
		reloadData();
	}

	@Override
	public void setModeList(List<GroupFilterItem> modeList)
	{
		// Unlike the base class, this builds no filter cells itself. It resets the expansion,
		// because the old index refers to the previous list, and then rebuilds.
		this.modeList = modeList;
		this.filterItems = null;
		this.filterIndex = -1;
		reloadData();
	}

	@Override
	public void setSelectedPosition(int position)
	{
		setSelectedPosition(position, true);
	}

	/** @param reload 是否重建单元 */
	public void setSelectedPosition(int position, boolean reload)
	{
		// With reload false, only the selected flags change, and the existing cells are kept.
		selectedPosition = position;
		if (reload) reloadData();
		else refreshSelection();
	}

	/** 改变选中序号 (收起展开的滤镜) */
	public void changeSelectedPosition(int position)
	{
		filterItems = null;
		filterIndex = -1;
		setSelectedPosition(position);
	}

	/** 数据适配 */
	public TableAdapter getAdapter()
	{
		return adapter;
	}

	/** 在分组后展开滤镜 */
	public void smoothShowFilterItems(int index, List<GroupFilterItem> filters)
	{
		// Selecting the group being expanded keeps its cell highlighted after the rebuild.
		filterIndex = index;
		filterItems = filters;
		selectedPosition = index;
		reloadData();
	}

	/** 收起滤镜 */
	public void hidenFilterItems()
	{
		filterItems = null;
		filterIndex = -1;
		selectedPosition = -1;
		reloadData();
	}

	/** 收起滤镜 */
	public void smoothHidenFilterItems()
	{
		hidenFilterItems();
	}

	/** 展开的滤镜 */
	public List<GroupFilterItem> getFilterItems()
	{
		return filterItems;
	}

	/** 重建单元 */
	public void reloadData()
	{
		cellsWrap.removeAllViews();
		if (modeList == null) return;
		for (int i = 0; i < modeList.size(); i++)
		{
			cellsWrap.addView(buildGroupCell(modeList.get(i), i));
			// Filter cells sit directly after their group. Once a group is expanded, child indices
			// in the container no longer match group indices.
			if (i == filterIndex && filterItems != null)
			{
				for (GroupFilterItem item : filterItems) cellsWrap.addView(buildFilterCell(item));
			}
		}
		refreshSelection();
	}

	private View buildGroupCell(final GroupFilterItem item, final int index)
	{
		StackFilterGroupView cell = new StackFilterGroupView(getContext());
		cell.setModel(item);
		cell.setDelegate(groupDelegate);
		cell.setLayoutParams(new LinearLayout.LayoutParams(TuSdkContext.dip2px(64), TuSdkContext.dip2px(64)));
		cell.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (groupDelegate != null) groupDelegate.onGroupItemSeleced(item, (GroupFilterItemViewBase) v, index);
			}
		});
		return cell;
	}

	private View buildFilterCell(final GroupFilterItem item)
	{
		return buildFilterCell(item, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (groupDelegate == null) return;
				groupDelegate.onFilterItemSeleced(item, (GroupFilterItemViewBase) v);
				for (int i = 0; i < cellsWrap.getChildCount(); i++)
				{
					View child = cellsWrap.getChildAt(i);
					// Selection among filter cells is handled here. Group cells keep whatever
					// selection refreshSelection last set.
					if (!(child instanceof StackFilterGroupView)) child.setSelected(child == v);
				}
			}
		});
	}

	private void refreshSelection()
	{
		// Counts only group cells, so selectedPosition is a group index, not a child index.
		// Example: with children [G0, G1, F, F, G2] and selectedPosition 2, G2, the fifth child,
		// is selected.
		int groupIndex = -1;
		for (int i = 0; i < cellsWrap.getChildCount(); i++)
		{
			View child = cellsWrap.getChildAt(i);
			if (!(child instanceof StackFilterGroupView)) continue;
			groupIndex++;
			child.setSelected(groupIndex == selectedPosition);
		}
	}

	/** 数据适配: 数据改变后重建单元 */
	public class TableAdapter
	{
		/** 插入了单元 */
		public void notifyItemInserted(int position)
		{
			// The position is ignored. Any insertion or removal rebuilds the entire row.
			reloadData();
		}

		/** 删除了单元 */
		public void notifyItemRemoved(int position)
		{
			reloadData();
		}
	}
}
