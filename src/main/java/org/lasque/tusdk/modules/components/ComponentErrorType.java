/*
 * Each constant carries the name of a string resource. getError looks the name up through
 * TuSdkContext and wraps the text in a new Error on every call.
 */
package org.lasque.tusdk.modules.components;

// Why a screen could not finish its work; each carries the key of its message string.

import org.lasque.tusdk.core.TuSdkContext;

/**
 * 组件错误类型
 */
public enum ComponentErrorType
{
	/** 没有存储卡 */
	TypeNotFoundSDCard("lsq_save_not_found_sdcard"),
	/** 存储空间不足 */
	TypeStorageSpaceNotEnough("lsq_save_insufficient_storage_space"),
	/** 输入图片为空 */
	TypeInputImageEmpty("lsq_edit_input_image_empty");

	/** 信息字符串名称 */
	public final String msgKey;

	ComponentErrorType(String msgKey)
	{
		this.msgKey = msgKey;
	}

	/** 错误信息 */
	public Error getError()
	{
		String msg = TuSdkContext.getString(msgKey);
		// When no string is found, the key itself becomes the message, so the Error never carries
		// null.
		return new Error(msg == null ? msgKey : msg);
	}
}
