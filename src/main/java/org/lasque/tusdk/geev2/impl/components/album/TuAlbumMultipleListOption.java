/*
 * Stores the photo list's selection limit, default 9, and copies it into each new album fragment
 * it builds.
 */
package org.lasque.tusdk.geev2.impl.components.album;
// Settings of the multi-select album's photo list.

/**
 * 多选相册照片列表选项
 */
public class TuAlbumMultipleListOption
{
	/** 最多选择张数 */
	private int maxSelection = 9;

	/** 最多选择张数 (默认 9) */
	public int getMaxSelection()
	{
		return maxSelection;
	}

	/** 最多选择张数 */
	public void setMaxSelection(int maxSelection)
	{
		this.maxSelection = maxSelection;
	}

	/** 创建相册照片列表界面 */
	public TuAlbumMultipleListFragment fragment()
	{
		TuAlbumMultipleListFragment fragment = new TuAlbumMultipleListFragment();
		// The fragment raises values below 1 to 1; this option keeps the raw value.
		fragment.setMaxSelection(getMaxSelection());
		return fragment;
	}
}
