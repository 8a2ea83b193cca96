/*
 * Tests strings for emptiness, builds file-name time stamps and Base64-encodes text.
 * timeStampString keeps shared static state and is synchronized, so names stay distinct across
 * threads.
 */
package org.lasque.tusdk.core.utils;
// String tests and time-stamp names.

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串帮助类
 */
public class StringHelper {
	/** 是否为空 (null or length 0) */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 是否为空白 (null, empty or only whitespace) */
	public static boolean isBlank(String str) {
		// trim strips every character at or below a space, so tabs and newlines count as blank.
		return str == null || str.trim().length() == 0;
	}

	/** 是否不为空白 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** The last time stamp returned, in milliseconds */
	private static long sLastTimeStamp;

	/** 时间戳字符串, used for unique file names (yyyyMMddHHmmssSSS): never the same twice in one process */
	public static synchronized String timeStampString() {
		// When the time would repeat or go back, the next millisecond after the last one is used.
		sLastTimeStamp = Math.max(System.currentTimeMillis(), sLastTimeStamp + 1);
		// A second call in the same millisecond, for example ...123, returns ...124, so the stored
		// stamp can run ahead of the clock during bursts; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(sLastTimeStamp));
	}

	/** Base64 编码 (UTF-8 bytes, no line wraps) */
	public static String Base64Encode(String str) {
		if (str == null) return null;
		// NO_WRAP gives a single line with no newline every 76 characters.
		return Base64.encodeToString(str.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
