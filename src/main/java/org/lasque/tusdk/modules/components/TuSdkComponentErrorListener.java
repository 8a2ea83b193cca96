package org.lasque.tusdk.modules.components;

// Listener a screen reports its errors to (file could not be saved, input missing...).

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * 组件错误监听
 */
public interface TuSdkComponentErrorListener
{
	/**
	 * 组件发生错误
	 * 
	 * @param fragment 发生错误的界面
	 * @param result 当时的处理结果
	 * @param error 错误信息
	 */
	void onComponentError(TuFragment fragment, TuSdkResult result, Error error);
}
