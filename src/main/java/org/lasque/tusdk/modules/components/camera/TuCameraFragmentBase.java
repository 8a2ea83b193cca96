/*
 * Subclasses supply the view container, the facing, the guide-line flag and the camera settings.
 * initCameraView creates a TuSdkCamera in that container, sends its photo and state callbacks and
 * the device orientation to overridable hooks, applies configCamera and starts the preview. The
 * button handlers act only while the camera exists, capture stops while the screen is hidden, and
 * onDestroyView releases the camera and the orientation listener.
 */
package org.lasque.tusdk.modules.components.camera;
// Base of the camera screen: runs the still camera in the screen's camera view and handles its buttons.

import android.Manifest;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.listener.TuSdkOrientationEventListener;
import org.lasque.tusdk.core.type.OrientationType;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFacing;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFlash;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraInterface;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;

/**
 * 相机控制器基类
 * The camera is made by {@link #initCameraView()} in {@link #getCameraView()}, configured by
 * {@link #configCamera}, and released with the view.
 */
public abstract class TuCameraFragmentBase extends TuImageResultFragment
{
	/** 相机 */
	private TuSdkCamera camera;
	/** 当前比例类型 */
	private int currentRatioType = RatioType.ratio_orgin;
	/** 屏幕方向监听 */
	private TuSdkOrientationEventListener orientationListener;

	/** 相机视图容器 */
	public abstract RelativeLayout getCameraView();

	/** 摄像头位置 */
	public abstract CameraFacing getAvPostion();

	/** 是否显示参考线 */
	public abstract boolean isDisplayGuideLine();

	/** 配置相机 */
	protected abstract void configCamera(TuSdkStillCameraInterface camera);

	/** 需要相机权限 */
	@Override
	protected String[] getRequiredPermissions()
	{
		return new String[] { Manifest.permission.CAMERA };
	}

	/** 相机 (未初始化时为 null) */
	public TuSdkStillCameraInterface getCamera()
	{
		return camera;
	}

	/** 初始化相机并开始预览 */
	protected void initCameraView()
	{
		// A second call keeps the existing camera and listener. After onDestroyView the camera is
		// null, so a new one can be made.
		if (camera != null) return;
		// Any facing other than Front opens the back camera, null included.
		int facing = getAvPostion() == CameraFacing.Front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		camera = new TuSdkCamera(getActivity(), facing, getCameraView());
		camera.setCameraListener(new TuSdkCamera.TuSdkCameraListener()
		{
			@Override
			public void onCameraTakedPicture(TuSdkCamera sdkCamera, TuSdkResult result)
			{
				onCameraTakedPictureImpl(sdkCamera, result);
			}

			@Override
			public void onCameraStateChanged(TuSdkCamera sdkCamera, CameraState state)
			{
				onCameraStateChangedImpl(sdkCamera, state);
			}
		});
		// Settings are applied before startCameraCapture, so configCamera gets a camera that is
		// not yet previewing.
		configCamera(camera);
		camera.startCameraCapture();

		orientationListener = new TuSdkOrientationEventListener(getActivity());
		orientationListener.setDelegate(new TuSdkOrientationEventListener.TuSdkOrientationDelegate()
		{
			@Override
			public void onOrientationChanged(OrientationType orientation)
			{
				TuCameraFragmentBase.this.onOrientationChanged(InterfaceOrientation.getWithDegrees(orientation.degree()));
			}
		}, null);
		orientationListener.enable();
	}

	/** 相机状态改变 */
	protected void onCameraStateChangedImpl(TuSdkStillCameraInterface camera, CameraState state)
	{
	}

	/** 拍摄完成 */
	protected void onCameraTakedPictureImpl(TuSdkStillCameraInterface camera, TuSdkResult result)
	{
	}

	/** 屏幕方向改变 */
	public void onOrientationChanged(InterfaceOrientation newOrientation)
	{
	}

	/** 关闭 */
	protected void handleCloseButton()
	{
		dismissActivityWithAnim();
	}

	/** 拍摄 */
	protected void handleCaptureButton()
	{
		if (camera != null) camera.captureImage();
	}

	/** 音量键拍摄 */
	protected void handleCaptureWithVolume()
	{
		handleCaptureButton();
	}

	/** 切换滤镜 */
	protected boolean handleSwitchFilter(String code)
	{
		// Returns false and leaves the filter unchanged when the camera is not made yet or the
		// code is null, so callers can keep their selection in step.
		if (camera == null || code == null) return false;
		camera.setFilterName(code);
		return true;
	}

	/** 设置闪光灯模式 */
	protected void handleFlashModel(CameraFlash flashMode)
	{
		if (camera == null || flashMode == null) return;
		switch (flashMode)
		{
			case On:
				camera.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				break;
			case Auto:
				camera.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				break;
			// Any other mode, Off included, maps to FLASH_MODE_OFF.
			default:
				camera.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				break;
		}
	}

	/** 切换摄像头 */
	protected void handleSwitchButton()
	{
		if (camera != null) camera.rotateCamera();
	}

	/** 切换参考线 */
	protected void handleGuideLineButton()
	{
		// Passes the opposite of isDisplayGuideLine. The flag belongs to the subclass, so it must
		// change its own value for the next tap to switch back.
		if (camera != null) camera.adapter().setDisplayGuideLine(!isDisplayGuideLine());
	}

	/** 设置比例类型 */
	protected void setCurrentRatioType(int ratioType)
	{
		currentRatioType = ratioType;
	}

	/** 当前比例 (宽/高, 原始比例为 0) */
	protected float getCurrentRatio()
	{
		// The id is only stored by setCurrentRatioType and starts as the original ratio, which
		// gives 0.
		return RatioType.ratio(currentRatioType);
	}

	/** 被压入的界面 (预览) 遮住时停止摄像, 重新显示时恢复 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Before initCameraView, or after release, there is no camera to stop or start.
		if (camera == null) return;
		if (hidden) camera.stopCameraCapture();
		else camera.startCameraCapture();
	}

	@Override
	public void onDestroyView()
	{
		// The listener is disabled and the camera released before the view goes. camera is then
		// nulled so that a later initCameraView builds a new one.
		if (orientationListener != null) orientationListener.disable();
		if (camera != null) camera.release();
		camera = null;
		super.onDestroyView();
	}
}
