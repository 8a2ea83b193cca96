/*
 * Builds new photo and video file paths under DCIM. getAlbumDir picks the folder and creates it if
 * needed, and timeStampString supplies the name, so each call in one process yields a distinct
 * lsq_ file. Only the path is returned; no file is written.
 */
package org.lasque.tusdk.core.utils.image;
// New file names in the device's photo album folders (DCIM).

import android.os.Environment;

import java.io.File;

import org.lasque.tusdk.core.utils.StringHelper;

/**
 * 相册帮助类
 */
public class AlbumHelper {
	/** 默认相册名 */
	public static final String DEFAULT_ALBUM = "Camera";

	/** 相册目录 (DCIM/albumName, created when missing; the default album for a blank name) */
	public static File getAlbumDir(String albumName) {
		// Blank names, including whitespace-only ones, go to the Camera folder.
		if (StringHelper.isBlank(albumName)) albumName = DEFAULT_ALBUM;
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), albumName);
		// mkdirs also creates any missing parent folders.
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	/** 新图片文件 in the album (lsq_timestamp.jpg) */
	public static File getAlbumFile(String albumName) {
		// Two calls in the same millisecond still get different names, because the time stamp is
		// bumped by one millisecond.
		return new File(getAlbumDir(albumName), String.format("lsq_%s.jpg", StringHelper.timeStampString()));
	}

	/** 新视频文件 in the default album */
	public static File getAlbumVideoFile() {
		// null is blank, so getAlbumDir uses DEFAULT_ALBUM.
		return getAlbumVideoFile(null);
	}

	/** 新视频文件 in the album (lsq_timestamp.mp4) */
	public static File getAlbumVideoFile(String albumName) {
		return new File(getAlbumDir(albumName), String.format("lsq_%s.mp4", StringHelper.timeStampString()));
	}
}
