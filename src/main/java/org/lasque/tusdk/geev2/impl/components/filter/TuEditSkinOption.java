/*
 * Creates a skin editor whose result is saved to a temporary file, the only setting it applies.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Settings of the skin editor the multi-image editor opens.

/**
 * 美肤编辑选项
 */
public class TuEditSkinOption
{
	/** 创建编辑控制器 (结果保存到临时文件) */
	public TuEditSkinFragment fragment()
	{
		TuEditSkinFragment fragment = new TuEditSkinFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}
}
