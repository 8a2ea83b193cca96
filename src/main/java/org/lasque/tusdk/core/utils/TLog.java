/*
 * Writes through android.util.Log under one shared static tag. enableLogging sets the tag and
 * turns on the d and i levels; w and e ignore the flag. All message text goes through format,
 * which tolerates a null format and missing arguments.
 */
package org.lasque.tusdk.core.utils;
// SDK log: formatted messages to android.util.Log under one tag.

import android.util.Log;

/**
 * SDK 日志
 * Debug and info lines are written only while logging is enabled; warnings and errors always are.
 */
public class TLog {
	/** 日志标签 */
	private static String tag = "TuSdk";
	/** 是否输出调试日志 */
	private static boolean enabled;

	/** 启用调试日志 */
	public static void enableLogging(String logTag) {
		// A null tag keeps the previous one, which is "TuSdk" at first.
		if (logTag != null) tag = logTag;
		enabled = true;
	}

	/** 关闭调试日志 */
	public static void disableLogging() {
		enabled = false;
	}

	private static String format(String format, Object... args) {
		if (format == null) return "null";
		// Without arguments the text is not passed to String.format, so a literal '%' in a plain
		// message cannot throw.
		if (args == null || args.length == 0) return format;
		return String.format(format, args);
	}

	public static void d(String format, Object... args) {
		if (enabled) Log.d(tag, format(format, args));
	}

	public static void i(String format, Object... args) {
		if (enabled) Log.i(tag, format(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(tag, format(format, args));
	}

	public static void e(String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public static void e(Throwable e) {
		// String.valueOf gives the exception's toString, or "null" for a null exception.
		Log.e(tag, String.valueOf(e), e);
	}

	public static void e(Throwable e, String format, Object... args) {
		Log.e(tag, format(format, args), e);
	}
}
