/*
 * Creates an adjust editor whose result is saved to a temporary file, the only setting it applies.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Settings of the adjust editor the multi-image editor opens.

/**
 * 调节编辑选项
 */
public class TuEditAdjustOption
{
	/** 创建编辑控制器 (结果保存到临时文件) */
	public TuEditAdjustFragment fragment()
	{
		TuEditAdjustFragment fragment = new TuEditAdjustFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}
}
