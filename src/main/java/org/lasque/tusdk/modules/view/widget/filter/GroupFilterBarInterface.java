package org.lasque.tusdk.modules.view.widget.filter;
// A filter bar and the delegate that hears which cell was chosen.

/**
 * 滤镜栏接口
 */
public interface GroupFilterBarInterface
{
	/** 滤镜栏委托 */
	public interface GroupFilterBarDelegate
	{
		/**
		 * 选中单元
		 *
		 * @return 是否允许继续处理 (选中状态、展开分组)
		 */
		boolean onGroupFilterSelected(GroupFilterBarInterface bar, GroupFilterItemViewBase itemView, GroupFilterItem item);
	}
}
