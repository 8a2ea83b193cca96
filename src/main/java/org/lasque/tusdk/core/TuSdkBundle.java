/*
 * Builds asset-relative paths by joining the bundle folder, a subfolder and a file name with
 * slashes; the texture and other helpers only fix the subfolder.
 */
package org.lasque.tusdk.core;
// Paths of the SDK's shipped files inside the app assets (TuSDK.bundle).

/**
 * SDK 资源包路径
 */
public class TuSdkBundle {
	/** 资源包目录 */
	public static final String SDK_BUNDLE = "TuSDK.bundle";
	/** 纹理目录 */
	public static final String TEXTURES = "textures";
	/** 其他文件目录 */
	public static final String OTHERS = "others";

	/** 资源包内文件路径 */
	public static String sdkBundle(String folder, String name) {
		// String.format prints a null part as "null", so both folder and name must be set.
		return String.format("%s/%s/%s", SDK_BUNDLE, folder, name);
	}

	/** 纹理文件路径 (TuSDK.bundle/textures/name) */
	public static String sdkBundleTexture(String name) {
		return sdkBundle(TEXTURES, name);
	}

	/** 其他文件路径 (TuSDK.bundle/others/name) */
	public static String sdkBundleOther(String name) {
		return sdkBundle(OTHERS, name);
	}
}
