/*
 * Creates a filter editor whose result is saved to a temporary file, the only setting it applies.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Settings of the filter editor the multi-image editor opens.

/**
 * 滤镜编辑选项
 */
public class TuEditFilterOption
{
	/** 创建滤镜编辑控制器 (结果保存到临时文件) */
	public TuEditFilterFragment fragment()
	{
		TuEditFilterFragment fragment = new TuEditFilterFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}
}
