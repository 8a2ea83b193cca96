package org.lasque.tusdk.core.utils.hardware;

// The still camera as the camera screens drive it.

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 拍照相机接口
 */
public interface TuSdkStillCameraInterface
{
	/** 相机适配设置 */
	TuSdkStillCameraAdapter adapter();

	/** 输出图片尺寸 */
	void setOutputSize(TuSdkSize outputSize);

	/** 拍摄后释放相机 */
	void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured);

	/** 统一相机参数 */
	void setUnifiedParameters(boolean unifiedParameters);

	/** 预览效果比例 (0 - 1) */
	void setPreviewEffectScale(float previewEffectScale);

	/** 禁用前置相机镜像 */
	void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing);

	/** 开启人脸检测 */
	void setEnableFaceDetection(boolean enableFaceDetection);

	/** 是否支持闪光灯 */
	boolean canSupportFlash();

	/** 当前是否后置相机 */
	boolean isBackFacingCameraPresent();

	/** 当前是否前置相机 */
	boolean isFrontFacingCameraPresent();

	/** 启动相机 */
	void startCameraCapture();

	/** 停止相机 */
	void stopCameraCapture();
}
