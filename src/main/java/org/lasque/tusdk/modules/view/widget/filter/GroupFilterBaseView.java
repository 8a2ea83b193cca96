/*
 * Builds a two-row filter bar. The lower row holds group cells (history, normal, each local filter
 * group, online), or a normal cell plus the given filters when a code list is set. Tapping a group
 * fills the upper row with that group's filters. Every choice goes through selectFilter, which
 * asks the subclass first and then stores the last filter and the history in shared preferences
 * under keys that differ for camera and edit use. The online cell opens a store screen, and its
 * choice reloads the groups and opens the chosen one.
 */
package org.lasque.tusdk.modules.view.widget.filter;
// A filter bar of two rows: the groups (history, normal, each filter group, online), and the filters of the open group.

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.core.utils.ReflectUtils;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem.GroupFilterItemType;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 分组滤镜栏
 * A chosen filter is saved as the last filter and put first in the history (capped at 20) when the
 * settings ask for it; {@link #onFilterItemSelected} tells the subclass, which answers whether to keep it.
 */
public abstract class GroupFilterBaseView extends LinearLayout
		implements TuFilterOnlineFragmentInterface.TuFilterOnlineFragmentDelegate
{
	/** 历史记录上限 */
	private static final int HISTORY_LIMIT = 20;

	/**
	 * Cell width in px for both rows; 0 or less makes buildCell use 64 dp.
	 */
	private int groupFilterCellWidth;
	/**
	 * Cell height in px; 0 or less makes buildCell use 48 dp.
	 */
	private int filterBarHeight;
	private int groupTableCellLayoutId;
	private int filterTableCellLayoutId;
	private List<String> filterGroup;
	/**
	 * When set, loadFilters reapplies the stored last filter and selectFilter stores each accepted
	 * code.
	 */
	private boolean saveLastFilter;
	private boolean autoSelectGroupDefaultFilter;
	/**
	 * Adds the history cell and makes accepted filter choices record history.
	 */
	private boolean enableHistory;
	private boolean displaySubtitles;
	/**
	 * On by default; adds the normal cell in both the code-list mode and the group mode.
	 */
	private boolean enableNormalFilter = true;
	private boolean enableOnlineFilter;
	/**
	 * Must implement TuFilterOnlineFragmentInterface and extend the support Fragment;
	 * openOnlineFragment checks both.
	 */
	private Class<?> onlineFragmentClazz;
	/**
	 * Set by setActivity; without it the online cell only logs a warning.
	 */
	private TuSdkHelperComponent helperComponent;
	/** 使用场景 */
	private GroupFilterAction action = GroupFilterAction.ActionCamera;

	/** 分组行 */
	private LinearLayout groupRow;
	/** 滤镜行 */
	private LinearLayout filterRow;
	private HorizontalScrollView groupScroll;
	private HorizontalScrollView filterScroll;
	/** 分组单元 */
	private final List<GroupFilterItem> groupItems = new ArrayList<GroupFilterItem>();
	/** 打开的分组序号 */
	private int openGroupIndex = -1;
	/** 选中的滤镜代号 */
	private String selectedCode;

	public GroupFilterBaseView(Context context)
	{
		super(context);
		initView();
	}

	public GroupFilterBaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	/** 初始化视图 */
	protected void initView()
	{
		setOrientation(VERTICAL);
		filterScroll = new HorizontalScrollView(getContext());
		filterRow = new LinearLayout(getContext());
		filterScroll.addView(filterRow);
		// The filter row is added first, so it sits above the group row, and it stays hidden until
		// a group is opened.
		addView(filterScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		groupScroll = new HorizontalScrollView(getContext());
		groupRow = new LinearLayout(getContext());
		groupScroll.addView(groupRow);
		addView(groupScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		filterScroll.setVisibility(View.GONE);
	}

	public void setGroupFilterCellWidth(int width) { this.groupFilterCellWidth = width; }

	public void setFilterBarHeight(int height) { this.filterBarHeight = height; }

	public void setGroupTableCellLayoutId(int layoutId) { this.groupTableCellLayoutId = layoutId; }

	public void setFilterTableCellLayoutId(int layoutId) { this.filterTableCellLayoutId = layoutId; }

	/** 指定显示的滤镜 (代号列表); 设置后不显示分组 */
	public void setFilterGroup(List<String> filterGroup) { this.filterGroup = filterGroup; }

	public void setSaveLastFilter(boolean saveLastFilter) { this.saveLastFilter = saveLastFilter; }

	public void setAutoSelectGroupDefaultFilter(boolean autoSelect) { this.autoSelectGroupDefaultFilter = autoSelect; }

	public void setEnableHistory(boolean enableHistory) { this.enableHistory = enableHistory; }

	public void setDisplaySubtitles(boolean displaySubtitles) { this.displaySubtitles = displaySubtitles; }

	public void setEnableNormalFilter(boolean enableNormalFilter) { this.enableNormalFilter = enableNormalFilter; }

	public void setEnableOnlineFilter(boolean enableOnlineFilter) { this.enableOnlineFilter = enableOnlineFilter; }

	public void setOnlineFragmentClazz(Class<?> clazz) { this.onlineFragmentClazz = clazz; }

	/** 打开在线滤镜所用的 Activity */
	public void setActivity(Activity activity)
	{
		// A null activity leaves any earlier helper in place.
		if (activity != null) helperComponent = new TuSdkHelperComponent(activity);
	}

	/** 分组单元 */
	public List<GroupFilterItem> getGroupItems()
	{
		return groupItems;
	}

	/** 打开的分组序号 (-1 为未打开) */
	public int getOpenGroupIndex()
	{
		return openGroupIndex;
	}

	/** 加载滤镜 */
	public void loadFilters()
	{
		// The cells are rebuilt from scratch, so calling this again after a download picks up the
		// new groups.
		groupItems.clear();
		// A non-empty code list switches to a flat bar of those filters, and the history and
		// online cells are not offered.
		if (filterGroup != null && !filterGroup.isEmpty())
		{
			if (enableNormalFilter) groupItems.add(GroupFilterItem.create(GroupFilterItemType.TypeFilter));
			for (FilterOption option : FilterLocalPackage.shared().getFilters(filterGroup))
				groupItems.add(GroupFilterItem.createWithFilter(option));
		}
		else
		{
			if (enableHistory) groupItems.add(GroupFilterItem.create(GroupFilterItemType.TypeHistory));
			if (enableNormalFilter) groupItems.add(GroupFilterItem.create(GroupFilterItemType.TypeFilter));
			for (FilterGroup group : FilterLocalPackage.shared().getGroups())
			{
				// Groups marked disableRuntime are hidden only in camera use; in edit use they are
				// shown.
				if (group.disableRuntime && action == GroupFilterAction.ActionCamera) continue;
				groupItems.add(GroupFilterItem.createWithGroup(group));
			}
			if (enableOnlineFilter) groupItems.add(GroupFilterItem.create(GroupFilterItemType.TypeOnline));
		}
		reloadGroupRow();

		if (!saveLastFilter) return;
		FilterOption last = FilterLocalPackage.shared().option(TuSdkContext.sharedPreferences().loadSharedCache(lastFilterKey()));
		// Reapplying goes through selectFilter, so the subclass is asked again and the code moves
		// to the front of the history. A stored normal filter is not reapplied.
		if (last != null && !FilterLocalPackage.NORMAL_CODE.equals(last.code)) selectFilter(GroupFilterItem.createWithFilter(last), null, false);
	}

	/** 打开分组 (显示其滤镜) */
	public void openGroup(int index)
	{
		// An out-of-range index is ignored, including -1 from indexOf for an item no longer in the
		// list.
		if (index < 0 || index >= groupItems.size()) return;
		GroupFilterItem item = groupItems.get(index);
		List<FilterOption> filters = null;
		if (item.type == GroupFilterItemType.TypeHistory) filters = FilterLocalPackage.shared().getFilters(loadHistory());
		else if (item.type == GroupFilterItemType.TypeGroup) filters = FilterLocalPackage.shared().getGroupFilters(item.filterGroup);
		// Only history and group cells have filter lists; for any other type the current row is
		// left as it is.
		if (filters == null) return;

		openGroupIndex = index;
		filterRow.removeAllViews();
		for (FilterOption option : filters)
		{
			// The same camera-only rule as for groups hides filters marked disableRuntime.
			if (option.disableRuntime && action == GroupFilterAction.ActionCamera) continue;
			filterRow.addView(buildCell(GroupFilterItem.createWithFilter(option), false));
		}
		filterScroll.setVisibility(View.VISIBLE);
		refreshSelection();

		// With auto select on, opening a group also selects its default filter, and the subclass
		// is asked just as for a tap.
		if (autoSelectGroupDefaultFilter && item.type == GroupFilterItemType.TypeGroup)
		{
			FilterOption option = FilterLocalPackage.shared().option(FilterLocalPackage.shared().getGroupDefaultFilterCode(item.filterGroup));
			if (option != null) selectFilter(GroupFilterItem.createWithFilter(option), null, false);
		}
	}

	/** 收起滤镜行 */
	public void closeGroup()
	{
		openGroupIndex = -1;
		filterRow.removeAllViews();
		filterScroll.setVisibility(View.GONE);
	}

	/** 重建分组行 */
	protected void reloadGroupRow()
	{
		groupRow.removeAllViews();
		for (GroupFilterItem item : groupItems) groupRow.addView(buildCell(item, true));
		refreshSelection();
	}

	/** 单元视图 */
	protected GroupFilterItemViewBase buildCell(final GroupFilterItem item, final boolean inGroupRow)
	{
		// Group cells use the subclass with a remove button; all other cells use the plain cell.
		GroupFilterItemViewBase cell = item.type == GroupFilterItemType.TypeGroup
				? new GroupFilterGroupViewBase(getContext()) : new GroupFilterItemViewBase(getContext());
		cell.setModel(item);
		int width = groupFilterCellWidth > 0 ? groupFilterCellWidth : TuSdkContext.dip2px(64);
		int height = filterBarHeight > 0 ? filterBarHeight : TuSdkContext.dip2px(48);
		LayoutParams params = new LayoutParams(width, height);
		params.rightMargin = TuSdkContext.dip2px(2);
		cell.setLayoutParams(params);
		cell.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCellClick(item, (GroupFilterItemViewBase) v, inGroupRow);
			}
		});
		return cell;
	}

	/** 单元点击 */
	protected void onCellClick(GroupFilterItem item, GroupFilterItemViewBase view, boolean inGroupRow)
	{
		switch (item.type)
		{
			case TypeFilter:
				selectFilter(item, view, inGroupRow);
				break;
			case TypeHistory:
			case TypeGroup:
				// indexOf matches by identity, since GroupFilterItem does not override equals.
				// Tapping the open group closes it, and tapping another opens that one in its
				// place.
				int index = groupItems.indexOf(item);
				if (index == openGroupIndex) closeGroup();
				else openGroup(index);
				break;
			case TypeOnline:
				openOnlineFragment();
				break;
			default:
				break;
		}
	}

	/** 选择滤镜: 子类确认后记录最后滤镜与历史 (inGroupRow: 在分组行中选中) */
	protected void selectFilter(GroupFilterItem item, GroupFilterItemViewBase view, boolean inGroupRow)
	{
		// If the subclass refuses, the selection, the last filter and the history stay unchanged.
		if (!onFilterItemSelected(item, view, inGroupRow)) return;
		selectedCode = item.getFilterCode();
		refreshSelection();
		if (saveLastFilter) TuSdkContext.sharedPreferences().saveSharedCache(lastFilterKey(), selectedCode);
		// The normal cell has no filter option and so never enters the history.
		if (!enableHistory || item.filterOption == null) return;
		List<String> history = loadHistory();
		// Removing before inserting keeps each code once: with history [A, B, C], choosing C gives
		// [C, A, B]. A 21st distinct code pushes out the oldest.
		history.remove(selectedCode);
		history.add(0, selectedCode);
		while (history.size() > HISTORY_LIMIT) history.remove(history.size() - 1);
		TuSdkContext.sharedPreferences().saveSharedCacheObject(historyKey(), new ArrayList<String>(history));
	}

	/** 历史滤镜代号 (最近在前) */
	@SuppressWarnings("unchecked")
	public List<String> loadHistory()
	{
		Object history = TuSdkContext.sharedPreferences().loadSharedCacheObject(historyKey());
		// Anything other than a List, including nothing stored, yields an empty list. A fresh copy
		// is returned, so callers may edit it.
		return history instanceof List ? new ArrayList<String>((List<String>) history) : new ArrayList<String>();
	}

	private String lastFilterKey()
	{
		// The action is part of the key, so camera and edit use keep separate last filters and
		// separate histories.
		return String.format("lsq_lastfilter_%s", action);
	}

	private String historyKey()
	{
		return String.format("lsq_filter_history_%s", action);
	}

	/** 刷新选中状态 */
	private void refreshSelection()
	{
		for (LinearLayout row : new LinearLayout[] { groupRow, filterRow })
		{
			for (int i = 0; i < row.getChildCount(); i++)
			{
				// Every child of both rows must be a cell from buildCell, or this cast fails.
				GroupFilterItemViewBase cell = (GroupFilterItemViewBase) row.getChildAt(i);
				GroupFilterItem item = cell.getModel();
				boolean selected = item.type == GroupFilterItemType.TypeFilter && item.getFilterCode().equals(selectedCode);
				// Filter cells are marked when their code equals the selected one. In the group
				// row, every other cell is marked only when it is the open group.
				if (row == groupRow && item.type != GroupFilterItemType.TypeFilter) selected = groupItems.indexOf(item) == openGroupIndex;
				cell.setSelected(selected);
			}
		}
	}

	/** 打开在线滤镜 */
	protected void openOnlineFragment()
	{
		// The class is checked before it is created by reflection, because the instance is used
		// both through the interface and as a Fragment.
		if (helperComponent == null || onlineFragmentClazz == null
				|| !TuFilterOnlineFragmentInterface.class.isAssignableFrom(onlineFragmentClazz)
				|| !Fragment.class.isAssignableFrom(onlineFragmentClazz))
		{
			TLog.w("Online filter fragment class is not usable: %s", onlineFragmentClazz);
			return;
		}
		TuFilterOnlineFragmentInterface fragment = (TuFilterOnlineFragmentInterface) ReflectUtils.classInstance(onlineFragmentClazz);
		if (fragment == null) return;
		fragment.setAction(action);
		// This bar becomes the delegate, so the store screen's choice comes back through
		// onTuFilterOnlineFragmentSelected.
		fragment.setDelegate(this);
		helperComponent.presentModalNavigationActivity((Fragment) fragment);
	}

	/** 在线滤镜选中分组: 重载分组并打开它 */
	@Override
	public void onTuFilterOnlineFragmentSelected(TuFilterOnlineFragmentInterface fragment, long groupId)
	{
		if (fragment instanceof org.lasque.tusdk.core.activity.TuSdkFragment)
			((org.lasque.tusdk.core.activity.TuSdkFragment) fragment).dismissActivityWithAnim();
		// The reload comes first so a newly downloaded group is in groupItems before it is looked
		// up by id.
		loadFilters();
		for (int i = 0; i < groupItems.size(); i++)
		{
			GroupFilterItem item = groupItems.get(i);
			if (item.filterGroup != null && item.filterGroup.groupId == groupId) openGroup(i);
		}
	}

	/**
	 * 选中滤镜
	 *
	 * @param inGroupRow 是否在分组行中选中
	 * @return 是否接受该滤镜
	 */
	protected abstract boolean onFilterItemSelected(GroupFilterItem item, GroupFilterItemViewBase view, boolean inGroupRow);
}
