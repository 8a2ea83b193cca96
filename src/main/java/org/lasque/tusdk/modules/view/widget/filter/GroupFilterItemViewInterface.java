package org.lasque.tusdk.modules.view.widget.filter;
// What a filter bar cell shows and where the bar is used (camera or editor).

/**
 * 滤镜栏单元视图接口
 */
public interface GroupFilterItemViewInterface
{
	/** 滤镜栏使用场景 */
	public enum GroupFilterAction
	{
		/** 相机 */
		ActionCamera,
		/** 编辑 */
		ActionEdit
	}

	/** 设置单元数据 */
	void setModel(GroupFilterItem model);

	/** 单元数据 */
	GroupFilterItem getModel();
}
