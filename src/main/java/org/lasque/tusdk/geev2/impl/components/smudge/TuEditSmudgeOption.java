/*
 * Builds a fresh smudge editor on each call, set to save its edited result to a temporary file.
 */
package org.lasque.tusdk.geev2.impl.components.smudge;
// Settings of the smudge editor the multi-image editor opens.

/**
 * 涂抹编辑选项
 */
public class TuEditSmudgeOption
{
	/** 创建涂抹编辑控制器 (结果保存到临时文件) */
	public TuEditSmudgeFragment fragment()
	{
		TuEditSmudgeFragment fragment = new TuEditSmudgeFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}
}
