package org.lasque.tusdk.core.network;
// One package a download source offers (a filter or sticker group), with its download state and local file.

import java.io.File;

import org.lasque.tusdk.core.type.DownloadTaskStatus;

/**
 * 下载项
 */
public class TuSdkDownloadItem
{
	/** 下载项ID (分组ID) */
	public long id;
	/** 下载类型 (filter, sticker) */
	public String type;
	/** 名称 */
	public String name;
	/** 状态 */
	public DownloadTaskStatus status = DownloadTaskStatus.StatusInit;
	/** 下载到的本地文件 */
	public File localFile;
}
