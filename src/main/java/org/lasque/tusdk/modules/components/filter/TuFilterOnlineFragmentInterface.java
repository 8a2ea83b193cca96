package org.lasque.tusdk.modules.components.filter;
// An online filter store screen as the filter bars open it: where it is used, and whom it tells the chosen group.

import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 在线滤镜控制器接口
 */
public interface TuFilterOnlineFragmentInterface
{
	/** 使用场景 */
	void setAction(GroupFilterAction action);

	/** 委托 */
	void setDelegate(TuFilterOnlineFragmentDelegate delegate);

	/** 在线滤镜委托 */
	public interface TuFilterOnlineFragmentDelegate
	{
		/**
		 * 选中分组
		 *
		 * @param groupId 已下载的分组ID
		 */
		void onTuFilterOnlineFragmentSelected(TuFilterOnlineFragmentInterface fragment, long groupId);
	}
}
