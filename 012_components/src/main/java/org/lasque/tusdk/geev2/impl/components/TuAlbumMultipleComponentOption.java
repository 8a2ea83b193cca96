package org.lasque.tusdk.geev2.impl.components;
// Settings of the multi-select album component: its photo list and whether opening the camera closes it.

import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListOption;

/**
 * 多选相册组件选项
 */
public class TuAlbumMultipleComponentOption
{
	/** 打开相机时关闭相册 */
	private boolean closeAlbumWhenOpenCamera = true;
	/** 照片列表选项 */
	private TuAlbumMultipleListOption albumListOption;

	/** 打开相机时关闭相册 (默认 true) */
	public boolean isCloseAlbumWhenOpenCamera()
	{
		return closeAlbumWhenOpenCamera;
	}

	/** 打开相机时关闭相册 */
	public void setCloseAlbumWhenOpenCamera(boolean closeAlbumWhenOpenCamera)
	{
		this.closeAlbumWhenOpenCamera = closeAlbumWhenOpenCamera;
	}

	/** 照片列表选项 */
	public TuAlbumMultipleListOption albumListOption()
	{
		if (albumListOption == null) albumListOption = new TuAlbumMultipleListOption();
		return albumListOption;
	}
}
