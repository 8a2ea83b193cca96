/*
 * Reads single entries out of a zip archive, kept as a file or as an app asset, and returns them
 * as raw bytes, UTF-8 text or a decoded bitmap. Every load opens the archive afresh, scans its
 * entries in order for an exact name match and closes it again, so no stream is held between
 * calls. loadText and loadImage both go through loadBinary, and release only clears the path,
 * after which every load returns null.
 */
package org.lasque.tusdk.core.secret;
// A packed resource container (the eva template file): a zip whose entries are named by the keys callers pass.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 资源包文件
 * 
 * A zip archive, read from the file system or from the app assets. Each entry is found by the
 * key string the caller passes (callers already encode their names). A missing archive or entry
 * loads as null.
 */
public class SdkAOFile
{
	/** 文件路径 */
	private String mPath;
	/** 是否为 Assets 文件 */
	private boolean mIsAsset;

	/**
	 * @param path    archive path: an asset name, or a file path
	 * @param isAsset whether the path names an app asset
	 */
	public SdkAOFile(String path, boolean isAsset)
	{
		mPath = path;
		mIsAsset = isAsset;
		// Only file paths are checked here, and a missing file is just logged; the loads then
		// return null.
		if (!isAsset && !new File(path).isFile()) TLog.e("SdkAOFile: no file %s", path);
	}

	/** 读取条目数据 (null when the archive or the entry is missing) */
	public byte[] loadBinary(String key)
	{
		if (mPath == null || key == null) return null;
		InputStream in = open();
		if (in == null) return null;
		ZipInputStream zip = new ZipInputStream(in);
		try
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				// Names must match exactly, directory prefix and case included; with duplicate
				// names the first entry wins.
				if (!key.equals(entry.getName())) continue;
				// The zip stream yields only the current entry's bytes, so this reads that one
				// entry.
				return FileHelper.readBytes(zip);
			}
			TLog.w("SdkAOFile: no entry %s in %s", key, mPath);
		}
		catch (IOException e)
		{
			TLog.e(e, "SdkAOFile: unreadable %s", mPath);
		}
		finally
		{
			FileHelper.safeClose(zip);
		}
		return null;
	}

	/** 读取条目文本 (UTF-8) */
	public String loadText(String key)
	{
		byte[] data = loadBinary(key);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** 读取条目图片 */
	public Bitmap loadImage(String key)
	{
		return loadImage(key, null);
	}

	/** 读取条目图片 */
	public Bitmap loadImage(String key, BitmapFactory.Options options)
	{
		byte[] data = loadBinary(key);
		if (data == null) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** 释放 */
	public void release()
	{
		mPath = null;
	}

	private InputStream open()
	{
		if (mIsAsset) return TuSdkContext.getAssetsStream(mPath);
		try
		{
			return new FileInputStream(mPath);
		}
		catch (IOException e)
		{
			TLog.e("SdkAOFile: no file %s", mPath);
			return null;
		}
	}
}
