/*
 * Remembers a path inside the SDK bundle. Both lookups only log a warning naming that path and the
 * key, then return null, so every caller must cope with a missing text or image.
 */
package org.lasque.tusdk.impl.utils;

// An encrypted SDK resource container (.filter, sticker packs) in the app assets. The container
// format is the maker's and hidden: no decoder is written, so nothing is read out of it.

import android.graphics.Bitmap;

import org.lasque.tusdk.core.utils.TLog;

/**
 * SDK 资源文件 (加密容器, 不解码)
 */
public class TuSdkFile
{
	/** 资源包内路径 */
	private final String mBundlePath;

	/**
	 * @param bundlePath 资源包内路径
	 */
	public TuSdkFile(String bundlePath)
	{
		mBundlePath = bundlePath;
	}

	/**
	 * 读取容器中的文本; 加密容器不解码, 总是 null
	 *
	 * @param key 条目名
	 * @return null
	 */
	public String getText(String key)
	{
		// The key is used only in the log message.
		TLog.w("TuSdkFile %s: encrypted container is not decoded, no text [%s]", mBundlePath, key);
		return null;
	}

	/**
	 * 读取容器中的图片; 加密容器不解码, 总是 null
	 *
	 * @param key 条目名
	 * @return null
	 */
	public Bitmap getImage(String key)
	{
		TLog.w("TuSdkFile %s: encrypted container is not decoded, no image [%s]", mBundlePath, key);
		return null;
	}
}
