/*
 * Wraps one legacy Android Camera: it opens the device, shows its preview through a GPU image
 * renderer inside a surface view in the given container, applies named filters, and delivers
 * captured photos to a listener. The state moves from StateUnknow to StateStarting in start(), to
 * StateStarted once the renderer reports its camera set-up, to StateCapturing in captureImage(),
 * and to StateCaptured in the picture callback; resume() returns it to StateStarted. Opening and
 * configuring the camera run on a worker thread under the object lock that release() also takes. A
 * state check under that lock lets a release made during a start call the start off. Settings such
 * as guide lines, beep and region ratio are kept here and copied into the focus touch view, so
 * they survive replacing that view.
 */
package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Calendar;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.gpuimage.GPUImage;
import org.lasque.tusdk.core.gpuimage.extend.TuSdkGPUImage;
import org.lasque.tusdk.core.listener.TuSdkOrientationEventListener;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.type.OrientationType;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.ExifHelper;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.view.TuSdkSurfaceView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.view.widget.RegionHandler;
import org.lasque.tusdk.impl.components.camera.TuFocusTouchView;

/**
 * 相机组件
 */
public class TuSdkCamera implements TuSdkStillCameraInterface, TuSdkStillCameraAdapter
{

    /** 最长预览尺寸 */
    public final static int Max_Preview_Size = 1440;

    /**
     * Camera 监听
     */
    public interface TuSdkCameraListener
    {
        /**
         * 拍照结果
         *
         * @param camera
         *            相机对象
         * @param result
         *            拍照结果
         */
        void onCameraTakedPicture(TuSdkCamera camera, TuSdkResult result);

        /**
         * 状态改变
         *
         * @param camera
         *            相机对象
         * @param state
         *            状态
         */
        void onCameraStateChanged(TuSdkCamera camera, CameraState state);
    }

    /**
     * 获取Context
     *
     * @return
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * 当前相机
     *
     * @return the camera
     */
    public Camera getCamera()
    {
        // Null until the worker in start() has finished configuring a camera, and again after
        // release().
        return camera;
    }

    /**
     * 当前相机信息
     *
     * @return the cameraInfo
     */
    public Camera.CameraInfo getCameraInfo()
    {
        return cameraInfo;
    }

    /**
     * 当前状态
     *
     * @return the state
     */
    public CameraState getState()
    {
        return state;
    }

    /**
     * 当前状态
     *
     * @param state
     *            the state to set
     */
    protected void setState(CameraState state)
    {
        // Listener and focus view are told on the thread that calls this, which can be a worker or
        // camera callback thread as well as the UI thread.
        this.state = state;

        // 通知状态改变
        if (this.cameraListener != null)
            this.cameraListener.onCameraStateChanged(this, this.state);

        // This local shadows the field of the same name; it is filled through the getter so a
        // subclass override is respected.
        TuFocusTouchView focusTouchView = null;

        if ((focusTouchView = this.getFocusTouchView()) != null)
        {
            focusTouchView.cameraStateChanged(this, this.state);
        }
    }

    /**
     * 滤镜正在切换
     * 
     * @return true:正在切换，false:切换完成
     */
    public boolean isFilterChanging()
    {
        return this.filterChanging;
    }

    /**
     * 设置滤镜切换状态
     * 
     * @param isFilterChanged
     *            滤镜切换状态
     */
    protected void setFilterChanging(boolean isFilterChanged)
    {
        this.filterChanging = isFilterChanged;
    }

    /**
     * @return the cameraListener
     */
    public TuSdkCameraListener getCameraListener()
    {
        return cameraListener;
    }

    /**
     * @param cameraListener
     *            the cameraListener to set
     */
    public void setCameraListener(TuSdkCameraListener cameraListener)
    {
        this.cameraListener = cameraListener;
    }

    /**
     * @return the cameraPosition
     */
    public int getCameraPosition()
    {
        return cameraPosition;
    }

    /**
     * @param cameraPosition
     *            the cameraPosition to set
     */
    public void setCameraPosition(int cameraPosition)
    {
        this.cameraPosition = cameraPosition;
    }

    /**
     * 是否前置摄像头
     *
     * @return
     */
    public boolean isFaceFront()
    {
        // cameraInfo is null before the first start and after release(), so the answer is then
        // false whatever the device has.
        Camera.CameraInfo info = this.getCameraInfo();
        if (info == null) return false;

        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 当前角度
     *
     * @return the cameraOrient
     */
    public int getCameraOrient()
    {
        // Display orientation computed during start()'s set-up; it is passed to the focus helpers
        // and to the renderer.
        return cameraOrient;
    }

    /**
     *
     * @return the cameraView
     */
    public RelativeLayout getCameraView()
    {
        return cameraView;
    }

    /**
     * 输出图片尺寸
     *
     * @return
     */
    public TuSdkSize getOutputSize()
    {
        // Lazily defaults to the screen size on first read and keeps that value afterwards, so
        // later screen changes are not picked up.
        if(this.outputSize == null){
            this.outputSize = ContextUtils.getScreenSize(context);
        }
        return outputSize;
    }

    /**
     * 设置输出图片尺寸
     *
     * @param outputSize
     *            the outputSize to set
     */
    public void setOutputSize(TuSdkSize outputSize)
    {
        // Rejects null and any size whose smaller side is zero (for example 0x1080). A live camera
        // gets the new picture size at once; otherwise start() reads it through getOutputSize()
        // during set-up.
        if (outputSize == null || outputSize.minSize().width == 0) return;
        this.outputSize = outputSize;

        if (this.camera != null && cameraParameters != null)
        {
            CameraHelper.setPictureSize(context, cameraParameters, this.outputSize);

            // 设置相机参数
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * 获取图像数据
     *
     * @return the outputImageData
     */
    public boolean isOutputImageData()
    {
        return outputImageData;
    }

    /**
     * 获取图像数据
     *
     * @param outputImageData
     *            the outputImageData to set
     */
    public void setOutputImageData(boolean outputImageData)
    {
        this.outputImageData = outputImageData;
    }

    /**
     * 焦点触摸对象
     *
     * @return the focusTouchView
     */
    public TuFocusTouchView getFocusTouchView()
    {
        return focusTouchView;
    }

    /**
     * 设置焦点触摸对象
     *
     * @param focusTouchView
     */
    public void setFocusTouchView(TuFocusTouchView focusTouchView)
    {
        // Both the new view and the container are required; the container is null when the
        // constructor found none, and then the call does nothing.
        if (focusTouchView == null || cameraView == null) return;

        // The previous view is detached and told to destroy itself before it is replaced, so only
        // one focus view is ever a child of the container.
        if (this.focusTouchView != null)
        {
            this.cameraView.removeView(this.focusTouchView);
            this.focusTouchView.viewWillDestory();
        }

        this.focusTouchView = focusTouchView;
        // Every setting held on this object is copied into the new view, so a replacement view
        // starts in the same configuration as the old one.
        this.focusTouchView.setCamera(this);

        this.focusTouchView.setEnableLongTouchCapture(this.isEnableLongTouchCapture());
        this.focusTouchView.setEnableFocusBeep(this.isEnableFocusBeep());
        this.focusTouchView.setEnableContinueFoucs(this.isEnableContinueFoucs());
        this.focusTouchView.setRegionViewColor(this.getRegionViewColor());
        this.focusTouchView.setRegionHandler(this.regionHandler);
        this.focusTouchView.setRegionRatio(this.getRegionRatio());
        this.focusTouchView.setDisplayGuideLine(this.displayGuideLine);

        // Added after the surface view, which sits at index 0, so the focus view is drawn above
        // the preview.
        this.cameraView.addView(this.focusTouchView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * 设置焦点触摸对象
     *
     * @param viewId
     */
    public void setFocusTouchView(int viewId)
    {
        // Zero is treated as "no layout resource" and ignored.
        if (viewId == 0) return;

        // The inflated view must be a TuFocusTouchView; anything else is logged and dropped
        // without changing the current view.
        View view = TuSdkViewHelper.buildView(context, viewId, this.cameraView);
        if (view == null || !(view instanceof TuFocusTouchView))
        {
            TLog.w("The setFocusTouchView must extend TuFocusTouchView: %s", view);
            return;
        }
        this.setFocusTouchView((TuFocusTouchView) view);
    }

    /**
     * 获取闪光灯模式
     *
     * @return the flashMode
     */
    public String getFlashMode()
    {
        // The live camera parameters take precedence. The stored field is only consulted when
        // there are no parameters, before start or after release(), and then defaults to
        // FLASH_MODE_OFF.
        Camera.Parameters parameters = this.getCameraParameters();
        if (parameters != null) return parameters.getFlashMode();
        if (this.flashMode == null)
        {
            this.flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        return flashMode;
    }

    /**
     * 设置闪光灯模式
     *
     * @param flashMode
     *            the flashMode to set
     */
    public void setFlashMode(String flashMode)
    {
        if (flashMode == null) return;

        // The requested mode is remembered even when the device has no flash or no camera is open.
        this.flashMode = flashMode;

        if (!CameraHelper.canSupportFlash(this.context)) return;

        Camera.Parameters p = this.getCameraParameters();
        if (p == null) return;
        CameraHelper.setFlashMode(p, flashMode);

        if (camera != null) camera.setParameters(p);
    }

    /**
     * 是否支持闪光灯
     *
     * @return
     */
    public boolean canSupportFlash()
    {
        // Needs an open camera and device-level flash support before the per-camera parameters are
        // checked.
        if (this.camera == null || !CameraHelper.canSupportFlash(this.context)) return false;

        return CameraHelper.supportFlash(this.getCameraParameters());
    }

    /**
     * 获取拍照声音资源 ID
     *
     * @return
     */
    public int getCaptureSoundRawId()
    {
        return captureSoundRawId;
    }

    /**
     * 设置拍照声音资源 ID
     *
     * @param captureSoundRawId
     *            资源ID
     */
    public void setCaptureSoundRawId(int captureSoundRawId)
    {
        this.captureSoundRawId = captureSoundRawId;

        // A custom sound turns off the capture-sound flag, so takePicture passes no shutter
        // callback, and the custom player is played from the picture callback instead; any
        // previous player is released first.
        if (this.captureSoundRawId != 0)
        {
            this.setEnableCaptureSound(false);
            if (captureSoundPlayer != null) captureSoundPlayer.release();

            captureSoundPlayer = MediaPlayer.create(this.context, this.captureSoundRawId);
        }
        else
        {
            // Resetting the id to zero only drops the player; the capture-sound flag is left as
            // the nonzero branch set it.
            if (captureSoundPlayer != null) captureSoundPlayer.release();
            captureSoundPlayer = null;
        }
    }

    /**
     * 是否开启拍照声音
     *
     * @return
     */
    public boolean isEnableCaptureSound()
    {
        return enableCaptureSound;
    }

    /**
     * 设置是否开启拍照声音
     *
     * @param enableCaptureSound
     */
    public void setEnableCaptureSound(boolean enableCaptureSound)
    {
        this.enableCaptureSound = enableCaptureSound;
    }

    /**
     * 获取相机参数
     *
     * @return the cameraParameters
     */
    public Camera.Parameters getCameraParameters()
    {
        return cameraParameters;
    }

    /**
     * 是否统一相机参数
     *
     * @return
     */
    public boolean isUnifiedParameters()
    {
        return unifiedParameters;
    }

    /**
     * 设置是否统一相机参数
     *
     * @param mUnifiedParameters
     *            the mUnifiedParameters to set
     */
    public void setUnifiedParameters(boolean mUnifiedParameters)
    {
        this.unifiedParameters = mUnifiedParameters;
    }

    /**
     * 获取预览图尺寸缩放比例（默认 0.7）
     *
     * @return the previewEffectScale
     */
    public float getPreviewEffectScale()
    {
        // Clamps on read and writes the clamped value back: -2 becomes 0.7, 1.5 becomes 1, and 0.5
        // is kept as is.
        if (this.previewEffectScale <= 0)
        {
            this.previewEffectScale = 0.7f;
        }
        else if (this.previewEffectScale > 1)
        {
            this.previewEffectScale = 1;
        }
        return previewEffectScale;
    }

    /**
     * 设置预览图尺寸缩放比例
     *
     * @param previewEffectScale
     *            the previewEffectScale to set
     */
    public void setPreviewEffectScale(float previewEffectScale)
    {
        this.previewEffectScale = previewEffectScale;
    }

    /**
     * 设置焦点模式
     *
     * @param focusMode
     *            焦点模式
     * @param focusPoint
     *            焦点位置 (这是一个比例坐标，原点为左上角，点(0.5, 0.5)则为画面中心)
     */
    public void setFocusMode(String focusMode, PointF focusPoint)
    {
        // The mode is stored before the parameter check, so getFocusMode() can still report it
        // while no camera parameters exist.
        if (focusMode == null) return;

        this.focusMode = focusMode;
        Camera.Parameters p = this.getCameraParameters();
        if (p == null) return;

        // A null point becomes the frame centre (0.5, 0.5); the helper also receives the current
        // display orientation.
        CameraHelper.setFocusMode(p, focusMode, this.getCenterIfNull(focusPoint), this.cameraOrient);

        if (camera != null) camera.setParameters(p);
    }

    /**
     * 设置焦点位置
     *
     * @param focusPoint
     *            焦点位置 (这是一个比例坐标，原点为左上角，点(0.5, 0.5)则为画面中心)
     */
    public void setFocusPoint(PointF focusPoint)
    {
        // Nothing is stored here, so without camera parameters the point is simply dropped.
        Camera.Parameters p = this.getCameraParameters();
        if (p == null) return;

        CameraHelper.setFocusPoint(p, this.getCenterIfNull(focusPoint), this.cameraOrient);

        if (camera != null) camera.setParameters(p);
    }

    /**
     * 焦点模式
     *
     * @return the focusMode
     */
    public String getFocusMode()
    {
        Camera.Parameters p = this.getCameraParameters();
        if (p != null) return p.getFocusMode();

        return focusMode;
    }

    /**
     * 当前是否可使用自动聚焦
     *
     * @return
     */
    public boolean canSupportAutoFocus()
    {
        // Combines the device-level check with the current parameters, which are null when no
        // camera is open.
        return CameraHelper.canSupportAutofocus(this.context, this.getCameraParameters());
    }

    /**
     * 获取 surfaceView
     *
     * @return
     */
    public TuSdkSurfaceView getSurfaceView()
    {
        return this.surfaceView;
    }

    /**
     * 获取滤镜名称
     *
     * @return
     */
    public String getFilterName()
    {
        return filterName;
    }

    /**
     * 是否 拍照后自动释放相机
     *
     * @return
     */
    public boolean isAutoReleaseAfterCaptured()
    {
        return autoReleaseAfterCaptured;
    }

    /**
     * 设置 拍照后自动释放相机
     *
     * @param autoReleaseAfterCaptured
     */
    public void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured)
    {
        this.autoReleaseAfterCaptured = autoReleaseAfterCaptured;
    }

    /**
     * 是否允许长按拍照
     * 
     * @return
     */
    public boolean isEnableLongTouchCapture()
    {
        return enableLongTouchCapture;
    }

    /**
     * 设置是否允许长按拍照(默认禁用)
     * 
     * @param enableLongTouchCapture
     */
    public void setEnableLongTouchCapture(boolean enableLongTouchCapture)
    {
        this.enableLongTouchCapture = enableLongTouchCapture;
        // Like the other region and focus setters below, this keeps the value here and mirrors it
        // into the current focus view, if any.
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().setEnableLongTouchCapture(this.enableLongTouchCapture);
        }
    }

    /**
     * 是否使用自动聚焦提示音
     * 
     * @return
     */
    public boolean isEnableFocusBeep()
    {
        return enableFocusBeep;
    }

    /**
     * 设置使用自动聚焦提示音（默认开启）
     * 
     * @param enableFocusBeep
     */
    public void setEnableFocusBeep(boolean enableFocusBeep)
    {
        this.enableFocusBeep = enableFocusBeep;
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().setEnableFocusBeep(this.enableFocusBeep);
        }
    }

    /**
     * 是否允许连续聚焦（默认开启）
     * 
     * @return
     */
    public boolean isEnableContinueFoucs()
    {
        return enableContinueFocus;
    }

    /**
     * 设置是否允许连续聚焦(默认开启)
     * 
     * @param enableContinueFocus
     */
    public void setEnableContinueFoucs(boolean enableContinueFocus)
    {
        this.enableContinueFocus = enableContinueFocus;
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().setEnableContinueFoucs(this.enableContinueFocus);
        }
    }

    /**
     * 区域显示颜色
     * 
     * @return
     */
    public int getRegionViewColor()
    {
        return regionViewColor;
    }

    /**
     * 设置区域显示颜色
     * 
     * @param regionViewColor
     */
    public void setRegionViewColor(int regionViewColor)
    {
        this.regionViewColor = regionViewColor;
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().setRegionViewColor(this.regionViewColor);
        }
    }

    /**
     * 区域比例
     * 
     * @return
     */
    public float getRegionRatio()
    {
        return regionRatio;
    }

    /**
     * 设置区域背景显示比例
     * 
     * @param regionRatio
     */
    public void setRegionRatio(float regionRatio)
    {
        this.regionRatio = regionRatio;
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().setRegionRatio(this.regionRatio);
        }
    }

    /**
     * 更改区域比例
     *
     * @param regionRatio
     */
    public void changeRegionRatio(float regionRatio)
    {
        // Unlike setRegionRatio, this asks the focus view to change its ratio rather than set it.
        this.regionRatio = regionRatio;
        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().changeRegionRatio(this.regionRatio);
        }
    }

    /** 相机适配设置 (本相机) */
    @Override
    public TuSdkStillCameraAdapter adapter()
    {
        // The camera is its own adapter, so the adapter's disable-style setters below invert their
        // argument into the enable-style setters above.
        return this;
    }

    @Override
    public void setDisableFocusBeep(boolean disableFocusBeep)
    {
        this.setEnableFocusBeep(!disableFocusBeep);
    }

    @Override
    public void setDisableContinueFoucs(boolean disableContinueFoucs)
    {
        this.setEnableContinueFoucs(!disableContinueFoucs);
    }

    @Override
    public void setDisableCaptureSound(boolean disableCaptureSound)
    {
        this.setEnableCaptureSound(!disableCaptureSound);
    }

    @Override
    public void setDisplayGuideLine(boolean displayGuideLine)
    {
        this.displayGuideLine = displayGuideLine;
        if (this.getFocusTouchView() != null) this.getFocusTouchView().setDisplayGuideLine(displayGuideLine);
    }

    /** 开启滤镜配置 (the focus view shows no filter settings) */
    @Override
    public void setEnableFilterConfig(boolean enableFilterConfig)
    {
    }

    @Override
    public void setRegionHandler(RegionHandler regionHandler)
    {
        this.regionHandler = regionHandler;
        if (this.getFocusTouchView() != null) this.getFocusTouchView().setRegionHandler(regionHandler);
    }

    /** 禁用前置相机镜像 (下次启动生效) */
    @Override
    public void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing)
    {
        // Read only while start() sets up the renderer, so it takes effect on the next start.
        this.disableMirrorFrontFacing = disableMirrorFrontFacing;
    }

    /** 开启人脸检测: 相机以检测到的人脸对焦测光 (下次启动生效) */
    @Override
    public void setEnableFaceDetection(boolean enableFaceDetection)
    {
        // Read only when the renderer reports its camera set-up, and used there only if the
        // parameters allow at least one face.
        this.enableFaceDetection = enableFaceDetection;
    }

    @Override
    public boolean isBackFacingCameraPresent()
    {
        // This and the front-facing check report the facing of the camera chosen by the last
        // start, not whether the device has such a camera; both are false while cameraInfo is
        // null.
        return this.cameraInfo != null && this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public boolean isFrontFacingCameraPresent()
    {
        return this.isFaceFront();
    }

    @Override
    public void startCameraCapture()
    {
        // Each capture start goes through start(), which releases any open camera first.
        this.start();
    }

    @Override
    public void stopCameraCapture()
    {
        this.release();
    }

    /** 上下文 */
    private Context context;

    /** 选区处理器 */
    private RegionHandler regionHandler;
    /**
     * Kept here so it can be copied into a later focus view.
     */
    private boolean displayGuideLine;
    /**
     * Read only when start() hands the camera to the renderer.
     */
    private boolean disableMirrorFrontFacing;
    /**
     * Read only when the renderer reports its camera set-up.
     */
    private boolean enableFaceDetection;

    /** 相机 */
    private Camera camera;

    /** 相机信息 */
    private Camera.CameraInfo cameraInfo;

    /** 相机状态 */
    private volatile CameraState state = CameraState.StateUnknow;

    /** 滤镜正在切换 */
    private boolean filterChanging;

    /** 监听器 */
    private TuSdkCameraListener cameraListener;

    /** 上次对焦时间 */
    private long lastFocusTime;

    /** 当前摄像位置 */
    private int cameraPosition;

    /** 当前摄像角度 */
    private int cameraOrient;

    /** 当前设备角度 */
    private int deviceOrientation;

    /** 方向监听 */
    private TuSdkOrientationEventListener orientationListener;

    /** 当前捕获角度 */
    private int captureOrientation;

    /** 容器视图 */
    private RelativeLayout cameraView;

    /** SurfaceView */
    private TuSdkSurfaceView surfaceView;

    /** 输出图片尺寸 (默认保持与屏幕一致) */
    private TuSdkSize outputSize;

    /** 输出图片数据（开启此项，图片将以数据回调，而不生成 Bitmap） */
    private boolean outputImageData;

    /** 焦点触摸对象 */
    private TuFocusTouchView focusTouchView;

    /**
     * 统一相机参数
     */
    private boolean unifiedParameters = false;

    /**
     * 预览图尺寸缩放比例（默认 0.7）
     */
    private float previewEffectScale = 0.7f;

    /** 闪光灯模式 */
    private String flashMode;

    /** 相机参数 */
    private Camera.Parameters cameraParameters;

    /** 焦点模式 */
    private String focusMode;

    /** 渲染视图 */
    private TuSdkGPUImage gpuImage;

    /** 滤镜名称 */
    private String filterName;

    /** 是否开启拍照声音 */
    private boolean enableCaptureSound = true;

    /** 拍照声音资源 ID */
    private int captureSoundRawId;

    /** 拍照声音播放器 */
    private MediaPlayer captureSoundPlayer;

    /** 拍照后自动释放相机 (默认: NO , 拍照后需要手动调用release才会释放相机，否则不再继续接收摄像数据) */
    private boolean autoReleaseAfterCaptured;

    /** 是否允许长按拍照(默认禁用) */
    private boolean enableLongTouchCapture;

    /** 是否使用自动聚焦提示音（默认开启） */
    private boolean enableFocusBeep = true;

    /** 是否允许连续聚焦（默认开启） */
    private boolean enableContinueFocus = true;

    /** 区域显示颜色 */
    private int regionViewColor = Color.BLACK;

    /** 区域比例*/
    private float regionRatio = 0;

    /**
     * 方向改变执行
     */
    private TuSdkOrientationEventListener.TuSdkOrientationDelegate orientationDelegate = new TuSdkOrientationEventListener.TuSdkOrientationDelegate()
    {
        // Only records the latest device angle; the listener is enabled when a start completes and
        // disabled in release().
        @Override
        public void onOrientationChanged(OrientationType orientation)
        {
            // Degrees read later by takePicture to compute the capture orientation.
            deviceOrientation = orientation.degree();
        }
    };

    /**
     * gpuImage快速启动监听
     *
     */
    private GPUImage.OnGPUImageStartListener gpuImageStartListener = new GPUImage.OnGPUImageStartListener()
    {
        // Called by the renderer when its camera set-up ends; it finishes the start begun in
        // start().
        @Override
        public void onCameraInitEnded()
        {
            // A release since the set-up has already stopped this start. A start released and then
            // started again has no camera until the new set-up, which holds the lock, is done.
            synchronized (TuSdkCamera.this)
            {
                // Only the check is locked; the steps below run unlocked once this start is known
                // to be current.
                if (state != CameraState.StateStarting || camera == null) return;
            }
            // Enabled only here, so deviceOrientation is tracked only while a started camera is
            // open.
            orientationListener.enable();
            if (enableFaceDetection && cameraParameters != null && cameraParameters.getMaxNumDetectedFaces() > 0)
                camera.startFaceDetection();
            // StateStarted is reached only through this callback, so captureImage and rotateCamera
            // work only after the renderer is ready.
            setState(CameraState.StateStarted);
            // The focus view now gets the renderer's current filter.
            notifyFilterConfig();
        }
    };

    /**
     * 根据视图构建相机对象
     *
     * @param ctx
     *            上下文
     * @param cameraPosition
     *            摄像头位置
     * @param cameraView
     *            容器视图
     */
    public TuSdkCamera(Context ctx, int cameraPosition, RelativeLayout cameraView)
    {
        // Builds the view stack once: the surface view is inserted at index 0 of the container and
        // the renderer is bound to it; no camera is opened until start().
        this.context = ctx;
        this.cameraPosition = cameraPosition;
        this.cameraView = cameraView;

        // 创建OrientationEventListener
        this.orientationListener = new TuSdkOrientationEventListener(this.context);
        // The delegate only stores the angle; the listener stays disabled until a start completes.
        this.orientationListener.setDelegate(orientationDelegate, null);

        // 获取摄像视图控件
        if (this.cameraView == null)
        {
            // Without a container no surface view or renderer is created, and the method returns
            // early.
            TLog.e("Can not find cameraView");
            return;
        }

        if (this.surfaceView == null)
        {
            this.surfaceView = new TuSdkSurfaceView(this.context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            this.surfaceView.setLayoutParams(params);
            // Index 0 keeps the preview beneath the focus view and any other children added later.
            this.cameraView.addView(this.surfaceView, 0);
        }

        if (this.gpuImage == null)
        {
            // The renderer draws into the surface view and reports set-up completion to
            // gpuImageStartListener.
            this.gpuImage = new TuSdkGPUImage(this.context);
            this.gpuImage.setGLSurfaceView(this.surfaceView);
            this.gpuImage.setStartListener(this.gpuImageStartListener);
        }
    }

    /**
     * 通知滤镜配置视图
     */
    private void notifyFilterConfig()
    {
        // Needs both the renderer and a focus view; release() sends null through the same method
        // on the focus view to clear it.
        if (this.gpuImage == null || this.getFocusTouchView() == null) return;

        this.getFocusTouchView().notifyFilterConfigView(this.gpuImage.getFilter());
    }

    @Override
    public void finalize() throws Throwable
    {
        // The sound player is released here as well as the camera, since release() does not touch
        // it.
        if (captureSoundPlayer != null)
        {

            captureSoundPlayer.release();
            captureSoundPlayer = null;
        }
        this.release();
        super.finalize();
    }

    /**
     * 继续摄像
     */
    public void resume()
    {
        // Works only after a capture that paused rather than released the camera; the Android
        // camera stops its preview after takePicture, so the preview is restarted and rendering
        // goes back to continuous.
        if (this.camera == null || this.state != CameraState.StateCaptured) return;

        if (this.surfaceView != null)
            this.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.camera.startPreview();
        this.setState(CameraState.StateStarted);
    }

    /**
     * 停止摄像
     */
    protected void pause()
    {
        // The camera stays open; only redrawing switches to on demand, which holds the last frame
        // on screen.
        if (this.camera == null || this.surfaceView == null) return;

        this.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 释放摄像
     */
    public synchronized void release()
    {
        // Synchronized with the set-up block in start(), so release either waits for a set-up in
        // progress or runs before it and is seen there.
        if (this.camera == null)
        {
            // A start still opening its camera is called off: the worker closes the camera it opens.
            if (this.state == CameraState.StateStarting) this.setState(CameraState.StateUnknow);
            return;
        }

        if (this.getFocusTouchView() != null)
        {
            this.getFocusTouchView().notifyFilterConfigView(null);
        }

        // The state is cleared before teardown, so the listener and focus view hear StateUnknow
        // while the camera is still open.
        this.setState(CameraState.StateUnknow);
        this.filterChanging = false;
        this.cameraInfo = null;
        this.focusMode = null;
        // With the parameters cleared, getFlashMode and getFocusMode fall back to their stored
        // fields.
        this.cameraParameters = null;
        this.orientationListener.disable();

        // Pending focus and frame callbacks are stopped before the preview is stopped and the
        // device is freed; the field is nulled last, so null means fully released.
        camera.cancelAutoFocus();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        this.camera = null;
    }

    /**
     * 开始摄像
     */
    public void start()
    {
        // Any open camera, or a start still in progress, is released first; this is how
        // rotateCamera and the capture error path reopen the camera.
        this.release();

        // The camera is chosen by cameraPosition. When no info is found, the method returns with
        // the state left at StateUnknow by release().
        this.cameraInfo = CameraHelper.firstCameraInfo(cameraPosition);
        if (this.cameraInfo == null)
        {
            TLog.w("The device can not find any camera info: %s", cameraInfo);
            return;
        }

        // StateStarting marks this start as current; release() and the set-up below both test it.
        this.setState(CameraState.StateStarting);

        // 创建 camera
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The device is opened on a worker thread; the open happens outside the lock, so
                // release() is not held up by it.
                final Camera opened = CameraHelper.getCamera(cameraInfo);

                if (opened == null) return;

                // The set-up holds the lock that release takes, so a release waits for it or comes
                // first. Released while opening: the camera is closed again.
                synchronized (TuSdkCamera.this)
                {
                    // A release, or a newer start, happened while the device was opening: this
                    // camera is closed again and nothing is stored.
                    if (state != CameraState.StateStarting)
                    {
                        opened.release();
                        return;
                    }
                    // Assigned only after the check, under the lock, so release() never sees a
                    // camera whose start was called off.
                    camera = opened;

                    cameraOrient = CameraHelper.cameraDisplayOrientation(context, cameraInfo);
                    cameraParameters = camera.getParameters();

                    // All parameter changes below go into one Parameters object and are applied in
                    // a single setParameters call.
                    if (unifiedParameters)
                        CameraHelper.unifiedParameters(cameraParameters);

                    // 设置预览尺寸
                    CameraHelper.setPreviewSize(context, cameraParameters, Max_Preview_Size, getPreviewEffectScale());

                    // 设置输出图片尺寸
                    CameraHelper.setPictureSize(context, cameraParameters, getOutputSize());

                    // 设置对焦模式
                    CameraHelper.setFocusMode(cameraParameters, CameraHelper.focusModes);
                    // Records the focus mode the helper actually chose, so getFocusMode has it if
                    // the parameters are later dropped.
                    focusMode = cameraParameters.getFocusMode();

                    // 设置闪光灯模式
                    CameraHelper.setFlashMode(cameraParameters, getFlashMode());

                    // 设置自动对焦
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        // 这里预持一个对焦位置
                        CameraHelper.setFocusArea(cameraParameters, getCenterIfNull(null), cameraOrient);
                    }

                    // 设置相机参数
                    camera.setParameters(cameraParameters);

                    // 启动摄像
                    gpuImage.deleteImage();
                    // Mirroring is on only for a front camera when mirroring is not disabled; the
                    // renderer later calls onCameraInitEnded to finish the start.
                    gpuImage.setUpCamera(camera, cameraOrient, isFaceFront() && !disableMirrorFrontFacing, false);
                }
            }
        }).start();
    }

    /**
     * 设置滤镜
     *
     * @param filterName
     */
    public void setFilterName(final String filterName)
    {
        // Null and the current name (compared ignoring case, so "Sepia" after "sepia" does
        // nothing) are skipped.
        if (filterName == null
                || (this.filterName != null && this.filterName.equalsIgnoreCase(filterName))) return;

        this.filterName = filterName;
        // Stays true until the main-thread post below clears it.
        this.filterChanging = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the field when the worker runs, so after quick successive calls a worker
                // may apply the newest name.
                FilterManager.shared.process(gpuImage, TuSdkCamera.this.filterName);
                // The flag is cleared and the focus view told on the main thread, after the filter
                // has been applied.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        filterChanging = false;
                        notifyFilterConfig();
                    }
                });
            }
        }).start();
    }

    /**
     * 旋转相机
     */
    public void rotateCamera()
    {
        // Only a started camera on a device with at least two cameras is switched.
        int cameraCnt = CameraHelper.cameraCounts();
        if (this.state != CameraState.StateStarted || cameraCnt < 2) return;

        // The index wraps around the camera count: with 2 cameras it goes 0 to 1 and 1 back to 0.
        this.cameraPosition = (cameraPosition + 1) % cameraCnt;
        this.start();
    }

    /**
     * 获取默认位置
     *
     * @param focusPoint
     * @return
     */
    protected PointF getCenterIfNull(PointF focusPoint)
    {
        // A null point means the frame centre, in the same 0..1 coordinates that setFocusMode
        // documents.
        if (focusPoint == null)
        {
            focusPoint = new PointF(0.5f, 0.5f);
        }
        return focusPoint;
    }

    /**
     * 取消自动聚焦
     */
    public void cancelAutoFocus()
    {
        // Only the device-level autofocus check is made here, not the per-camera parameters.
        if (this.camera == null || !CameraHelper.canSupportAutofocus(this.context)) return;
        this.camera.cancelAutoFocus();
    }

    /**
     * 自动聚焦
     *
     * @param focusMode
     *            焦点模式
     * @param focusPoint
     *            焦点位置
     * @param autoFocusCallback
     *            聚焦完成监听
     */
    public void autoFocus(String focusMode, PointF focusPoint, Camera.AutoFocusCallback autoFocusCallback)
    {
        // A null mode makes setFocusMode return early, so focusing still runs in the current mode
        // at the current point.
        this.setFocusMode(focusMode, focusPoint);
        this.autoFocus(autoFocusCallback);
    }

    /**
     * 自动聚焦
     *
     * @param autoFocusCallback
     *            聚焦完成监听
     */
    public void autoFocus(Camera.AutoFocusCallback autoFocusCallback)
    {
        // When focusing is unavailable the callback is answered at once with false, so a caller
        // waiting on it still goes on.
        if (this.camera == null || !this.canSupportAutoFocus())
        {
            if (autoFocusCallback != null) autoFocusCallback.onAutoFocus(false, this.camera);
            return;
        }

        // 记录焦点时间，便于拍照时使用
        lastFocusTime = Calendar.getInstance().getTimeInMillis();

        // Any pending focus is cancelled first so that only the new callback is expected.
        this.camera.cancelAutoFocus();
        this.camera.autoFocus(autoFocusCallback);
    }

    /**
     * 设置自动聚焦移动监听
     * 
     * @param autoFocusMoveCallback
     *            聚焦完成监听
     */
    public void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback autoFocusMoveCallback)
    {
        // Only the device-level check applies; the call is dropped when no camera is open.
        if (this.camera == null || !CameraHelper.canSupportAutofocus(this.context)) return;

        this.camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
    }

    /**
     * 拍摄处理
     */
    public void captureImage()
    {
        // Works only from StateStarted; moving to StateCapturing makes a second call return here
        // until the picture callback or resume runs.
        if (this.camera == null || this.state != CameraState.StateStarted) return;

        this.setState(CameraState.StateCapturing);

        // 使用自动聚焦
        if (Calendar.getInstance().getTimeInMillis() - lastFocusTime > 2000 && this.canSupportAutoFocus())
        {
            // Reached when the last focus started more than 2000 ms ago: a focus at 10,000 ms and
            // a capture at 12,500 ms gives 2,500, so focusing runs first, while a capture at
            // 11,500 ms gives 1,500 and shoots at once.
            TuFocusTouchView focusTouchView = null;
            // 聚焦框
            if ((focusTouchView = this.getFocusTouchView()) != null)
            {
                focusTouchView.showRangeView();
            }

            // 自动聚焦
            this.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                    TuFocusTouchView focusTouchView = null;
                    // 聚焦框
                    if ((focusTouchView = getFocusTouchView()) != null)
                    {
                        focusTouchView.setRangeViewFoucsState(success);
                    }

                    // The picture is taken whether or not focusing succeeded; the focus view only
                    // shows the outcome.
                    takePicture();
                }
            });
            // Returns here; the picture is taken from the focus callback instead.
            return;
        }
        else
        {
            this.takePicture();
        }
    }

    /**
     * 拍摄回调
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        // Empty; whether it is passed to takePicture depends on enableCaptureSound.
        @Override
        public void onShutter()
        {
        }
    };

    /**
     * 拍摄照片
     */
    private void takePicture()
    {
        // Computed on the calling thread from the current camera and the last device angle; the
        // picture callback reads this field.
        this.captureOrientation = CameraHelper.captureOrientation(context, this.getCameraInfo(), deviceOrientation);
        try
        {
            // takePicture runs on a worker thread, and its failure is handled inside that thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The picture callback is registered as the JPEG callback, so it receives
                        // compressed image bytes.
                        camera.takePicture(enableCaptureSound ? shutterCallback : null, null, pictureCallback);
                    }
                    catch (RuntimeException e)
                    {
                        TLog.e(e, "processCaptureImage");
                        // The failed capture restarts the camera on the main thread, as its other state changes run.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // start() releases and reopens the camera, leaving the
                                // StateCapturing state that the failed capture would otherwise
                                // keep.
                                start();
                            }
                        });
                    }
                }
            }).start();
        }
        catch (RuntimeException e)
        {
            // Reached only if the worker thread itself could not be started; the camera is
            // restarted directly.
            TLog.e(e, "processCaptureImage");
            // 启动摄像
            this.start();
        }
    }

    /**
     * 图片注入回调
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        // The camera is released or paused first. After a release, camera is null here, so
        // resume() does nothing and a new start() is needed.
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // 释放相机
            if (autoReleaseAfterCaptured)
                TuSdkCamera.this.release();
            else
                TuSdkCamera.this.pause();

            // 设置状态
            setState(CameraState.StateCaptured);

            // 声音
            if (captureSoundPlayer != null) captureSoundPlayer.start();

            // The result carries everything the later processing needs: orientation from the
            // capture angle, the JPEG bytes, the output size, region ratio, filter name and the
            // renderer's current filter parameters.
            final TuSdkResult result = new TuSdkResult();
            result.imageOrientation = ImageOrientation.getValue(captureOrientation, false);
            result.imageData = data;
            result.outputSize = getOutputSize();
            result.imageSizeRatio = getRegionRatio();
            result.filterName = filterName;
            result.filterParams = gpuImage.getfilterParams();

            // 保持接受图片流
            if (TuSdkCamera.this.outputImageData)
            {
                // 直接传入
                notifyPictureTaken(result);
                // With image-data output the raw JPEG bytes go to the listener straight away, on
                // this callback's thread, with no decoding.
                return;
            }

            // 异步处理
            new Thread(new Runnable()
            {
                // Runs off the callback thread. It reads EXIF from the bytes, decodes them, crops
                // and resizes to the output size using the region ratio and orientation, applies
                // the filter and fixes the metadata; the listener is then called on this worker
                // thread.
                @Override
                public void run()
                {
                    // 读取原图 Exif 信息
                    result.metadata = ExifHelper.getExifInterface(result.imageData);

                    // 读取图片
                    result.image = BitmapHelper.imageDecode(result.imageData, false);

                    // 图片处理
                    result.image = BitmapHelper.imageCorpResize(result.image, result.outputSize,
                            result.imageSizeRatio, result.imageOrientation, false);


                    // 设置滤镜
                    if (result.filterName != null)
                    {
                        // Applied only when a filter name was set at capture time, with the
                        // parameters taken from the renderer then.
                        result.image = FilterManager.shared.process(result.image, result.filterName,
                                result.filterParams, 0.2f);
                    }

                    // 修改Exif
                    result.fixedMetadata();

                    // The bytes are dropped once decoded, so the listener receives only the bitmap
                    // and the metadata.
                    result.imageData = null;

                    notifyPictureTaken(result);
                }
            }).start();
        }
    };

    /**
     * 通知图片处理结果
     *
     * @param result
     *            处理结果
     */
    private void notifyPictureTaken(TuSdkResult result)
    {
        // With no listener set, the result is dropped.
        if (this.cameraListener != null)
        {
            this.cameraListener.onCameraTakedPicture(this, result);
        }
    }
}
