/*
 * Plain data for one filter bar cell. The static factories set the type together with the matching
 * filter option or group.
 */
package org.lasque.tusdk.modules.view.widget.filter;
// One cell of a filter bar: a filter, a filter group, or one of the fixed entries (history, online, normal).

import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;

/**
 * 滤镜栏单元数据
 */
public class GroupFilterItem
{
	/** 单元类型 */
	public enum GroupFilterItemType
	{
		/** 滤镜 (无滤镜选项时为原图) */
		TypeFilter,
		/** 滤镜分组 */
		TypeGroup,
		/** 历史记录 */
		TypeHistory,
		/** 在线滤镜 */
		TypeOnline,
		/** 占位 */
		TypeHolder
	}

	/** 原图滤镜代号 */
	public static final String NormalFilterCode = "Normal";

	/** 单元类型 */
	public GroupFilterItemType type;
	/** 滤镜分组 */
	public FilterGroup filterGroup;
	/** 滤镜选项 */
	public FilterOption filterOption;
	/** 是否处于操作状态 (删除) */
	public boolean isInActingType;

	/** 创建单元 */
	public static GroupFilterItem create(GroupFilterItemType type)
	{
		GroupFilterItem item = new GroupFilterItem();
		item.type = type;
		return item;
	}

	/** 创建滤镜单元 */
	public static GroupFilterItem createWithFilter(FilterOption option)
	{
		// createWithFilter(null) gives the normal cell, whose code is NormalFilterCode.
		GroupFilterItem item = create(GroupFilterItemType.TypeFilter);
		item.filterOption = option;
		return item;
	}

	/** 创建分组单元 */
	public static GroupFilterItem createWithGroup(FilterGroup group)
	{
		GroupFilterItem item = create(GroupFilterItemType.TypeGroup);
		item.filterGroup = group;
		return item;
	}

	/** 滤镜代号 (无滤镜选项的滤镜单元为原图) */
	public String getFilterCode()
	{
		// Cells that are not filters also return NormalFilterCode, so callers check the type
		// before using the code, as refreshSelection does.
		if (filterOption != null) return filterOption.code;
		return NormalFilterCode;
	}
}
