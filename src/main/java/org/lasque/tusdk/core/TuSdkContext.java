/*
 * One instance, set by init, holds the application context. Every static helper reads it through
 * context() and returns 0, null or a default when init has not run or a name is not found. Named
 * lookups go from name to id through getResId, then from id to value through Resources, so each
 * value getter gives up at the id step. Preferences are built on first use and cached in the
 * instance, so a later init starts with none.
 */
package org.lasque.tusdk.core;
// The SDK's hold on the app Context: resources by name, assets, cache folders, preferences, sizes.

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.TuSdkPreferences;

/**
 * SDK 上下文
 * Resources are looked up by name in the app's resource table
 * ({@code getIdentifier(name, type, packageName)}); a name that is not found gives 0 or null.
 */
public class TuSdkContext {
	/** 单例 */
	private static TuSdkContext instance;

	/** 应用上下文 */
	private final Context mContext;
	/** 本地缓存 */
	private TuSdkPreferences mPreferences;

	private TuSdkContext(Context context) {
		// The application context lives as long as the process, so a static reference to it cannot
		// keep an Activity alive; the given context is used only when that call returns null.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** 初始化 (a later call replaces the context) */
	public static TuSdkContext init(Context context) {
		// A null context changes nothing and hands back the current instance, which is null before
		// the first real init.
		if (context == null) return instance;
		instance = new TuSdkContext(context);
		return instance;
	}

	/** 单例 (null before init) */
	public static TuSdkContext ins() {
		return instance;
	}

	/** 应用上下文 */
	public Context getContext() {
		return mContext;
	}

	/** 应用上下文 (null before init) */
	public static Context context() {
		if (instance == null) return null;
		return instance.mContext;
	}

	/** 应用资源 */
	public static Resources getResources() {
		Context context = context();
		return context == null ? null : context.getResources();
	}

	//********************************** Resources by name ***********************************//

	/** 按名称和类型获取资源ID (0 when not found) */
	public static int getResId(String name, String type) {
		Context context = context();
		// Before init, or for a null name, the answer is 0, the same value getIdentifier gives for
		// an unknown name.
		if (context == null || name == null) return 0;
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** 布局ID */
	public static int getLayoutResId(String name) {
		return getResId(name, "layout");
	}

	/** 控件ID */
	public static int getIDResId(String name) {
		return getResId(name, "id");
	}

	/** 图片ID */
	public static int getDrawableResId(String name) {
		return getResId(name, "drawable");
	}

	/** 颜色ID */
	public static int getColorResId(String name) {
		return getResId(name, "color");
	}

	/** 字符串ID */
	public static int getStringResId(String name) {
		return getResId(name, "string");
	}

	/** 尺寸ID */
	public static int getDimenResId(String name) {
		return getResId(name, "dimen");
	}

	/**
	 * 图片, with its bounds set to its own size so it can go straight into
	 * {@code setCompoundDrawables} (null when not found)
	 */
	public static Drawable getDrawable(String name) {
		int id = getDrawableResId(name);
		if (id == 0) return null;
		Drawable drawable = context().getResources().getDrawable(id, context().getTheme());
		if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	/** 颜色 (0 when not found) */
	public static int getColor(String name) {
		int id = getColorResId(name);
		if (id == 0) return 0;
		return context().getResources().getColor(id, context().getTheme());
	}

	/** 字符串 (null when not found) */
	public static String getString(String name) {
		int id = getStringResId(name);
		if (id == 0) return null;
		return context().getResources().getString(id);
	}

	/** 格式化字符串 (null when not found) */
	public static String getString(String name, Object... args) {
		int id = getStringResId(name);
		if (id == 0) return null;
		// args fill the format specifiers of the string resource as String.format would; a name
		// with no resource gives null without any formatting.
		return context().getResources().getString(id, args);
	}

	/** 尺寸像素值 (0 when not found) */
	public static int getDimenSize(String name) {
		int id = getDimenResId(name);
		if (id == 0) return 0;
		// The dimension is converted to pixels for the current density and rounded, and any
		// nonzero size is kept at least one pixel.
		return context().getResources().getDimensionPixelSize(id);
	}

	/** dp 转像素 (rounded) */
	public static int dip2px(float dip) {
		Context context = context();
		float density = context == null ? 1 : context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds half up for positive values: at density 2.625, 10 dp
		// gives 26.25 + 0.5 = 26.75, cast to 26. Before init the density is taken as 1.
		return (int) (dip * density + 0.5f);
	}

	//********************************** Screen ***********************************//

	/** 显示区域尺寸 */
	public static TuSdkSize getDisplaySize() {
		return ContextUtils.getDisplaySize(context());
	}

	/** 屏幕尺寸 */
	public static TuSdkSize getScreenSize() {
		return ContextUtils.getScreenSize(context());
	}

	//********************************** Assets ***********************************//

	/** 打开资产文件 (null when missing) */
	public static InputStream getAssetsStream(String path) {
		Context context = context();
		if (context == null || path == null) return null;
		try {
			// open throws IOException for a missing asset; it is logged and turned into null, so
			// callers only test for null.
			return context.getAssets().open(path);
		} catch (IOException e) {
			TLog.e("getAssetsStream: no asset %s", path);
			return null;
		}
	}

	/** 读取资产文本 (UTF-8; null when missing) */
	public static String getAssetsText(String path) {
		InputStream in = getAssetsStream(path);
		if (in == null) return null;
		try {
			return new String(FileHelper.readBytes(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			TLog.e(e, "getAssetsText: %s", path);
			return null;
		} finally {
			// Closes the stream whether reading succeeded or not, so the caller never owns the
			// stream opened above.
			FileHelper.safeClose(in);
		}
	}

	/** 读取资产图片 (null when missing or not an image) */
	public static Bitmap getAssetsBitmap(String path) {
		InputStream in = getAssetsStream(path);
		if (in == null) return null;
		try {
			// decodeStream gives null for data it cannot decode, and that null is passed on as is.
			return BitmapFactory.decodeStream(in);
		} finally {
			FileHelper.safeClose(in);
		}
	}

	//********************************** Files & cache ***********************************//

	/**
	 * 应用缓存目录, created when missing
	 *
	 * @param name     folder name inside the cache folder
	 * @param external true for the external cache folder (the internal one when there is none)
	 */
	public static File getAppCacheDir(String name, boolean external) {
		Context context = context();
		if (context == null) return null;
		File root = external ? context.getExternalCacheDir() : null;
		// getExternalCacheDir returns null when external storage is not available, so the internal
		// cache folder is used instead.
		if (root == null) root = context.getCacheDir();
		// A null name gives the cache root itself.
		File dir = name == null ? root : new File(root, name);
		// mkdirs also creates any missing parent folders.
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	/** 本地缓存 (null before init) */
	public static TuSdkPreferences sharedPreferences() {
		if (instance == null) return null;
		// Built once per instance on the first call; init replaces the instance, so the next call
		// builds a new one.
		if (instance.mPreferences == null) instance.mPreferences = new TuSdkPreferences(instance.mContext);
		return instance.mPreferences;
	}
}
