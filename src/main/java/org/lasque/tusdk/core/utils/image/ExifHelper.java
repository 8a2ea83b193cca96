/*
 * Reads the Exif block straight from the encoded bytes through an in-memory stream, so no file is
 * needed; an IOException is logged here rather than passed to the caller.
 */
package org.lasque.tusdk.core.utils.image;
// Reading Exif metadata out of encoded image bytes.

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.lasque.tusdk.core.utils.TLog;

/**
 * Exif 帮助类
 */
public class ExifHelper {
	/** 读取图片数据的 Exif 信息 (null when there is no data or it cannot be read) */
	public static ExifInterface getExifInterface(byte[] data) {
		if (data == null || data.length == 0) return null;
		try {
			return new ExifInterface(new ByteArrayInputStream(data));
		} catch (IOException e) {
			TLog.e(e, "getExifInterface");
			return null;
		}
	}
}
