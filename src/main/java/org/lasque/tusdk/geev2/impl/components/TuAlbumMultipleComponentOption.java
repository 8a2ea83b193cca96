/*
 * Holds the photo-list option, created on first access. The component reads it each time it builds
 * the album screen.
 */
package org.lasque.tusdk.geev2.impl.components;
// Settings of the multi-select album component: its photo list.

import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListOption;

/**
 * 多选相册组件选项
 */
public class TuAlbumMultipleComponentOption
{
	/** 照片列表选项 */
	private TuAlbumMultipleListOption albumListOption;

	/** 打开相机时关闭相册 (the album screen has no camera entry, so nothing to close) */
	public void setCloseAlbumWhenOpenCamera(boolean closeAlbumWhenOpenCamera)
	{
	}

	/** 照片列表选项 */
	public TuAlbumMultipleListOption albumListOption()
	{
		// Created on first call and reused, so values set through the returned object before
		// showing are kept.
		if (albumListOption == null) albumListOption = new TuAlbumMultipleListOption();
		return albumListOption;
	}
}
