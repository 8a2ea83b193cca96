/*
 * Returns a new sticker editor on each call, flagged through setSaveToTemp to write its edited
 * result to a temporary file.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;
// Settings of the sticker editor the multi-image editor opens.

/**
 * 贴纸编辑选项
 */
public class TuEditStickerOption
{
	/** 创建贴纸编辑控制器 (结果保存到临时文件) */
	public TuEditStickerFragment fragment()
	{
		TuEditStickerFragment fragment = new TuEditStickerFragment();
		fragment.setSaveToTemp(true);
		return fragment;
	}
}
