/*
 * Holds where the multi-image editor saves its results (a temporary file by default, the album
 * off) and copies both flags into each editor that fragment creates.
 */
package org.lasque.tusdk.geev2.impl.components.edit;
// Settings of the multi-image editor screen.

/**
 * 多图编辑控制器选项
 */
public class TuEditMultipleOption
{
	/** 保存到临时文件 */
	private boolean saveToTemp = true;
	/** 保存到相册 */
	private boolean saveToAlbum;

	/** 保存到临时文件 */
	public void setSaveToTemp(boolean saveToTemp)
	{
		this.saveToTemp = saveToTemp;
	}

	/** 保存到相册 */
	public void setSaveToAlbum(boolean saveToAlbum)
	{
		this.saveToAlbum = saveToAlbum;
	}

	/** 创建多图编辑控制器 */
	public TuEditMultipleFragment fragment()
	{
		TuEditMultipleFragment fragment = new TuEditMultipleFragment();
		// The flags are copied, so later changes only affect editors created afterwards.
		fragment.setSaveToTemp(saveToTemp);
		fragment.setSaveToAlbum(saveToAlbum);
		return fragment;
	}
}
