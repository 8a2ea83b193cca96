/*
 * Holds the licence state in one shared instance and answers every feature gate from that single
 * flag: smudging, the EVA template replacements and the export options.
 */
package org.lasque.tusdk.core.secret;

// The SDK licence check: app key validation and the feature gates that read its result.

import android.content.Context;

/**
 * 授权验证
 * 
 * The key format is the maker's and is not known here, so no key passes: {@link #sdkValid(Context, String)}
 * refuses every key. Every gate answers from the state a passed check leaves (valid),
 * which nothing in the SDK sets.
 */
public class SdkValid
{
	/** 授权验证单例 */
	public static final SdkValid shared = new SdkValid();

	/** 验证是否通过 (the state a passed check leaves) */
	private boolean mVaild;

	/**
	 * Private, so shared is the only instance and all callers read the same flag.
	 */
	private SdkValid()
	{
	}

	/**
	 * 验证应用授权Key
	 * 
	 * @param context 上下文
	 * @param appKey 授权Key
	 * @return 是否通过验证
	 */
	public boolean sdkValid(Context context, String appKey)
	{
		// No key is decoded here: the key itself is refused, and the answer is whether a check had
		// already passed.
		return mVaild;
	}

	/** 验证是否通过 */
	public boolean sdkValid()
	{
		// Same flag as the two-argument check, without taking a key; isVaild and every gate below
		// return it unchanged.
		return mVaild;
	}

	/** 验证是否通过 */
	public boolean isVaild()
	{
		return mVaild;
	}

	/** 涂抹功能 */
	public boolean smudgeEnabled()
	{
		return mVaild;
	}

	/** EVA 替换音频 */
	public boolean evaReplaceAudio()
	{
		return mVaild;
	}

	/** EVA 替换图片 */
	public boolean evaReplaceImg()
	{
		return mVaild;
	}

	/** EVA 替换文字 */
	public boolean evaReplaceTxt()
	{
		return mVaild;
	}

	/** EVA 替换视频 */
	public boolean evaReplaceVideo()
	{
		return mVaild;
	}

	/** EVA 导出添加水印 */
	public boolean evaExportAddMarkimage()
	{
		return mVaild;
	}

	/** EVA 导出设置码率 */
	public boolean evaExportBitratet()
	{
		return mVaild;
	}

	/** EVA 导出设置分辨率 */
	public boolean evaExportResolution()
	{
		return mVaild;
	}
}
