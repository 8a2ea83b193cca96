/*
 * Keeps one process-wide catalogue of filter options keyed by code, together with the groups they
 * belong to. The Normal option is built in the constructor and put back by init, so NORMAL_CODE
 * always resolves. init then loads the config groups followed by the downloaded ones, and a
 * downloaded group replaces any group with the same ID. Reads and changes of groups, options and
 * download files hold the instance lock; delegates are told of downloads and removals only after
 * that lock is released.
 */
package org.lasque.tusdk.core.seles.tusdk;

// The local filter catalogue: the built-in Normal filter plus the filter groups of the SDK config and the
// downloaded ones, looked up by filter code.

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.type.DownloadTaskStatus;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 本地滤镜包
 */
public class FilterLocalPackage
{
	/** 原图滤镜代号 */
	public static final String NORMAL_CODE = "Normal";
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = "filter";

	/** 单例 */
	private static final FilterLocalPackage mInstance = new FilterLocalPackage();

	/** 滤镜分组 */
	private final List<FilterGroup> mGroups = new ArrayList<FilterGroup>();
	/** 滤镜选项 (按代号) */
	private final Map<String, FilterOption> mOptions = new HashMap<String, FilterOption>();
	/** 已下载分组的文件 (按分组ID) */
	private final Map<Long, File> mDownloads = new HashMap<Long, File>();
	/** 原图滤镜 */
	private final FilterOption mNormalOption;
	/** 状态委托 */
	private final List<FilterLocalPackageDelegate> mDelegates = new ArrayList<FilterLocalPackageDelegate>();

	/**
	 * 本地滤镜包
	 *
	 * @return 单例
	 */
	public static FilterLocalPackage shared()
	{
		return mInstance;
	}

	private FilterLocalPackage()
	{
		// 内置滤镜：原图
		mNormalOption = new FilterOption();
		mNormalOption.id = 0;
		mNormalOption.code = NORMAL_CODE;
		mNormalOption.name = NORMAL_CODE;
		mNormalOption.filterType = 0x00;
		mNormalOption.isInternal = true;
		mOptions.put(NORMAL_CODE, mNormalOption);
	}

	/**
	 * 载入配置中的滤镜分组, 然后已下载的分组 (原图滤镜总是存在)
	 *
	 * @param configs SDK 配置, 为 null 时没有配置中的分组
	 */
	synchronized void init(TuSdkConfigs configs)
	{
		mGroups.clear();
		mOptions.clear();
		mDownloads.clear();
		// Clearing the map removed Normal, so it is put back before any group is loaded.
		mOptions.put(NORMAL_CODE, mNormalOption);
		if (configs != null && configs.filterGroups != null)
		{
			for (FilterGroup group : configs.filterGroups) addGroup(group);
		}
		for (TuSdkDownloadItem item : TuSdkDownloadManger.downloaded(DOWNLOAD_TYPE))
		{
			FilterGroup group = TuSdkDownloadManger.read(item, FilterGroup.class);
			if (group == null) continue;
			// The ID comes from the download item, so that a later download or removal with that
			// item's ID finds this group.
			group.groupId = item.id;
			putDownloadedGroup(item, group);
		}
	}

	/** 加入分组及其滤镜 */
	private void addGroup(FilterGroup group)
	{
		// A group always ends up with a list, so getCodes and removeGroup can loop over it without
		// a null check.
		if (group.filters == null) group.filters = new ArrayList<FilterOption>();
		for (FilterOption option : group.filters)
		{
			option.groupId = group.groupId;
			// If two groups share a code, the later one owns the map entry, while getCodes still
			// lists the code for both.
			mOptions.put(option.code, option);
		}
		mGroups.add(group);
	}

	/** 移除分组及其滤镜 */
	private void removeGroup(FilterGroup group)
	{
		mGroups.remove(group);
		// Removes by code, so it also drops a map entry that another group put under the same
		// code.
		for (FilterOption option : group.filters) mOptions.remove(option.code);
	}

	/** 通知委托 */
	private void notifyDelegates(TuSdkDownloadItem item, DownloadTaskStatus status)
	{
		// Loops over a copy, so a delegate can add or remove delegates during its callback.
		for (FilterLocalPackageDelegate delegate : new ArrayList<FilterLocalPackageDelegate>(mDelegates))
		{
			delegate.onFilterPackageStatusChanged(this, item, status);
		}
	}

	/**
	 * 所有滤镜代号 (原图在前, 其后按分组顺序)
	 *
	 * @return 滤镜代号列表
	 */
	public synchronized List<String> getCodes()
	{
		List<String> codes = new ArrayList<String>();
		// Normal comes first because it belongs to no group.
		codes.add(NORMAL_CODE);
		for (FilterGroup group : mGroups)
		{
			for (FilterOption option : group.filters) codes.add(option.code);
		}
		return codes;
	}

	/**
	 * 获取滤镜选项
	 *
	 * @param code 滤镜代号
	 * @return 滤镜选项, 未知代号时为 null
	 */
	public synchronized FilterOption option(String code)
	{
		if (code == null) return null;
		return mOptions.get(code);
	}

	/**
	 * 按代号获取滤镜选项, 跳过未知代号
	 *
	 * @param codes 滤镜代号列表
	 * @return 滤镜选项列表
	 */
	public synchronized List<FilterOption> getFilters(List<String> codes)
	{
		if (codes == null) return null;
		List<FilterOption> options = new ArrayList<FilterOption>(codes.size());
		for (String code : codes)
		{
			FilterOption option = option(code);
			if (option != null) options.add(option);
		}
		return options;
	}

	/**
	 * 所有滤镜分组
	 *
	 * @return 滤镜分组列表
	 */
	public synchronized List<FilterGroup> getGroups()
	{
		return new ArrayList<FilterGroup>(mGroups);
	}

	/**
	 * 获取滤镜分组
	 *
	 * @param groupId 分组ID
	 * @return 滤镜分组, 未找到时为 null
	 */
	public synchronized FilterGroup getGroup(long groupId)
	{
		for (FilterGroup group : mGroups)
		{
			// A linear scan; with duplicate IDs the first group in load order wins.
			if (group.groupId == groupId) return group;
		}
		return null;
	}

	/**
	 * 分组中的滤镜
	 *
	 * @param group 滤镜分组
	 * @return 滤镜选项列表
	 */
	public List<FilterOption> getGroupFilters(FilterGroup group)
	{
		if (group == null || group.filters == null) return null;
		// Returns a copy, so callers cannot change the group's own list through it.
		return new ArrayList<FilterOption>(group.filters);
	}

	/**
	 * 分组的默认滤镜代号: defaultFilterId 所指的滤镜, 没有时为分组的第一个滤镜
	 *
	 * @param group 滤镜分组
	 * @return 滤镜代号, 分组为空时为 null
	 */
	public String getGroupDefaultFilterCode(FilterGroup group)
	{
		if (group == null || group.filters == null || group.filters.isEmpty()) return null;
		for (FilterOption option : group.filters)
		{
			// Example: with defaultFilterId 12 and filters whose ids are 10 and 11, nothing
			// matches, so the code of the filter with id 10 is returned.
			if (option.id == group.defaultFilterId) return option.code;
		}
		return group.filters.get(0).code;
	}

	/**
	 * 分组名称 (字符串资源名)
	 *
	 * @param groupId 分组ID
	 * @return 名称, 未找到时为 null
	 */
	public String getGroupNameKey(long groupId)
	{
		FilterGroup group = getGroup(groupId);
		return group == null ? null : group.name;
	}

	/**
	 * 获取滤镜包装; 代号为 null 时为原图滤镜
	 *
	 * @param code 滤镜代号
	 * @return 滤镜包装, 未知代号时为 null
	 */
	public FilterWrap getFilterWrap(String code)
	{
		// A null code means Normal. An unknown code gives null after a warning, and the caller
		// must check for it.
		FilterOption option = code == null ? mNormalOption : option(code);
		if (option == null)
		{
			TLog.w("Unknown filter code: %s", code);
			return null;
		}
		return FilterWrap.creat(option);
	}

	/** 加入下载的分组 (替换同ID的分组), 记下其文件 */
	private void putDownloadedGroup(TuSdkDownloadItem item, FilterGroup group)
	{
		FilterGroup old = getGroup(group.groupId);
		// Removing the old group first drops its codes, so codes missing from the new version stop
		// resolving.
		if (old != null) removeGroup(old);
		addGroup(group);
		mDownloads.put(group.groupId, item.localFile);
	}

	/**
	 * 加入下载的滤镜分组 (替换同ID的分组), 并通知委托
	 *
	 * @param item 下载项 (localFile 为下载的文件)
	 * @param group 下载的分组
	 */
	public void appendDownloadedGroup(TuSdkDownloadItem item, FilterGroup group)
	{
		synchronized (this)
		{
			putDownloadedGroup(item, group);
		}
		// Called outside the lock, so a delegate that calls back into this catalogue does not run
		// while the lock is held.
		notifyDelegates(item, DownloadTaskStatus.StatusDowned);
	}

	/**
	 * 是否为已下载的分组 (只有它可以删除)
	 *
	 * @param groupId 分组ID
	 * @return 是否已下载
	 */
	public synchronized boolean isDownloaded(long groupId)
	{
		return mDownloads.containsKey(groupId);
	}

	/**
	 * 删除已下载的滤镜分组及其文件, 并通知委托; 其他分组不删除
	 *
	 * @param groupId 分组ID
	 */
	public void removeDownloadWithIdt(long groupId)
	{
		synchronized (this)
		{
			FilterGroup group = getGroup(groupId);
			// Only groups recorded as downloads can be removed; config groups, and unknown IDs,
			// are left alone.
			if (group == null || !mDownloads.containsKey(groupId)) return;
			removeGroup(group);
			File file = mDownloads.remove(groupId);
			if (file != null) file.delete();
		}
		// Delegates receive a new item that carries only the group ID.
		TuSdkDownloadItem item = new TuSdkDownloadItem();
		item.id = groupId;
		notifyDelegates(item, DownloadTaskStatus.StatusRemoved);
	}

	/**
	 * 添加状态委托
	 *
	 * @param delegate 委托
	 */
	public void appenDelegate(FilterLocalPackageDelegate delegate)
	{
		if (delegate == null || mDelegates.contains(delegate)) return;
		mDelegates.add(delegate);
	}

	/**
	 * 移除状态委托
	 *
	 * @param delegate 委托
	 */
	public void removeDelegate(FilterLocalPackageDelegate delegate)
	{
		mDelegates.remove(delegate);
	}

	/**
	 * 滤镜包状态委托
	 */
	public interface FilterLocalPackageDelegate
	{
		/**
		 * 滤镜包状态改变
		 *
		 * @param filterPackage 滤镜包
		 * @param task 下载项
		 * @param status 状态
		 */
		void onFilterPackageStatusChanged(FilterLocalPackage filterPackage, TuSdkDownloadItem task, DownloadTaskStatus status);
	}
}
