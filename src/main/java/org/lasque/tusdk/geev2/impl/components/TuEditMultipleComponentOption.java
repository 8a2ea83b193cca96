/*
 * Settings holder for the multi-image editor. It has three plain values (image limit, appending,
 * saving untouched images) that default to 9, true and true, plus one option object per
 * sub-screen. Each option object is created on first request and then kept, so callers configure a
 * screen by changing the object its getter returns. Only the album option can be swapped for
 * another instance.
 */
package org.lasque.tusdk.geev2.impl.components;
// Settings of the multi-image editor component: the editor screen and each tool it opens, and the album it appends from.

import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleOption;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditAdjustOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditFilterOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditSkinOption;
import org.lasque.tusdk.geev2.impl.components.smudge.TuEditSmudgeOption;
import org.lasque.tusdk.geev2.impl.components.sticker.TuEditStickerOption;

/**
 * 多图编辑组件选项
 */
public class TuEditMultipleComponentOption
{
	/** 允许编辑图片最大个数 */
	private int maxEditImageCount = 9;
	/** 开启追加图片功能 */
	private boolean enableAppendImage = true;
	/** 未编辑时也保存编辑结果 */
	private boolean enableAlwaysSaveEditResult = true;

	/**
	 * Null until albumMultipleComponentOption() is called or a replacement is set. The setter
	 * accepts null, after which the next getter call builds a fresh default.
	 */
	private TuAlbumMultipleComponentOption albumMultipleComponentOption;
	/**
	 * The editor and tool options below have no setters. They are reachable only through their
	 * lazy getters, which never return null.
	 */
	private TuEditMultipleOption editMultipleOption;
	private TuEditOption editOption;
	private TuEditFilterOption editFilterOption;
	private TuEditStickerOption editStickerOption;
	private TuEditSkinOption editSkinOption;
	private TuEditSmudgeOption editSmudgeOption;
	private TuEditAdjustOption editAdjustOption;

	/** 允许编辑图片最大个数 */
	public int getMaxEditImageCount()
	{
		return maxEditImageCount;
	}

	/** 允许编辑图片最大个数 */
	public void setMaxEditImageCount(int maxEditImageCount)
	{
		// Stored as given, with no range check.
		this.maxEditImageCount = maxEditImageCount;
	}

	/** 开启追加图片功能 */
	public boolean isEnableAppendImage()
	{
		return enableAppendImage;
	}

	/** 开启追加图片功能 */
	public void setEnableAppendImage(boolean enableAppendImage)
	{
		this.enableAppendImage = enableAppendImage;
	}

	/** 未编辑时也保存编辑结果 (default true; false: the untouched originals go back) */
	public boolean isEnableAlwaysSaveEditResult()
	{
		return enableAlwaysSaveEditResult;
	}

	/** 未编辑时也保存编辑结果 */
	public void setEnableAlwaysSaveEditResult(boolean enableAlwaysSaveEditResult)
	{
		this.enableAlwaysSaveEditResult = enableAlwaysSaveEditResult;
	}

	/** 追加图片的相册选项 */
	public TuAlbumMultipleComponentOption albumMultipleComponentOption()
	{
		if (albumMultipleComponentOption == null) albumMultipleComponentOption = new TuAlbumMultipleComponentOption();
		return albumMultipleComponentOption;
	}

	/** 追加图片的相册选项 */
	public void setAlbuMultipleComponentOption(TuAlbumMultipleComponentOption albumMultipleComponentOption)
	{
		// Replaces any lazily built instance; changes made earlier to the old instance are not
		// carried over.
		this.albumMultipleComponentOption = albumMultipleComponentOption;
	}

	/** 多图编辑控制器选项 */
	public TuEditMultipleOption editMultipleOption()
	{
		if (editMultipleOption == null) editMultipleOption = new TuEditMultipleOption();
		return editMultipleOption;
	}

	/** 图片编辑选项 */
	public TuEditOption editOption()
	{
		if (editOption == null) editOption = new TuEditOption();
		return editOption;
	}

	/** 滤镜选项 */
	public TuEditFilterOption editFilterOption()
	{
		if (editFilterOption == null) editFilterOption = new TuEditFilterOption();
		return editFilterOption;
	}

	/** 贴纸选项 */
	public TuEditStickerOption editStickerOption()
	{
		if (editStickerOption == null) editStickerOption = new TuEditStickerOption();
		return editStickerOption;
	}

	/** 美肤选项 */
	public TuEditSkinOption editSkinOption()
	{
		if (editSkinOption == null) editSkinOption = new TuEditSkinOption();
		return editSkinOption;
	}

	/** 涂抹选项 */
	public TuEditSmudgeOption editSmudgeOption()
	{
		if (editSmudgeOption == null) editSmudgeOption = new TuEditSmudgeOption();
		return editSmudgeOption;
	}

	/** 调节选项 */
	public TuEditAdjustOption editAdjustOption()
	{
		if (editAdjustOption == null) editAdjustOption = new TuEditAdjustOption();
		return editAdjustOption;
	}
}
