package org.lasque.tusdk.core.utils.hardware;

// The still camera's view-side settings (focus view, capture region, sounds) and its states.

import org.lasque.tusdk.impl.components.camera.TuFocusTouchView;
import org.lasque.tusdk.impl.view.widget.RegionHandler;

/**
 * 相机适配设置 (聚焦视图, 选区, 声音)
 */
public interface TuSdkStillCameraAdapter
{
	/** 相机状态 */
	enum CameraState
	{
		/** 未知 */
		StateUnknow,
		/** 正在开启 */
		StateStarting,
		/** 已开启 */
		StateStarted,
		/** 正在拍摄 */
		StateCapturing,
		/** 已拍摄 */
		StateCaptured,
	}

	/** 选区比例 (宽 / 高, 0: 全屏) */
	void setRegionRatio(float regionRatio);

	/** 改变选区比例 */
	void changeRegionRatio(float regionRatio);

	/** 聚焦视图布局ID (根视图必须为 TuFocusTouchView) */
	void setFocusTouchView(int viewId);

	/** 聚焦视图 */
	TuFocusTouchView getFocusTouchView();

	/** 长按拍摄 */
	void setEnableLongTouchCapture(boolean enableLongTouchCapture);

	/** 禁用聚焦声音 */
	void setDisableFocusBeep(boolean disableFocusBeep);

	/** 禁用持续自动对焦提示 */
	void setDisableContinueFoucs(boolean disableContinueFoucs);

	/** 直接输出图片数据 */
	void setOutputImageData(boolean outputImageData);

	/** 禁用系统拍照声音 */
	void setDisableCaptureSound(boolean disableCaptureSound);

	/** 自定义拍照声音 */
	void setCaptureSoundRawId(int captureSoundRawId);

	/** 选区外遮罩颜色 */
	void setRegionViewColor(int regionViewColor);

	/** 显示辅助线 */
	void setDisplayGuideLine(boolean displayGuideLine);

	/** 开启滤镜配置 */
	void setEnableFilterConfig(boolean enableFilterConfig);

	/** 选区处理器 (选区比例到显示区域) */
	void setRegionHandler(RegionHandler regionHandler);
}
