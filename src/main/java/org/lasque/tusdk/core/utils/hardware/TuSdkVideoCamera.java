/*
 * Drives a camera preview and video recording through a filter chain drawn into a GL view placed
 * inside a caller-supplied layout. The constructor builds the view, attaches the default filter
 * wrap and sets portrait output with front-camera mirroring. onInitConfig applies preview size,
 * focus, flash and frame rate to the opened camera. The focus, flash and region calls read and
 * write live Camera.Parameters, and use cached fields when no camera is open. State changes reach
 * the delegate on the main thread, filter swaps run on the draw thread, and a stop while recording
 * sets recordingPending so the next preview start records again.
 */
package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.opengl.EGL14;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.TuSDKStreamingConfiguration;
import org.lasque.tusdk.core.listener.TuSdkOrientationEventListener;
import org.lasque.tusdk.core.seles.SelesParameters.FilterFacePositionInterface;
import org.lasque.tusdk.core.seles.output.SelesSmartView;
import org.lasque.tusdk.core.seles.sources.SelesStillCameraInterface.TuSdkAutoFocusCallback;
import org.lasque.tusdk.core.seles.sources.SelesVideoCamera;
import org.lasque.tusdk.core.seles.sources.SelesVideoCameraInterface;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.seles.video.SelesSurfaceEncoderInterface;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.struct.ViewSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraAutoFocus;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFacing;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFlash;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.view.widget.RegionDefaultHandler;
import org.lasque.tusdk.impl.view.widget.RegionHandler;

/**
 * 视频相机
 */
public abstract class TuSdkVideoCamera extends SelesVideoCamera implements SelesVideoCameraInterface{
	/**
	 * When true, onInitConfig passes the parameters through CameraHelper.unifiedParameters before
	 * any other setting.
	 */
	private boolean unifiedParameters = false;
	/**
	 * Read by capturePhotoOrientation to decide whether the front-camera output orientation is
	 * recomputed without mirroring.
	 */
	private boolean disableMirrorFrontFacing;
	/** 预览图像特效缩放大小 (0-1.0f) */
	private float previewEffectScale = 1.0f;
	/**
	 * Last requested flash mode; it is kept even when the camera cannot take it yet, so
	 * onInitConfig can apply it once a camera opens.
	 */
	private CameraFlash flashMode;
	/**
	 * Cached focus mode; onInitConfig refreshes it from the camera, and stopCameraCapture clears
	 * it while a camera is present.
	 */
	private CameraAutoFocus focusMode;
	/**
	 * Wall-clock milliseconds of the last autoFocus request that passed the camera and support
	 * checks.
	 */
	private long lastFocusTime;
	
	/** 预览显示摄像头的容器视图 */
	private final RelativeLayout holderView;
	/* 是否置于窗口最顶层 */
	private boolean zOrderOnTop;
	/* 是否作为媒体覆盖层 */
	private boolean zOrderMediaOverlay;
	/**
	 * Preview surface added at index 0 of holderView with this camera as renderer; it is null
	 * after onDestroy, which is why most callers test it first.
	 */
	private SelesSmartView selesView;
	
	/** 滤镜配置 */
	protected FilterWrap mFilterWrap;
	/**
	 * Last state given to updateState, assigned on the caller's thread before the delegate is
	 * notified.
	 */
	private TuSdkStillCameraAdapter.CameraState state = TuSdkStillCameraAdapter.CameraState.StateUnknow;
	/**
	 * Written by orientationDelegate and applied to the filter textures by updateFilterRotation.
	 */
	private InterfaceOrientation deviceOrient = InterfaceOrientation.Portrait;
	/**
	 * True from the moment switchFilter schedules a swap until its main-thread follow-up finishes,
	 * so overlapping switches are dropped; stopCameraCapture also clears it.
	 */
	boolean filterChanging;
	
	/** 设备方向旋转角度监听 */
    private TuSdkOrientationEventListener orientationListener;
    /**
     * Read only when a focus view is attached in setFocusTouchView, so changing it later does not
     * reach a view already attached.
     */
    private boolean enableFaceAutoBeauty;
    /**
     * Set as soon as startRecording is called, before the encoder has actually started on the draw
     * thread.
     */
    private boolean recording;
    /**
     * Recording state captured by stopCameraCapture so onPreviewStarted can restart recording
     * after the camera comes back.
     */
    private boolean recordingPending;
    private TuSDKStreamingConfiguration streamingConfiguration;

	/**
	 * 设置视频录制参数，需要在startRecording之前设置
	 * @param streamingConfiguration 流配置
	 */
	public void setStreamingConfiguration(
			TuSDKStreamingConfiguration streamingConfiguration) {
		this.streamingConfiguration = streamingConfiguration;
	}

	/**
	 * 获取视频录制参数
	 * @return streamingConfiguration 流配置
	 */
	public TuSDKStreamingConfiguration getStreamingConfiguration() {
		// Lazy default when none was set: 320x480 video, 30 fps and a bitrate of 800*1024 =
		// 819200. The frame rate also drives setRendererFPS in onInitConfig.
		if (streamingConfiguration == null) {
			streamingConfiguration = new TuSDKStreamingConfiguration();
			streamingConfiguration.videoSize = new TuSdkSize(320,480);
			streamingConfiguration.frameRate = 30;
			streamingConfiguration.videoBitrate = 800 * 1024;
		}
		return streamingConfiguration;
	}

	/**
	 * Empty here, so the constructor's call with the holder's longer side only takes effect in a
	 * subclass that overrides it.
	 */
	@Override
    public void setPreviewMaxSize(int maxSize){
	    
	}
	
    /** @return the 是否启用统一的相机配置 */
    public boolean isUnifiedParameters()
    {
        return unifiedParameters;
    }

    /**
     * 是否启用统一的相机配置
     * 
     * @param unifiedParameters the unifiedParameters to set
     */
    @Override
    public void setUnifiedParameters(boolean unifiedParameters)
    {
        this.unifiedParameters = unifiedParameters;
    }

    /**
     * 是否屏蔽前置摄像头的镜像
     * 
     * @return the disableMirrorFrontFacing
     */
    public boolean isDisableMirrorFrontFacing()
    {
        return disableMirrorFrontFacing;
    }

    /**
     * 是否屏蔽前置摄像头的镜像
     * 
     * @param disableMirrorFrontFacing the disableMirrorFrontFacing to set
     */
    @Override
    public void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing)
    {
        this.disableMirrorFrontFacing = disableMirrorFrontFacing;
        // updateOutputFilterSettings is an empty hook in this class, so only subclasses react
        // here; capturePhotoOrientation reads the flag on each call.
        updateOutputFilterSettings();
    }
    
    /**
     * 预览图像特效缩放大小
     * 
     * @return previewEffectScaleSize
     */
    public float getPreviewEffectScale()
    {
        return previewEffectScale;
    }

    /**
     * 预览图像特效缩放大小
     * 
     * 取值范围 (0 > ? <= 1)，小于等于0时使用0.75
     *
     * @param previewEffectScale the previewEffectScaleSize to set
     */
    @Override
    public void setPreviewEffectScale(float previewEffectScale)
    {
        // The raw value is stored first and then clamped: -0.2 becomes 0.75, 1.5 becomes 1, and
        // 0.5 is kept.
        this.previewEffectScale = previewEffectScale;
        
        if(previewEffectScale <= 0)
        {
            this.previewEffectScale = 0.75f;
            return;
        }
        
        if(this.previewEffectScale > 1)
        {
            this.previewEffectScale = 1;
        }
    }
    
    /** 是否禁用连续对焦 (默认: false) */
    private boolean disableContinueFocus;
    /** 滤镜配置栏中的选择视图背景颜色 (默认: ff000000) */
    private int regionViewColor = Color.BLACK;
    /** 滤镜配置栏中的选择视图宽高比例 (默认: 0) */
    private float regionRatio = 0;
    /** 是否显示聚焦 选框视图 (默认: false) */
    private boolean displayGuideLine = false;
    /** 手动聚焦 图层 */
    private TuSdkVideoCameraFocusViewInterface focusTouchView;
    /** 区域控制器 */
    private RegionHandler regionHandler;
    /** 视频相机代理 */
    private TuSdkVideoCameraDelegate delegate;
    /** 视频相机代理 */
    public static interface TuSdkVideoCameraDelegate extends VideoFilterDelegate
    {
        /**
         * 视频相机状态改变
         * 
         * @param camera 视频相机
         * @param state 相机状态
         */
        void onVideoCameraStateChanged(SelesVideoCameraInterface camera, TuSdkStillCameraAdapter.CameraState state);
    }
    
    /** 是否禁用连续对焦 */
    public boolean isDisableContinueFoucs()
    {
        return disableContinueFocus;
    }

    /**
     * 设置是否禁用连续对焦 (默认: false)
     * 
     * @param disableContinueFocus true，可以禁用连续对焦
     */
    public void setDisableContinueFoucs(boolean disableContinueFocus)
    {
        this.disableContinueFocus = disableContinueFocus;
        // Only reaches a focus view that is already attached; setFocusTouchView copies the current
        // flag when a view is attached later.
        if(getFocusTouchView() != null) getFocusTouchView().setDisableContinueFoucs(disableContinueFocus);
    }
    
    /** @return 滤镜配置栏中的选择视图背景颜色 */
    public int getRegionViewColor()
    {
        return regionViewColor;
    }

    /**
     * 设置滤镜配置栏中的选择视图背景颜色 (默认: ff000000)
     * <p>
     * 您可以将背景颜色设置为透明，需要连同透明度一起指定色值。
     * 如：#55000000
     * </p>
     * 
     * @param regionViewColor 颜色值
     */
    public void setRegionViewColor(int regionViewColor)
    {
        this.regionViewColor = regionViewColor;
        if (selesView != null)
        {
            // setFocusTouchView applies this colour again each time a focus view is attached.
            selesView.setBackgroundColor(this.regionViewColor);
        }
    }
    
    /** 滤镜配置栏中的选择视图宽高比例 (默认: 0，表示宽高比例与当前控制器宽高比例相同值) */
    public float getRegionRatio()
    {
        // A negative ratio is written back as 0 when read; for example -1 becomes 0, which means
        // the controller's own ratio.
        if(regionRatio < 0) regionRatio = 0;
        return regionRatio;
    }

    /**
     * 设置滤镜配置栏中的选择视图宽高比例 (默认: 0,表示宽高比例与当前控制器宽高比例相同值)
     * 
     * @param regionRatio 比例值
     */
    public void setRegionRatio(float regionRatio)
    {
        this.regionRatio = regionRatio;
        // Only hands the ratio to an existing handler and does not recompute the display rect;
        // changeRegionRatio does both.
        if(regionHandler != null) regionHandler.setRatio(this.regionRatio);
    }
    
    /** 是否显示聚焦 选框视图 (默认: false) */
    public boolean isDisplayGuideLine()
    {
        return displayGuideLine;
    }

    /**
     * 设置是否显示聚焦 选框视图 (默认: false)
     * 
     * @param displayGuideLine 是否显示聚焦 选框视图
     */
    public void setDisplayGuideLine(boolean displayGuideLine)
    {
        this.displayGuideLine = displayGuideLine;
        // setFocusTouchView turns the guide line off on attach whatever this flag holds, so call
        // this after attaching to show it.
        if(getFocusTouchView() != null) getFocusTouchView().setGuideLineViewState(displayGuideLine);
    }
    
    /**
     * 设置滤镜宽高比
     * 
     * <li>0 将使用控制器宽高比 (默认: 0)</li>
     * 
     * @param ratio 宽高比
     */
    public void changeRegionRatio(final float ratio)
    {
        this.regionRatio = ratio;
        // prepareRegionHandler creates the default handler if needed and refreshes its wrap size
        // from holderView. The listener then applies the resulting percentage rect to the
        // preview's display area and to the focus layer, and it needs selesView to still exist.
        prepareRegionHandler().changeWithRatio(this.regionRatio, new RegionHandler.RegionChangerListener()
        {
            @Override
            public void onRegionChanged(RectF regionPercent)
            {
                selesView.setDisplayRect(regionPercent);
                if(getFocusTouchView() != null)
                    getFocusTouchView().setRegionPercent(regionPercent);
            }
        });
    }
    
    /** @return the lastFocusTime */
    @Override
    public long getLastFocusTime()
    {
        return lastFocusTime;
    }
    
    /**
     * 是否允许人脸识别
     * 
     * @return the enableFaceAutoBeauty
     */
    public boolean isEnableFaceAutoBeauty()
    {
        return enableFaceAutoBeauty;
    }

    /**
     * 设置是否允许人脸识别 (默认不允许)
     * 
     * @param enableFaceAutoBeauty the enableFaceAutoBeauty to set
     */
    public void setEnableFaceAutoBeauty(boolean enableFaceAutoBeauty)
    {
        this.enableFaceAutoBeauty = enableFaceAutoBeauty;
    }

    /**
     * 获取摄像头当前闪光灯模式
     * 
     * 摄像头不可用时返回 CameraFlash.Off
     * @return 闪光灯模式
     */
    public CameraFlash getFlashMode()
    {
        // With no camera the answer is Off; with a camera the live parameters win, and the cached
        // mode is used only when getParameters returns null.
        if (inputCamera() == null) return CameraFlash.Off;
        Parameters params = inputCamera().getParameters();
        if (null != params)
        {
            return CameraHelper.getFlashMode(params);
        }
        if (flashMode == null) flashMode = CameraFlash.Off;
        return flashMode;
    }

    /**
     * 设置摄像头闪光灯模式
     * 
     * @param type 闪光灯模式
     */
    @Override
    public void setFlashMode(CameraFlash type)
    {
        // The mode is cached before the support checks, so an unsupported or closed camera still
        // gets it later through onInitConfig.
        if (type == null) return;
        this.flashMode = type;
        // CameraHelper.canSupportFlash(Context) is a device-wide check; canSupportFlash() also
        // checks the current camera's parameters.
        if (!CameraHelper.canSupportFlash(getContext()) || inputCamera() == null) return;
        Parameters params = inputCamera().getParameters();
        if (params == null) return;
        CameraHelper.setFlashMode(params, type);
        inputCamera().setParameters(params);
    }

    /**
     * 当前摄像头是否支持闪光灯设置
     * 
     * @return true，如果摄像头支持闪光灯设置
     */
    @Override
    public boolean canSupportFlash()
    {
        if(inputCamera() == null || !CameraHelper.canSupportFlash(getContext()))
        {
            return false;
        }
        return CameraHelper.supportFlash(inputCamera().getParameters());
    }

    /**
     * 对焦和测光
     * 
     * @param point 测光点
     */
    @Override
    public void autoMetering(PointF point)
    {

    }
    
    /**
     * 设置自动对焦模式和对焦点
     * 
     * @param focus 自动对焦
     * @param point 对焦点
     */
    public void setFocusMode(CameraAutoFocus focus, PointF point)
    {
        if (focus == null) return;
        // The mode is cached even without a camera; a null point means the centre, and the current
        // output rotation is passed along with the point.
        this.focusMode = focus;
        if (inputCamera() == null) return;
        Parameters params = inputCamera().getParameters();
        if (params == null) return;
        CameraHelper.setFocusMode(params, focusMode, getCenterIfNull(point), mOutputRotation);
        inputCamera().setParameters(params);
    }
    
    
    /**
     * 设置自动对焦点
     * 
     * @param point 对焦点
     */
    public void setFocusPoint(PointF point)
    {
        // Unlike setFocusMode, this leaves the cached focusMode untouched and only moves the focus
        // point.
        if (inputCamera() == null) return;
        Parameters params = inputCamera().getParameters();
        if (params == null) return;
        CameraHelper.setFocusPoint(params, getCenterIfNull(point), mOutputRotation);
        inputCamera().setParameters(params);
    }

    /** @return 自动对焦配置 */
    public CameraAutoFocus getFocusMode()
    {
        // Reports the camera's live mode mapped through focusModeType, and the cached mode when no
        // camera or parameters are available.
        if(inputCamera() == null) return focusMode;
        Parameters params = inputCamera().getParameters();
        if(params != null) return CameraHelper.focusModeType(params.getFocusMode());
        return focusMode;
    }

    /**
     * 当前摄像头是否支持自动对焦设置
     * 
     * @return true，如果摄像头支持自动对焦设置
     */
    @Override
    public boolean canSupportAutoFocus()
    {
        if(inputCamera() == null)
        {
            return false;
        }
        return CameraHelper.canSupportAutofocus(getContext(), inputCamera().getParameters());
    }
    
    /** 取消对焦设置 */
    @Override
    public void cancelAutoFocus()
    {
        // Uses the device-wide autofocus check, not the per-camera one used by
        // canSupportAutoFocus.
        if (inputCamera() == null || !CameraHelper.canSupportAutofocus(getContext())) return;
        inputCamera().cancelAutoFocus();
    }
    
    /**
     * 自动对焦
     * 
     * @param focusMode 对焦模式
     * @param point 对焦点
     * @param autoFocusCallback 对焦回调
     */
    @Override
    public void autoFocus(CameraAutoFocus focusMode, PointF point, final TuSdkAutoFocusCallback autoFocusCallback)
    {
        // If no camera is open, the mode is still cached and the callback below receives false.
        setFocusMode(focusMode, point);
        autoFocus(autoFocusCallback);
    }
    
    /**
     * 自动对焦
     * 
     * @param autoFocusCallback 对焦回调
     */
    @Override
    public void autoFocus(final TuSdkAutoFocusCallback autoFocusCallback)
    {
        if (inputCamera() == null || !canSupportAutoFocus())
        {
            // The callback still gets false, so callers waiting on it go on.
            if (autoFocusCallback != null) autoFocusCallback.onAutoFocus(false, this);
            return;
        }
        // Stamped only after the support checks pass, so getLastFocusTime does not move for
        // requests that were refused.
        lastFocusTime = Calendar.getInstance().getTimeInMillis();
        AutoFocusCallback focusCallback = null;
        // Only when a callback is given does the camera get one, and that one cancels autofocus as
        // soon as a result arrives and passes the result on. Otherwise null is passed.
        if (autoFocusCallback != null)
        {
            focusCallback = new AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                    // Autofocus is cancelled before the caller hears the result, so the callback
                    // sees a camera that is no longer focusing.
                    cancelAutoFocus();
                    autoFocusCallback.onAutoFocus(success, TuSdkVideoCamera.this);
                }
            };
        }
        // Exceptions from the camera are logged rather than propagated, and reported to the
        // callback as a failed focus.
        try
        {
            inputCamera().autoFocus(focusCallback);
        }
        catch (Exception e)
        {
            TLog.e("autoFocus", e);
            if (autoFocusCallback != null) autoFocusCallback.onAutoFocus(false, this);
        }
    }

    /**
     * 自动对焦监听
     * 
     * @param cb 对焦移动回调
     */
    public void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb)
    {
        // Only the device-wide autofocus check guards this; a null cb is passed through to the
        // camera as given.
        if(inputCamera() != null && CameraHelper.canSupportAutofocus(getContext()))
        {
            inputCamera().setAutoFocusMoveCallback(cb);
        }
    }

    protected PointF getCenterIfNull(PointF point)
    {
        // Null stands for the centre point (0.5, 0.5); a non-null point is returned as the same
        // object.
        if (point == null) point = new PointF(0.5f, 0.5f);
        return point;
    }
    
    /**
     * 获取手动聚焦 图层
     * 
     * @return 手动聚焦 图层
     */
    public TuSdkVideoCameraFocusViewInterface getFocusTouchView()
    {
        return focusTouchView;
    }
    
    /**
     * 设置手动聚焦 图层
     *
     * @param focusView 手动聚焦 图层
     */
    public void setFocusTouchView(TuSdkVideoCameraFocusViewInterface focusView)
    {
        // Nothing happens before selesView exists or with a null view; an older focus view is
        // removed and told it will be destroyed first.
        if (focusView == null || selesView == null) return;
        if (focusTouchView != null)
        {
            selesView.removeView((View) focusTouchView);
            focusTouchView.viewWillDestory();
        }
        // The region ratio, background colour and display rect are reapplied on every attach, so
        // they match the stored settings.
        prepareRegionHandler().setRatio(getRegionRatio());
        selesView.setBackgroundColor(getRegionViewColor());
        selesView.setDisplayRect(prepareRegionHandler().getRectPercent());
        this.focusTouchView = focusView;
        // The new view receives the camera and the current continuous-focus, region and
        // face-detection settings, and then fills selesView.
        focusTouchView.setCamera(this);
        // 禁用聚焦音效
        focusTouchView.setDisableFocusBeep(true);
        focusTouchView.setDisableContinueFoucs(isDisableContinueFoucs());
        focusTouchView.setGuideLineViewState(false);
        focusTouchView.setRegionPercent(prepareRegionHandler().getRectPercent());
        focusTouchView.setEnableFaceFeatureDetection(isEnableFaceAutoBeauty());
        selesView.addView((View)focusTouchView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * 设置手动聚焦 图层
     *
     * @param viewId 手动聚焦 图层xml 文件ID
     */
    public void setFocusTouchView(int viewId)
    {
        // 0 is treated as "no layout"; other ids are built through TuSdkViewHelper with selesView
        // passed in.
        if (viewId == 0) return;
        View focusView = TuSdkViewHelper.buildView(getContext(), viewId, selesView);
        if (focusView != null && focusView instanceof TuSdkVideoCameraExtendViewInterface)
        {
            setFocusTouchView((TuSdkVideoCameraFocusViewInterface)focusView);
        }
        else
        {
            // Anything that fails the type check is only logged, and the current focus view stays
            // in place.
            TLog.w("The setFocusTouchView must extend TuFocusTouchView: %s", focusView);
        }
    }
    
	/**
	 * 视频相机
	 * 
	 * @param ctx
	 *            ctx
	 * @param cameraFacing
	 *            摄像头朝向
	 * @param holderView
	 *            预览显示摄像头的view的布局必须设置width和height
	 * @param onTop
	 *            在视频画面之上 (默认：false, 作用：摄像头是否显示在视频的最顶层
	 *            覆盖具有SurfaceView或具有EGL窗口表面的视图最上面的窗口surface)
	 * @param mediaOverlay
	 *            视频画面之上 (默认：false ，作用：摄像头区域是否允许出现视频画面 设置为true表示摄像头区域的窗口
	 *            必须作为一个或多个具有SurfaceView和在条目下面的"媒体" 窗口)
	 */
	public TuSdkVideoCamera(Context ctx, CameraFacing cameraFacing,
			RelativeLayout holderView, Boolean onTop, Boolean mediaOverlay) {
		// onTop and mediaOverlay are unboxed into boolean fields, so passing null for either
		// throws a NullPointerException.
		super(ctx, cameraFacing);
		this.holderView = holderView;
		this.zOrderOnTop = onTop;
		this.zOrderMediaOverlay = mediaOverlay;
		// Uses the holder's measured size when it is known; an unmeasured holder skips
		// setPreviewMaxSize.
		TuSdkSize frameSize = ViewSize.create(holderView);
		if (frameSize != null && frameSize.isSize()) this.setPreviewMaxSize(frameSize.maxSide());
		this.state = TuSdkStillCameraAdapter.CameraState.StateUnknow;
        // The listener is created here but enabled only in onCameraStarted and disabled in
        // stopCameraCapture; orientationDelegate is already set because field initializers run
        // before this body.
        this.orientationListener = new TuSdkOrientationEventListener(getContext());
        this.orientationListener.setDelegate(this.orientationDelegate, null);
		selesView = buildSelesView();
		// On-top placement takes precedence: the media-overlay flag is only applied when onTop is
		// false.
		if (zOrderOnTop) {
			selesView.setZOrderOnTop(true);
		} else {
			selesView.setZOrderMediaOverlay(zOrderMediaOverlay);
		}
		// Starts with the full frame (0,0)-(1,1) as display area until a region handler sets a
		// narrower one.
		selesView.setDisplayRect(new RectF(0.0F, 0.0F, 1f, 1f));
		// The filter wrap returned for a null code becomes the initial filter, wired to the
		// encoder, view and camera by applyFilterWrap.
		mFilterWrap = FilterLocalPackage.shared().getFilterWrap(null);
		applyFilterWrap(mFilterWrap);
		
		/* 初始化配置 */
		setOutputImageOrientation(InterfaceOrientation.Portrait);
		setHorizontallyMirrorFrontFacingCamera(true);
	}

	/**
	 * 视频相机
	 * 
	 * @param ctx
	 *            ctx
	 * @param cameraFacing
	 *            摄像头朝向
	 * @param holderView
	 *            预览显示摄像头的view的布局必须设置width和height
	 */
	public TuSdkVideoCamera(Context ctx, CameraFacing cameraFacing,
			RelativeLayout holderView) {
		// Defaults to neither on-top nor media-overlay placement.
		this(ctx, cameraFacing, holderView, false, false);
	}

	/**
	 * Returns _isOuputEncodedStream, which starts as true and is not changed anywhere in this
	 * class.
	 */
	public boolean isOuputEncodedStream() {
		return _isOuputEncodedStream;
	}

	/**
	 * 获取视频相机代理
	 * 
	 * @return 视频相机代理
	 */
	public TuSdkVideoCameraDelegate getDelegate() {
		return delegate;
	}

	/**
	 * 设置视频相机代理
	 * 
	 * @param delegate
	 *            视频相机代理
	 */
	public void setDelegate(TuSdkVideoCameraDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public TuSdkStillCameraAdapter.CameraState getState() {
		return state;
	}

	/**
	 * 更新摄像头状态
	 * 
	 * @param state
	 *            摄像头状态
	 */
	private void updateState(final TuSdkStillCameraAdapter.CameraState state) {
		// The field changes at once on any thread, but the delegate is called only on the main
		// thread; off it, the call is reposted and this call returns.
		this.state = state;
		if (!ThreadHelper.isMainThread()) {
			ThreadHelper.post(new Runnable() {
				@Override
				public void run() {
					// A state changed again meanwhile (e.g. a stop on the main thread) is not
					// overwritten by this older one.
					if (TuSdkVideoCamera.this.state == state) updateState(state);
				}
			});
			return;
		}

		if (getDelegate() != null) {
			getDelegate().onVideoCameraStateChanged(this, this.state);
		}
	}

    /** @return 区域控制器 */
    private RegionHandler prepareRegionHandler()
    {
        // The handler is created lazily, and its wrap size is refreshed from holderView on every
        // call so later layout changes are picked up.
        if (regionHandler == null) 
        {
            regionHandler = new RegionDefaultHandler();
        }
        regionHandler.setWrapSize(ViewSize.create(holderView));
        return regionHandler;
    }
    
    /**
     * 设置区域控制器
     * 
     * @param regionHandler 区域控制器
     */
    public void setRegionHandler(RegionHandler regionHandler)
    {
        // A replacement handler gets its wrap size at the next prepareRegionHandler call, not
        // here.
        this.regionHandler = regionHandler;
    }

	/**
	 * 初始化并绑定的 SelesView
	 * 
	 * @returns SelesView
	 */
	protected SelesSmartView buildSelesView() {
		// Without a holder nothing is created, and the current selesView, possibly null, is
		// returned.
		if (holderView == null) {
			TLog.e("Can not find holderView");
			return selesView;
		}

		// The view is created only once; index 0 places it beneath later children such as the
		// focus layer's siblings in the holder.
		if (selesView == null) {
			selesView = new SelesSmartView(getContext());
			selesView.setRenderer(TuSdkVideoCamera.this);
			LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			holderView.addView(selesView, 0, lParams);
		}
		return selesView;
	}
	
	/** 初始化设置 */
	public void initOutputSettings(){}

	@Override
	protected void onMainThreadStart() {
		super.onMainThreadStart();
		// Asks for one frame so the view draws as soon as the main-thread start runs.
		if (selesView != null) selesView.requestRender();
	}
	
	@Override
	protected void onCameraStarted() {
		super.onCameraStarted();
		// Order on start: the filter settings hook runs, orientation tracking starts, Started is
		// reported, and then capture resumes, which reports Started again.
		updateOutputFilterSettings();
        orientationListener.enable();
		updateState(TuSdkStillCameraAdapter.CameraState.StateStarted);
		if (selesView != null) resumeCameraCapture();
	}

	@Override
	public void onCameraFaceDetection(List<TuSdkFace> faces, TuSdkSize imageSize)
	{
		super.onCameraFaceDetection(faces, imageSize);
		// Detection results go to the focus layer after the base class has handled them.
		if(getFocusTouchView() != null) getFocusTouchView().setCameraFaceDetection(faces, imageSize);
	}

	@Override
	public void updateFaceFeatures(final PointF[] marks)
	{
		if(mFilterWrap == null) return;
		// Only filters that implement FilterFacePositionInterface receive the face marks; others
		// ignore them.
		if(mFilterWrap.getFilter() instanceof FilterFacePositionInterface)
		{
		    FilterFacePositionInterface facePositionInterface = (FilterFacePositionInterface) mFilterWrap.getFilter();
		    facePositionInterface.setFacePositions(marks);
		}
	}
	
    @Override
    protected void onInitConfig(Camera camera)
    {
        // A null camera or null parameters skips all configuration, and nothing is committed until
        // setParameters at the end.
        if (camera == null) return;
        super.onInitConfig(camera);
        Parameters parameters = camera.getParameters();
        if (parameters == null) return;
        // 是否使用统一的相机配置
        if (isUnifiedParameters()) CameraHelper.unifiedParameters(parameters);
        
        // 配置预览尺寸
        CameraHelper.setVideoPreviewSize(parameters, ContextUtils.getScreenSize(getContext()));
        
        // The picture size comes from the screen size after limitSize, while the preview size uses
        // the raw screen size.
        TuSdkSize outSize = ContextUtils.getScreenSize(getContext()).limitSize();

        CameraHelper.setPictureSize(getContext(), parameters, outSize);
        
        // 配置视频模式聚焦模式
        CameraHelper.setFocusMode(parameters, CameraHelper.videoFocusModes);

        // 获取当前的聚焦模式
        focusMode = CameraHelper.focusModeType(parameters.getFocusMode());

        // 设置闪光灯模式
        CameraHelper.setFlashMode(parameters, flashMode != null ? flashMode : getFlashMode());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // On Ice Cream Sandwich and later, the focus area starts at the centre point.
            CameraHelper.setFocusArea(parameters, getCenterIfNull(null), null);
        }
        
        // The configured frame rate wins when positive; otherwise the preview fps range, given in
        // thousandths, is used, for example {15000, 30000} gives max(15, 30) = 30.
        int fpsValue = getStreamingConfiguration().frameRate;
        int[] fpsRange = new int[2];
        parameters.getPreviewFpsRange(fpsRange);
        if (fpsValue > 0) {
        	setRendererFPS(fpsValue);
		}else{
			setRendererFPS(Math.max(fpsRange[0]/1000, fpsRange[1]/1000));
		}
        
        // Marks the camera as recording video before the parameters are committed.
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);
    }

	/** 更新 滤镜设置 */
	protected void updateOutputFilterSettings() {
	}

	/**
	 * True renders every frame; false renders only when asked, which pause and stop use to idle
	 * the view.
	 */
	private void setRenderContinuously(boolean renderContinuously) {
		if (selesView == null) return;
		if (renderContinuously) {
			selesView.setRenderModeContinuously();
		} else {
			selesView.setRenderModeDirty();
		}
	}

	/** 开始图像捕捉 */
	@Override
	public void startCameraCapture() {
		super.startCameraCapture();
	}

	@Override
	protected void onPreviewStarted() {
		super.onPreviewStarted();
		// Restarts recording cut off by a stop while the camera was running, then clears the
		// marker.
		if (recordingPending) {
			startRecording();
			recordingPending = false;
		}
	}
	
	/** 暂停图像捕捉 */
	@Override
	public void pauseCameraCapture() {
		super.pauseCameraCapture();
		// Rendering drops to on-request mode while capture is paused.
		setRenderContinuously(false);
	}

	/** 恢复相机 */
	@Override
	public void resumeCameraCapture() {
		super.resumeCameraCapture();
		// Continuous rendering resumes, and Started is reported even if the state was already
		// Started.
		setRenderContinuously(true);
		updateState(TuSdkStillCameraAdapter.CameraState.StateStarted);
	}

	/** 停止相机 */
	@Override
	public void stopCameraCapture() {

		// The recording flag must be captured before stopRecording clears it; only a camera in the
		// Started state arms the pending restart.
		if (getState() == TuSdkStillCameraAdapter.CameraState.StateStarted) {
			recordingPending = isRecording();
		}
		filterChanging = false;
		setRenderContinuously(false);
		updateState(TuSdkStillCameraAdapter.CameraState.StateUnknow);
        orientationListener.disable();
		// 销毁默认自动聚焦模式
		if (inputCamera() != null) this.focusMode = null;
		stopRecording();
		super.stopCameraCapture();

	}

	/**
	 * 视频摄像头拍摄图片时输出的旋转方向
	 * 
	 * 视频摄像头的拍摄时的输出方向与预览方向无关
	 * 
	 * @return 输出图片拍摄时的旋转值
	 */
	@Override
    public ImageOrientation capturePhotoOrientation() {
		// When mirror blocking is on, isBackFacingCameraPresent is false and front mirroring is
		// enabled, the orientation is recomputed with front mirroring off; otherwise the preview
		// output rotation is returned.
		if (isDisableMirrorFrontFacing() && !isBackFacingCameraPresent() && isHorizontallyMirrorFrontFacingCamera()){
			return computerOutputOrientation(getContext(), inputCameraInfo(),
					isHorizontallyMirrorRearFacingCamera(), false,
					getOutputImageOrientation());
		}
		return mOutputRotation;
	}

	@Override
	public void setRendererFPS(int fps) {
		// Non-positive rates and a missing view are ignored, so the current rate stays.
		if (fps <= 0 || selesView == null) return;
		selesView.setRendererFPS(fps);
	}

	/** 获取渲染器的FPS */
	public int getRendererFPS() {
		if (selesView == null) {
			// 0 signals that no view exists, for example after onDestroy.
			return 0;
		} else {
			return selesView.getRendererFPS();
		}
	}

	/** @return the filterChanging */
	public final boolean isFilterChanging() {
		return filterChanging;
	}

	/**
	 * 切换滤镜
	 * 
	 * @param code 滤镜代号
	 */
	@Override
	public void switchFilter(final String code) {
		// Switching is ignored for a null code, while another switch is pending, when capture is
		// off, or when the code matches the current filter.
		if (code == null || isFilterChanging() || !isCapturing()) {
			return;
		}

		if (mFilterWrap.equalsCode(code)) return;
		// The flag is set before scheduling so calls made before the draw thread runs are dropped.
		filterChanging = true;
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// On the draw thread the old filter is detached, the new one is wired in, and only
				// then is the old wrap destroyed and replaced.
				FilterWrap curr = FilterLocalPackage.shared().getFilterWrap(
						code);
				removeTarget(mFilterWrap.getFilter());
				applyFilterWrap(curr);
				mFilterWrap.destroy();
				mFilterWrap = curr;

				// The delegate hears about the new filter on the main thread, the device rotation
				// is applied to it, and only then may another switch start.
				ThreadHelper.post(new Runnable() {
					@Override
					public void run() {
						if (getDelegate() != null && mFilterWrap != null) {
							getDelegate().onFilterChanged(mFilterWrap.getFilter());
						}
						updateFilterRotation();
						filterChanging = false;
					}
				});
			}
		});
	}

	protected void applyFilterWrap(FilterWrap fwrap) {
		// The encoder, when present, becomes a target of the filter so recorded frames are
		// filtered; the filter is then added to the camera at index 0.
		if (getVideoEncoder() != null) fwrap.getFilter().addTarget(getVideoEncoder());
		fwrap.bindWithCameraView(selesView);
		addTarget(fwrap.getFilter(), 0);
		fwrap.processImage();
	}

	final void updateFilterRotation() {
		// Does nothing before the first filter wrap exists or between switches that leave it null.
		if (mFilterWrap == null) {
			return;
		}
		mFilterWrap.rotationTextures(deviceOrient);
	}

	public InterfaceOrientation getDeviceOrient() {
		return deviceOrient;
	}
	
	@Override
	public int getDeviceAngle()
	{
		// Angle reported by the orientation listener, which only tracks while the camera is
		// started.
		return orientationListener.getDeviceAngle();
	}
	
	/** @return 输出的图像尺寸(考虑图像的实际角度) */
	public TuSdkSize getOutputImageSize()
	{
	    ImageOrientation orientation = computerOutputOrientation();
	    
	    // Width and height swap for transposed orientations; for example a 1280x720 input becomes
	    // 720x1280 output.
	    TuSdkSize size = new TuSdkSize(mInputTextureSize.width, mInputTextureSize.height);
	    if(orientation.isTransposed())
	    {
	        size.width = mInputTextureSize.height;
	        size.height = mInputTextureSize.width;
	    }
	    
	    return size;
	}

	/** 捕获一张图片 */
	@Override
	public void captureImage() {
        // Only writes a debug log; no image is produced.
        TLog.d("TODO - captureImage");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
		super.onSurfaceCreated(gl, config);
	}

	protected SelesSurfaceEncoderInterface getVideoEncoder() {
		// Returns the same encoder that applyFilterWrap attaches to each new filter.
		return mSurfaceEncoder;
	}

	/** 开启视频录制 */
	public void startRecording(){
		// A second start while recording is ignored; the flag is set now, even when no encoder
		// exists to record.
		if (recording) return;
		recording = true;

		// The encoder starts on the draw thread so EGL14.eglGetCurrentContext returns the render
		// thread's GL context, which the encoder receives with the configuration and surface
		// texture.
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				if (mSurfaceEncoder != null) mSurfaceEncoder.startRecording(EGL14.eglGetCurrentContext(),getStreamingConfiguration(),getSurfaceTexture());
			}
		});
	}

	/** 结束视频录制 */
	public void stopRecording() {
		// The encoder is stopped on the calling thread, not through runOnDraw as in
		// startRecording.
		if (!recording) return;
		recording = false;
		if (mSurfaceEncoder != null) mSurfaceEncoder.stopRecording();
	}

	/** 是否正在录制视频 */
	public boolean isRecording() {
		return recording;
	}

	/** 销毁相机 */
	@Override
	protected void onDestroy()
	{
		// After base teardown, recording stops and the encoder reference is dropped. If a view
		// exists, it loses its renderer, and every child of holderView is removed.
		super.onDestroy();
		stopRecording();
		if (mSurfaceEncoder != null) {
			mSurfaceEncoder = null;
		}
		
		if (holderView == null || selesView == null) return;
		selesView.setRenderer(null);
		holderView.removeAllViews();
		selesView = null;
	}
	
    /**
     * Each device orientation change is stored and immediately applied to the current filter's
     * texture rotation.
     */
    private TuSdkOrientationEventListener.TuSdkOrientationDelegate orientationDelegate = new TuSdkOrientationEventListener.TuSdkOrientationDelegate()
    {
        @Override
        public void onOrientationChanged(InterfaceOrientation orientation)
        {
            deviceOrient = orientation;
            updateFilterRotation();
        }
    };
    
    /** 录制的编码对象 */
    protected SelesSurfaceEncoderInterface mSurfaceEncoder;
    /** 是否输出编码后的视频流 */
    protected boolean _isOuputEncodedStream = true;
	
}
