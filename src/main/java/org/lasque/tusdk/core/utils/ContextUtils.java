/*
 * Reads the app label and two screen sizes from a Context. Every method returns null for a null
 * Context, and getScreenSize falls back to getDisplaySize when no window service is available.
 */
package org.lasque.tusdk.core.utils;
// Facts about the app and its screen, read from a Context.

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 上下文帮助类
 */
public class ContextUtils {
	/** 应用名称 (the label of the application) */
	public static String getAppName(Context context) {
		if (context == null) return null;
		ApplicationInfo info = context.getApplicationInfo();
		// The label comes back as a CharSequence; String.valueOf turns it into a plain String.
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	/** 显示区域尺寸 (pixels the app may draw in) */
	public static TuSdkSize getDisplaySize(Context context) {
		if (context == null) return null;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TuSdkSize.create(metrics.widthPixels, metrics.heightPixels);
	}

	/** 屏幕尺寸 (the whole physical screen, system bars included) */
	public static TuSdkSize getScreenSize(Context context) {
		if (context == null) return null;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Without a window service the real metrics cannot be read, so the drawable area is used
		// instead.
		if (wm == null) return getDisplaySize(context);
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the full display, so on devices with a navigation bar this is
		// larger than getDisplaySize.
		wm.getDefaultDisplay().getRealMetrics(metrics);
		return TuSdkSize.create(metrics.widthPixels, metrics.heightPixels);
	}
}
