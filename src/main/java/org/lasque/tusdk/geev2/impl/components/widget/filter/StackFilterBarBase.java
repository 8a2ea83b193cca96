/*
 * Drives a filter bar built from two table views that subclasses supply: a group table of history,
 * normal, group and online entries, and a single list table used when filter codes are set.
 * loadFilters picks the mode, builds GroupFilterItem lists from FilterLocalPackage, restores a
 * preset or last-used filter and pushes lists and selection into the views, while FiltersTempTask
 * is given filter codes and started after each batch. Selections from the views come back through
 * the delegate callbacks, are forwarded to GroupFilterBarDelegate, and are stored per action as
 * last filter and history. Download status changes rebuild the group list, and the online
 * fragment, created by reflection, reports a chosen group back.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.activity.TuSdkFragment;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.core.task.FilterTaskInterface;
import org.lasque.tusdk.core.task.FiltersTempTask;
import org.lasque.tusdk.core.type.DownloadTaskStatus;
import org.lasque.tusdk.core.utils.ReflectUtils;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.view.TuSdkRelativeLayout;
import org.lasque.tusdk.geev2.impl.components.widget.filter.StackFilterGroupView.StackFilterGroupViewDelegate;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface.TuFilterOnlineFragmentDelegate;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBarInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBarInterface.GroupFilterBarDelegate;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterGroupViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem.GroupFilterItemType;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 滤镜选择栏
 * 
 * 分为两种：
 * 1.当设置了FilterGroup，仅显示该分组下的滤镜列表
 * 2.当未设置FilterGroup，显示所有滤镜分组和分组下的滤镜列表
 * 
 * 注意：
 * 1. 滤镜栏组件与TuSdk API(FilterLocalPackage)紧密关联
 * 2. 需要掉用{@link #loadFilters()} 才会触发加载滤镜列表
 */
public abstract class StackFilterBarBase extends TuSdkRelativeLayout 
	implements FilterLocalPackage.FilterLocalPackageDelegate, StackFilterGroupViewDelegate, 
		TuFilterOnlineFragmentDelegate, GroupFilterBarInterface
{
	public StackFilterBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StackFilterBarBase(Context context) {
		super(context);
	}

	public StackFilterBarBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initView() {
		super.initView();
		// The filter task is created here, so setFilterGroup, setThumbImage and the render-thumb
		// accessors, which all call mFilterTask, rely on initView having run before them.
		mFilterTask = new FiltersTempTask();
	}
	
	/** 操作动作 */
	private GroupFilterAction mAction;
	/** 是否保存上次使用的滤镜 */
	private boolean mSaveLastFilter;
	/** 数据委托 */
	private GroupFilterBarDelegate mDelegate;
	/** 筛选滤镜代码 */
	private List<String> mFilterNames;
	/** 是否开启滤镜配置模式 */
	private boolean enableFilterConfig;
	/** 是否开启普通滤镜列表 */
	private boolean enableNormalFilter = true;
	/** 是否开启在线滤镜列表 */
	private boolean enableOnlineFilter;
	/** 是否开启滤镜历史 */
	private boolean enableHistory;
	/** 指定滤镜 */
	private FilterOption filterOption;
	/** 是否自动选择组内默认滤镜 */
	private boolean autoSelectGroupDefaultFilter;
	
	/** 是否有指定初始化滤镜 */
	private boolean hasPresetFilter;
	/** 在线滤镜Fragment类名 */
	private Class<?> onlineFragmentClazz;
	/** 滤镜获取工具 */
	private FilterTaskInterface mFilterTask;
	/** 历史滤镜限制 */
	private int historyLimit = 20;
	/** 历史滤镜 */
	private List<String> historyCodes; 
	/** 是否加载滤镜 */
	private boolean filtersLoaded;
	
	/** 是否使用分组模式(加载所有分组) */
	private boolean groupMode;
	
	/** Activity组件持有者 */
	private TuSdkHelperComponent helperComponent;
	
	/**
	 * 滤镜动作
	 * 
	 * @return the action
	 */
	public GroupFilterAction getAction()
	{
		return mAction;
	}

	/**
	 * 设置滤镜动作
	 * 
	 * @param action the action to set
	 */
	public void setAction(GroupFilterAction action)
	{
		// The action is stored even when the views are absent, because loading, history keys and
		// last-filter keys read it later through mAction or getAction.
		mAction = action;
		// Each view that exists receives the action together with the same filter task instance,
		// so both tables share one thumbnail queue.
		if (this.getStackFilterGroupTableView() != null) 
		{
			getStackFilterGroupTableView().setAction(action);
			getStackFilterGroupTableView().setFilterTask(mFilterTask);
		}
		if (this.getStackFilterListTableView() != null) 
		{
			getStackFilterListTableView().setFilterTask(mFilterTask);
			getStackFilterListTableView().setAction(action);
		}
	}
	
	/**
     * 是否保存上次选择滤镜
     * 
     * @return the saveLastFilter
     */
    public boolean isSaveLastFilter()
    {
        return mSaveLastFilter;
    }

    /**
     * 设置是否保存上次选择滤镜
     * 
     * @param saveLastFilter
     *            the saveLastFilter to set
     */
    public void setSaveLastFilter(boolean saveLastFilter)
    {
        this.mSaveLastFilter = saveLastFilter;
    }
	
    /**
     * 是否自动选择组内默认滤镜
     */
    public boolean isAutoSelectGroupDefaultFilter() 
    {
		return autoSelectGroupDefaultFilter;
	}
    
    /**
     * 设置是否自动选择组内默认滤镜
     */
    public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter) 
    {
		this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
	}
	
	/**
	 * 数据委托
	 * 
	 * @return the delegate
	 */
	public GroupFilterBarDelegate getDelegate()
	{
		return mDelegate;
	}

	/**
	 * 设置数据委托
	 * 
	 * @param delegate the delegate to set
	 */
	public void setDelegate(GroupFilterBarDelegate delegate)
	{
		this.mDelegate = delegate;
	}
	
	/**
	 * 监听数据变化
	 * 
	 * @param filter
	 *            所选择的滤镜
	 */
	protected void notifyDelegate(FilterOption filter)
	{
		// A null option sends no callback at all.
		if (filter == null) return;
		
		// The option is wrapped as a filter item with no view, so the delegate sees the same call
		// shape as a tap.
		notifyDelegate(GroupFilterItem.createWithFilter(filter), null);
	}
	
	/**
	 * 监听数据变化
	 * 
	 * @param filterItem
	 * @return
	 */
	protected boolean notifyDelegate(GroupFilterItem filterItem, GroupFilterItemViewBase view)
	{
		// With no delegate the answer is true, so callers such as onFilterItemSeleced and
		// onGroupItemSeleced carry on with their own handling.
		if (mDelegate == null) return true;
		
		// The delegate's boolean decides whether the bar goes on to scroll, save or open groups
		// after a selection.
		return mDelegate.onGroupFilterSelected(this, view, filterItem);
	}
	
	/**
	 * 设置滤镜筛选器
	 * 
	 * @param filterNames 滤镜筛选代码
	 */
	public void setFilterGroup(List<String> filterNames)
	{
		this.mFilterNames = filterNames;
		// A non-empty list makes loadFilters use single-list mode; null or empty selects group
		// mode.
		mFilterTask.setFilerNames(filterNames);
	}
	
	/**
	 * 缩略图
	 * 
	 * @param thumbImage 缩略图
	 */
	public void setThumbImage(Bitmap thumbImage) 
	{
		// The bitmap is handed to the filter task as the input image for rendered thumbnails.
		mFilterTask.setInputImage(thumbImage);
	}
	
	/**
	 * 是否开启滤镜配置模式
	 * 
	 * @return true，开启后可进行滤镜配置操作
	 */
	public boolean isEnableFilterConfig()
	{
		return enableFilterConfig;
	}

	/**
	 * 设置是否开启滤镜配置，用于滤镜在界面中展开显示配置选项
	 * 
	 * @param enableFilterConfig
	 */
	public void setEnableFilterConfig(boolean enableFilterConfig)
	{
		this.enableFilterConfig = enableFilterConfig;
		if (getStackFilterGroupTableView() != null) 
		{
			// Both tables get the same setting so the selection icon shows consistently in either
			// mode.
			getStackFilterGroupTableView().setDisplaySelectionIcon(enableFilterConfig);
		}
		if (getStackFilterListTableView() != null) 
		{
			getStackFilterListTableView().setDisplaySelectionIcon(enableFilterConfig);
		}
	}
	
	/**
	 * 是否开启普通滤镜列表
	 * 
	 * @return
	 */
	public boolean isEnableNormalFilter() 
	{
		return enableNormalFilter;
	}
	
	/**
	 * 设置是否开启普通滤镜列表
	 * 
	 * @param enableNormalFilter
	 */
	public void setEnableNormalFilter(boolean enableNormalFilter) 
	{
		this.enableNormalFilter = enableNormalFilter;
	}
	
	/**
	 * 是否开启在线滤镜列表
	 * 
	 * @return
	 */
	public final boolean isEnableOnlineFilter() 
	{
		return enableOnlineFilter;
	}
	
	/**
	 * 设置是否开启在线滤镜列表
	 * 
	 * @param enableOnlineFilters
	 */
	public final void setEnableOnlineFilter(boolean enableOnlineFilters) 
	{
		this.enableOnlineFilter = enableOnlineFilters;
		// When the group table is absent only the flag is stored and no delegate is set.
		if (getStackFilterGroupTableView() == null) return;
		// The group table's group delegate is this bar only while online filters are on; otherwise
		// it is cleared.
		getStackFilterGroupTableView().setGroupDelegate((enableOnlineFilters) ? this : null);
	}
	
	/**
	 * 是否开启滤镜历史
	 * 
	 * @return
	 */
	public boolean isEnableHistory() 
	{
		return enableHistory;
	}
	
	/**
	 * 设置是否开启滤镜历史
	 * 
	 * @param enableHistory 默认: false
	 */
	public void setEnableHistory(boolean enableHistory) 
	{
		this.enableHistory = enableHistory;
	}
	
	/**
	 * 获取在线滤镜Fragment类名
	 * 
	 * @return
	 */
	public Class<?> getOnlineFragmentClazz() 
	{
		return onlineFragmentClazz;
	}
	
	/**
	 * 在线滤镜来源Fragment类名，需要继承TuFilterOnlineFragmentInterface
	 * 
	 * @param fragment
	 */
	public void setOnlineFragmentClazz(Class<?> fragment) 
	{
		this.onlineFragmentClazz = fragment;
	}
	
	/**
	 * 是否加载滤镜
	 * 
	 * @return
	 */
	public boolean isLoadFilters() 
	{
		return filtersLoaded;
	}
	
	/**
	 * 是否从本地渲染缩略图
	 * 
	 * @return
	 */
	public boolean isRenderFilterThumb() 
	{
		return mFilterTask.isRenderFilterThumb();
	}

	/**
	 * 设置是否从本地渲染缩略图
	 * 
	 * @param renderFilterThumb
	 */
	public void setRenderFilterThumb(boolean renderFilterThumb) 
	{
		mFilterTask.setRenderFilterThumb(renderFilterThumb);
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// The activity helper is dropped, so a later online entry tap logs a warning until
		// setActivity is called again.
		helperComponent = null;
		// Unregistering stops download status callbacks that group-mode loading registered for.
		FilterLocalPackage.shared().removeDelegate(this);
		mFilterTask.resetQueues();
	}
	
	/**
	 * 加载滤镜列表
	 */
	public void loadFilters(FilterOption option)
	{
		filterOption = option;
		// A null option clears any preset, so loading falls back to the saved last filter.
		hasPresetFilter = option != null;
		loadFilters();
	}

	
	/**
	 * 加载滤镜列表
	 */
	public void loadFilters()
	{
		// When history is on this loads and caches the history list, which later history group
		// opens and history updates reuse.
		loadHistoryCodes();
		// For example, setFilterGroup(null) or an empty list gives group mode; a list with one
		// code gives single-list mode.
		groupMode = mFilterNames == null || mFilterNames.isEmpty();
		if (groupMode)
		{
			StackFilterGroupTableView groupTableView;
			if ((groupTableView = getStackFilterGroupTableView()) != null) 
			{
				// 隐藏单组列表视图
				if (getStackFilterListTableView() != null) showView(getStackFilterListTableView(), false);
				
				// The index to select starts at 0 and is changed only by the loop below.
				int[] groupIndex = new int[1];
				List<GroupFilterItem> modes = createFilterItems();
				FilterOption option = null;
				// A preset option wins over the saved last filter; with neither, no group is
				// matched.
				if (hasPresetFilter) option = filterOption;
				else if (mSaveLastFilter) option = loadLastFilterOption();
				int index = -1;
				// The index follows every normal entry, and a group whose groupId equals the
				// option's groupId also claims it, so the later of the two wins. Example:
				// [History, Filter, GroupA id 3, GroupB id 5] with option.groupId 5 selects 3;
				// with no option it selects 1.
				for (GroupFilterItem itemMode : modes) 
				{
					index++;
					if (itemMode.type == GroupFilterItemType.TypeFilter) 
					{
						groupIndex[0] = index;
						continue;
					}else if(option == null 
							|| itemMode.filterGroup == null
							|| itemMode.type != GroupFilterItemType.TypeGroup
							|| itemMode.filterGroup.groupId != option.groupId)
					{
						continue;
					}
					groupIndex[0] = index;
					this.filterOption = option;
					// The delegate hears of a restored option only when last filters are saved;
					// the option is saved again in both cases.
					if (mSaveLastFilter) notifyDelegate(option);
					saveLastFilterOption(option);
					
				}
				
				groupTableView.setModeList(modes);
				groupTableView.setSelectedPosition(groupIndex[0]);
				// The scroll target sits two slots before the selection, e.g. selection 3 scrolls
				// to position 1.
				groupTableView.scrollToPosition(groupIndex[0] - 2);
			}
			// Only group mode listens to FilterLocalPackage, because only the group table reacts
			// to downloads.
			FilterLocalPackage.shared().appenDelegate(this);
		}
		else
		{
			// 隐藏分组视图
			showViewIn(getStackFilterGroupTableView(),  false);
			if (getStackFilterListTableView() != null) 
			{
				List<FilterOption> filterOptions = FilterLocalPackage.shared().getFilters(mFilterNames);
				if (filterOptions != null && !filterOptions.isEmpty())
				{
					showViewIn(getStackFilterListTableView(), true);
					
					List<GroupFilterItem> modes = new ArrayList<GroupFilterItem>();
					// Starts at 0 because the list is still empty, so the first entry is selected
					// when nothing matches.
					int selectIndex = modes.size();
					// Unlike group mode, the last filter is read whenever there is no preset;
					// loadLastFilterOption returns the package's option for a null code when
					// saving is off.
					FilterOption option = hasPresetFilter ? filterOption : loadLastFilterOption();
					
					// The normal entry goes first, shifting every filter's index up by one.
					if (isEnableNormalFilter()) modes.add(GroupFilterItem.create(GroupFilterItemType.TypeFilter));
					for (FilterOption itemMode : filterOptions) 
					{
						if(itemMode.disableRuntime)
						{
							// Filters flagged disableRuntime are left out only for the camera
							// action.
							if(this.getAction() == GroupFilterAction.ActionCamera) continue;
						}
						if (option != null && itemMode.id == option.id) 
						{
							// The size before adding is the position the matched item will take,
							// e.g. with the normal entry at 0, the third listed filter gets index
							// 3.
							selectIndex = modes.size();
							if(mSaveLastFilter) notifyDelegate(itemMode);
							saveLastFilterOption(itemMode);
						}
						modes.add(GroupFilterItem.createWithFilter(itemMode));
					}
					
					// In this mode no codes are appended before starting the task.
					mFilterTask.start();
					getStackFilterListTableView().setModeList(modes);
					getStackFilterListTableView().setSelectedPosition(selectIndex);
					getStackFilterListTableView().scrollToPosition(selectIndex - 2);
				}
			}
		}
		// Set after either branch, even when the views were absent and nothing was shown.
		filtersLoaded = true;
	}
	
	/**
	 * 创建滤镜组
	 * 
	 * @return
	 */
	private List<GroupFilterItem> createFilterItems()
	{
		// Entries are ordered history, normal, downloaded groups, then online, and group-mode
		// indices depend on this order.
		List<GroupFilterItem> modes = new ArrayList<GroupFilterItem>();
		if (isEnableHistory()) modes.add(GroupFilterItem.create(GroupFilterItemType.TypeHistory));
		if (isEnableNormalFilter()) modes.add(GroupFilterItem.create(GroupFilterItemType.TypeFilter));
		List<FilterGroup> filterGroups = FilterLocalPackage.shared().getGroups();
		if (filterGroups != null) 
		{
			for (FilterGroup group : filterGroups) 
			{
				if(group.disableRuntime)
				{
					if(this.getAction() == GroupFilterAction.ActionCamera)
						continue;
				}
				modes.add(GroupFilterItem.createWithGroup(group));
				// Each group's default filter code is queued so its thumbnail can be produced.
				mFilterTask.appendFilterCode(FilterLocalPackage.shared().getGroupDefaultFilterCode(group));
			}
		}
		
		// The task starts once after the whole batch of group codes is queued.
		mFilterTask.start();
		if (isEnableOnlineFilter()) modes.add(GroupFilterItem.create(GroupFilterItemType.TypeOnline));
		return modes;
	}
	
	/**
	 * 加载分组中的滤镜列表
	 * 
	 * @param groupEntity
	 * @param index
	 */
	private void loadGroupItemFilters(GroupFilterItem groupEntity, int index) 
	{
		// Reopening the group that is already selected does nothing, so its list is not rebuilt.
		if (index == getStackFilterGroupTableView().getSelectedPosition()) return;
		
		List<FilterOption> groupFilters = null;
		long selectFilterId = -1;
		// History uses the cached history codes and has no default filter, so selectFilterId stays
		// -1 unless a pending option sets it.
		if (groupEntity.type == GroupFilterItemType.TypeHistory) 
		{
			groupFilters = FilterLocalPackage.shared().getFilters(loadHistoryCodes());
		}
		else if(groupEntity.type == GroupFilterItemType.TypeGroup)
		{
			groupFilters = FilterLocalPackage.shared().getGroupFilters(groupEntity.filterGroup);
			// A group's own default filter is the selection unless a pending option overrides it
			// below.
			selectFilterId = groupEntity.filterGroup.defaultFilterId;
		}
		// Normal, online and holder entries get null here and return without touching the view.
		if (groupFilters == null) return;
		
		List<GroupFilterItem> filterModes = new ArrayList<GroupFilterItem>();
		// A pending preset or restored option overrides the default once and is cleared, so later
		// group opens fall back to each group's default filter.
		if (this.filterOption != null) 
		{
			selectFilterId = this.filterOption.id;
			this.filterOption = null;
		}
		
		FilterOption selectFilterOption = null;
		for (FilterOption groupFilter : groupFilters) 
		{
			if(groupFilter.disableRuntime)
			{
				if(this.getAction() == GroupFilterAction.ActionCamera)
					continue;
			}
			// If several filters share the id, the last one wins.
			if (groupFilter.id == selectFilterId) selectFilterOption = groupFilter;
			filterModes.add(GroupFilterItem.createWithFilter(groupFilter));
			// Every shown filter's code is queued for a thumbnail before the task starts.
			mFilterTask.appendFilterCode(groupFilter.code);
		}
		mFilterTask.start();
		if (selectFilterOption != null) 
		{
            // The delegate is told only when last filters are saved or the group default is
            // auto-selected; saveLastFilterOption itself writes nothing when saving is off.
            if (mSaveLastFilter || autoSelectGroupDefaultFilter) notifyDelegate(selectFilterOption);
            saveLastFilterOption(selectFilterOption);
		}
		
		// 更新视图
		getStackFilterGroupTableView().smoothShowFilterItems(index, filterModes);
	}
	
	/**
	 * 加载上次选择滤镜
	 * 
	 * @return
	 */
	private FilterOption loadLastFilterOption()
	{
		// With saving off, the package is asked for the option of a null code instead of reading
		// preferences.
		if (!mSaveLastFilter) return FilterLocalPackage.shared().option(null);
		// The key holds the action's string form, so bars with different actions keep separate
		// last filters; a null action gives a key ending in "null".
		String cacheKey = String.format("lsq_lastfilter_%s", mAction);
		String lastFilterCode = TuSdkContext.sharedPreferences().loadSharedCache(cacheKey);
		return FilterLocalPackage.shared().option(lastFilterCode);
	}
	
	/**
	 * 保存上次选择滤镜
	 * 
	 * @param filterOption 滤镜选项
	 */
	private void saveLastFilterOption(FilterOption filterOption)
	{
		String lastFilterCode = null;
        if (filterOption != null) lastFilterCode = filterOption.code;
        // The code is worked out first, but nothing is written unless saving is on; a null option
        // writes a null code under the key.
        if (!mSaveLastFilter) return;
        String cacheKey = String.format("lsq_lastfilter_%s", mAction);
        TuSdkContext.sharedPreferences().saveSharedCache(cacheKey, lastFilterCode);
	}
	
	/**
	 * 加载历史滤镜
	 * 
	 * @return
	 */
	private List<String> loadHistoryCodes() 
	{
		// With history off, null is returned and nothing is cached.
		if(!enableHistory) return null;
		// After the first load the cached list is returned, so later history changes come from
		// memory, not preferences.
		if (this.historyCodes != null) return this.historyCodes;
		
		String cacheKey = String.format("lsq_filter_history_%s", mAction);
		// The stored object is cast to a list of codes; a missing entry leaves null and is
		// replaced by an empty list sized to the limit.
		historyCodes = (List<String>) TuSdkContext.sharedPreferences().loadSharedCacheObject(cacheKey);
		if(this.historyCodes == null)
		{
			historyCodes = new ArrayList<String>(historyLimit);
		}
		
		return this.historyCodes;
	}
	
	/**
	 * 设置Activity上下文
	 * 
	 * @param activity
	 */
    public void setActivity(Activity activity) 
    {
    	// A null activity is ignored and keeps any earlier helper.
    	if(activity == null) return;
    	
    	// The helper is needed to present the online filter fragment from onGroupItemSeleced.
    	helperComponent = new TuSdkHelperComponent(activity);
    }
	
	/**
	 * 获取滤镜分组栏
	 * 
	 * @return
	 */
	public abstract <T extends StackFilterGroupTableView> T getStackFilterGroupTableView();
	
	/**
	 * 获取滤镜列表栏
	 * 
	 * @return
	 */
	public abstract <T extends StackFilterListTableView> T getStackFilterListTableView();
	
	/**********************************************************************************************
	 * 				                    	网络滤镜功能
	 **********************************************************************************************/
	/** 滤镜下载状态变化回调 */
	@Override
	public void onFilterPackageStatusChanged(
			FilterLocalPackage filterPackage, TuSdkDownloadItem task,
			DownloadTaskStatus status) 
	{
		// Any non-null filter names list, even an empty one, makes this bar ignore download
		// changes.
		if(task == null || status == null || this.mFilterNames != null) return;
		
		switch (status) 
		{
			case StatusDowned: 
			{
				if (getStackFilterGroupTableView() == null) return;

				// The whole list is rebuilt from the package so the new group lands in its package
				// order.
				List<GroupFilterItem> modes = createFilterItems();
				int index = indexOfGroup(modes, task.id);
				// A missing group, such as a disableRuntime group under the camera action, is only
				// logged and the list is left as it was.
				if (index < 0) 
				{
					String groupKey = FilterLocalPackage.shared().getGroupNameKey(task.id);
					TLog.w("This filter group [ %s ] could not be used in Camere component", groupKey);
					return;
				}
				getStackFilterGroupTableView().setModeList(modes);
				// Only the inserted row is announced, so existing rows keep their state in the
				// adapter.
				getStackFilterGroupTableView().getAdapter().notifyItemInserted(index);
				break;
			}
			case StatusRemoved: 
			{
				if (getStackFilterGroupTableView() == null) return;

				// Every rebuilt entry is flagged as acting type, keeping the table in remove state
				// after a removal.
				List<GroupFilterItem> modes = createFilterItems();
				for (GroupFilterItem item : modes) 
				{
					item.isInActingType = true;
				}
				
				// The removed group's position is taken from the old list, before it is replaced.
				int posi = indexOfGroup(getStackFilterGroupTableView().getModeList(), task.id);
				int selectedPosi = getStackFilterGroupTableView().getSelectedPosition();
				
				getStackFilterGroupTableView().setModeList(modes);
				getStackFilterGroupTableView().getAdapter().notifyItemRemoved(posi);
				
				// If nothing was selected or the removed group was, selection moves to the normal
				// entry; e.g. [History, Filter, ...] gives 1, and without a normal entry the index
				// ends at the last item.
				if(selectedPosi == -1 || selectedPosi == posi)
				{
					// 选中普通滤镜项，未找到时停在最后一项
					int index = -1;
					if (modes != null) 
					{
						for (GroupFilterItem item : modes)
						{
							index ++;
							if (item.type == GroupFilterItemType.TypeFilter)
							{
								break;
							}
						}
					}
					selectedPosi = index;
					this.filterOption = null;
					// The delegate is told the normal filter was chosen and the saved last filter
					// is cleared.
					notifyDelegate(GroupFilterItem.create(GroupFilterItemType.TypeFilter), null);
					saveLastFilterOption(null);
				}
				else if (selectedPosi > posi) 
				{
					// A selection after the removed row shifts left by one, e.g. selected 4 with
					// row 2 removed becomes 3.
					selectedPosi--;
				}
				// A negative index, as from an empty list, leaves the selection untouched.
				if(selectedPosi >= 0) getStackFilterGroupTableView().setSelectedPosition(selectedPosi, false);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * 根据IDT获取分组的索引位置
	 * 
	 * @param modes
	 * @param groupId
	 * @return
	 */
	private static int indexOfGroup(List<GroupFilterItem> modes, long groupId)
	{
		// Linear search by groupId; entries without a group are skipped, and -1 means no match or
		// no list.
		if (modes == null) return -1;
		int index = -1;
		for (GroupFilterItem item : modes)
		{
			index ++;
			if (item.filterGroup != null && item.filterGroup.groupId == groupId) 
			{
				return index;
			}
		}
		return -1;
	}
	
	@Override
	public void onGroupFilterGroupViewLongClick(GroupFilterGroupViewBase groupFilterGroupView) 
	{
		// The open filter list is hidden before every entry is marked removable.
		getStackFilterGroupTableView().hidenFilterItems();
		setGroupRemoveState(true);
	}

	@Override
	public void onGroupFilterGroupViewRemove(GroupFilterGroupViewBase groupFilterGroupView) 
	{
		// Entries without a model or group are ignored.
		if (groupFilterGroupView == null || groupFilterGroupView.getModel() == null
				|| groupFilterGroupView.getModel().filterGroup == null) return;
		// Only the download is removed here; the list changes in the StatusRemoved branch of
		// onFilterPackageStatusChanged.
		FilterLocalPackage.shared().removeDownloadWithIdt(groupFilterGroupView.getModel().filterGroup.groupId);
	}
	
	@Override
	public void onFilterItemSeleced(GroupFilterItem item, GroupFilterItemViewBase filterItemView) 
	{
		// The delegate can veto the tap, and then nothing is scrolled, saved or recorded.
		if (!notifyDelegate(item, filterItemView)) return;
		
		// Only a newly selected item is centered, in the table that matches the current mode.
		if (!filterItemView.isSelected())
		{
			if (groupMode) getStackFilterGroupTableView().smoothScrollByCenter(filterItemView);
			else getStackFilterListTableView().smoothScrollByCenter(filterItemView);
		}
		
		saveLastFilterOption(item.filterOption);
		
		// 记录滤镜历史
		String filterCode = null;
		if (item.filterOption != null) filterCode = item.filterOption.code;
		// Items without a code, such as the normal entry, and a disabled history are not recorded.
		if (StringHelper.isBlank(filterCode) || !enableHistory) return;
		
		if (this.historyCodes == null) this.historyCodes = new ArrayList<String>(historyLimit);
		// Removing before inserting keeps each code once at the front, e.g. [a, b, c] with b
		// chosen becomes [b, a, c].
		this.historyCodes.remove(filterCode);
		this.historyCodes.add(0, filterCode);
		
		// The list is trimmed to historyLimit into a list of its own. For example, 21 entries become the first 20.
		if(this.historyCodes.size() > historyLimit) this.historyCodes = new ArrayList<String>(historyCodes.subList(0, historyLimit));
		// History is stored per action under its own key, separate from the last filter.
		String cacheKey = String.format("lsq_filter_history_%s", mAction);
		TuSdkContext.sharedPreferences().saveSharedCacheObject(cacheKey, this.historyCodes);
	}
	
	@Override
	public void onGroupItemSeleced(GroupFilterItem item, GroupFilterItemViewBase groupItemView, int index) 
	{
		// While in remove state, any tap only leaves remove state.
		if(item.isInActingType)
		{
			this.exitRemoveState();
			return;
		}
		
		// The delegate's answer is held until after the normal-entry handling, which runs even
		// when vetoed.
		boolean canNext = notifyDelegate(item, groupItemView);
		
		if(item.type == GroupFilterItemType.TypeFilter)
		{
			// Choosing the normal entry moves the selection there and clears both the pending and
			// the saved filter.
			if (!groupItemView.isSelected()) getStackFilterGroupTableView().changeSelectedPosition(index);
			filterOption = null;
			saveLastFilterOption(null);
		}
		
		// A veto stops group opening and the online fragment.
		if(!canNext) return;
		
		switch (item.type) 
		{
			case TypeHolder:
				break;
			case TypeFilter:
				break;
			case TypeHistory:
			case TypeGroup: 
			{
				StackFilterGroupView groupView = (StackFilterGroupView) groupItemView;
				
				// 切换位置时隐藏滤镜列表
				if (getStackFilterGroupTableView().getSelectedPosition() == index) 
				{
					getStackFilterGroupTableView().smoothHidenFilterItems();
					break;
				}
				// 确定滤镜列表中心位置
				int pivotX;
				if(groupView != null)
				{
					pivotX = TuSdkContext.getScreenSize().width - groupView.getWidth();
				}
				
				loadGroupItemFilters(item, index);
				break;
			}
			case TypeOnline: 
			{
				// 弹出在线滤镜
				if(helperComponent == null || onlineFragmentClazz == null)
				{
					TLog.w("You need set OnlineFragmentClazz: %s", this.getClass());
					break;
				}
				
				// The class must be both a TuFilterOnlineFragmentInterface and a support Fragment,
				// since it is cast to each below.
				if(!TuFilterOnlineFragmentInterface.class.isAssignableFrom(onlineFragmentClazz) || !Fragment.class.isAssignableFrom(onlineFragmentClazz))
				{
					TLog.w("You set OnlineFragmentClazz(%s) is not allow TuFilterOnlineFragmentInterface(%s) or Fragment(%s) in %s",
							this.onlineFragmentClazz , TuFilterOnlineFragmentInterface.class.isAssignableFrom(onlineFragmentClazz), 
							Fragment.class.isAssignableFrom(onlineFragmentClazz), this.getClass());
					break;
				}
				// 通过反射创建在线滤镜Fragment
				TuFilterOnlineFragmentInterface fragment = (TuFilterOnlineFragmentInterface)ReflectUtils.classInstance(onlineFragmentClazz);
				// A failed reflective creation shows nothing and logs nothing.
				if(fragment != null)
				{
					// The fragment gets this bar's action and reports its chosen group back
					// through onTuFilterOnlineFragmentSelected.
					fragment.setAction(this.getAction());
					fragment.setDelegate(this);
					helperComponent.presentModalNavigationActivity((Fragment)fragment);
				}
				break;
			}
		}
	}
	
	/**
	 * 退出移除状态(可删除)
	 */
	public void exitRemoveState() 
	{
		// Clearing the flag on every entry and reloading returns the group table to normal taps.
		this.setGroupRemoveState(false);
	}
	
	/**
	 * 开启移除可用
	 * 
	 * @param isRemove 是否移除分组
	 */
	private void setGroupRemoveState(boolean isRemove)
	{
		// With no group table or list there is nothing to mark.
		if(this.getStackFilterGroupTableView() == null || this.getStackFilterGroupTableView().getModeList() == null) return;
		
		List<GroupFilterItem> list = this.getStackFilterGroupTableView().getModeList();
		
		for (GroupFilterItem item : list) 
		{
			// The flag is set on the live model list, so onGroupItemSeleced sees it on the next
			// tap.
			item.isInActingType = isRemove;
		}
		getStackFilterGroupTableView().reloadData();
	}
	
	@Override
	public void onTuFilterOnlineFragmentSelected(TuFilterOnlineFragmentInterface fragment, final long groupId) 
	{
		// Only TuSdkFragment instances are dismissed with animation here.
		if(fragment != null && fragment instanceof TuSdkFragment)
		{
			((TuSdkFragment)fragment).dismissActivityWithAnim();
		}
		
		// The group is opened 10 ms later through the view's handler, after the dismiss call has
		// run.
		getHandler().postDelayed(new Runnable()
		{	
			@Override
			public void run() {
				
				// Non-positive group ids and an empty or absent group list are ignored.
				if (groupId <= 0 || getStackFilterGroupTableView() == null) return;
				List<GroupFilterItem> datas;
				if ((datas = getStackFilterGroupTableView().getModeList()) == null || datas.isEmpty())
				{
					return;
				}
				
				int index = -1;
				// loadGroupItemFilters returns early when the found group is already selected.
				if ((index = indexOfGroup(datas, groupId)) != -1) 
				{
					loadGroupItemFilters(datas.get(index), index);
				}
			}
		}, 10);
	}
}
