/*
 * Built by ImageSqlHelper.getAlbumList, which takes the title from the first photo row of each
 * bucket and adds one to total per row.
 */
package org.lasque.tusdk.core.utils.sqllite;

// One album of the device (a MediaStore bucket): its id, title, photo count and cover.

import java.io.Serializable;

/**
 * 相册信息
 */
public class AlbumSqlInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 相册ID (bucket id) */
	public long id;

	/** 相册名称 */
	public String title;

	/** 图片数量 */
	public int total;
}
