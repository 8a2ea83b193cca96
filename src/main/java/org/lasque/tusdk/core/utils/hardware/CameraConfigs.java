package org.lasque.tusdk.core.utils.hardware;

// Camera settings shared by the camera services and the filter engine.

/**
 * 相机配置
 */
public class CameraConfigs
{
	/** 相机朝向 */
	public enum CameraFacing
	{
		/** 后置 */
		Back,
		/** 前置 */
		Front
	}

	/** 闪光灯模式 */
	public enum CameraFlash
	{
		/** 关闭 */
		Off,
		/** 打开 */
		On,
		/** 自动 */
		Auto
	}
}
