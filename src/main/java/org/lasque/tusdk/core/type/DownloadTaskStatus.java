package org.lasque.tusdk.core.type;
// States of a download task, as the downloader reports them to its listeners.

/**
 * 下载任务状态
 */
public enum DownloadTaskStatus
{
	/** 未开始 */
	StatusInit,
	/** 下载中 */
	StatusDowning,
	/** 已下载 */
	StatusDowned,
	/** 下载失败 */
	StatusFailed,
	/** 已删除 */
	StatusRemoved
}
