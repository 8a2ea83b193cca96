/*
 * Filled from a cursor row by ImageSqlHelper, or after an insert, where albumId is derived from
 * the file's folder path.
 */
package org.lasque.tusdk.core.utils.sqllite;

// One photo of the device's albums (a MediaStore image row), or a file the SDK wrote.

import java.io.Serializable;

/**
 * 相册图片信息
 */
public class ImageSqlInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 图片ID (MediaStore _id; 0 for a plain file) */
	public long id;

	/** 相册ID (bucket id) */
	public long albumId;

	/** 文件路径 */
	public String path;
}
