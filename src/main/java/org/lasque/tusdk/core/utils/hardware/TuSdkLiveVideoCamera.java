/*
 * Streams live video in one of two output modes, chosen by isOuputEncodedStream. In encoded mode,
 * frames go to a lazily created SelesSurfaceTextureEncoder. Otherwise a SelesScreenShot is
 * attached as a target of the current filter and renders frames at the streaming video size. Its
 * delegate keeps the latest IntBuffer in renderedBuffer and then calls frameDelegate.onFrameReady,
 * after which the caller pulls the frame with convertFrameData (NV21 or YV12) or getFrameBuffer.
 * applyFilterWrap moves the screenshot onto each new filter so capture follows filter switches,
 * and switchFilter accepts only normal filters or filters of group type 1.
 */
package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.graphics.ImageFormat;
import android.widget.RelativeLayout;

import java.nio.IntBuffer;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.secret.TuSdkNativeLibrary;
import org.lasque.tusdk.core.seles.output.SelesScreenShot;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.seles.video.SelesSurfaceEncoderInterface;
import org.lasque.tusdk.core.seles.video.SelesSurfaceTextureEncoder;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.impl.components.camera.TuVideoFocusTouchView;

/**
 * 直播录制组件
 * 
 */
public class TuSdkLiveVideoCamera extends TuSdkVideoCamera
{
	/** 直播录制视频回调 */
	public interface TuSdkLiveVideoCameraDelegate
	{
		/**
		 * 处理回调帧数据
		 */
		void onFrameReady();
	}
	
	public TuSdkLiveVideoCamera(Context context, CameraConfigs.CameraFacing facing, RelativeLayout cameraLayout)
	{
		super(context, facing, cameraLayout);
	}

	public TuSdkLiveVideoCamera(Context context, CameraConfigs.CameraFacing facing, RelativeLayout cameraLayout,
			Boolean captureLive, Boolean accessFramebuffer)
	{
		super(context, facing, cameraLayout, captureLive, accessFramebuffer);		
	}
	
	/** 截屏 */
	private SelesScreenShot screenShot;
	
	/** 渲染帧Buffer */
	private IntBuffer renderedBuffer;
	
	/** 直播录制代理 */
	private TuSdkLiveVideoCameraDelegate frameDelegate;

	/**
	 * 直播录制代理
	 * 
	 * @return FrameDelegate
	 */
	public TuSdkLiveVideoCameraDelegate getFrameDelegate()
	{
		return frameDelegate;
	}

	/**
	 * 设置直播录制代理
	 * 
	 * @param frameDelegate the frameDelegate to set
	 */
	public void setFrameDelegate(TuSdkLiveVideoCameraDelegate frameDelegate)
	{
		this.frameDelegate = frameDelegate;
	}
	
	/** 初始化输出设置 */
	@Override
	public void initOutputSettings() 
	{
		super.initOutputSettings();
		
		// The screenshot exists only in raw-frame mode, so in encoded mode renderedBuffer is never
		// set and convertFrameData returns false.
		if (!isOuputEncodedStream())
		{
			// 初始化截屏
			this.screenShot = new SelesScreenShot();
			this.screenShot.setDelegate(screenShotDelegate);
			this.screenShot.setOutputSize(this.getStreamingConfiguration().videoSize);
			// When no filter wrap exists yet, the screenshot is attached later by applyFilterWrap.
			if (this.mFilterWrap != null) this.mFilterWrap.getFilter().addTarget(this.screenShot);
		}

		// 视图初始化设置
		this.setEnableFaceDetection(true);
		this.setEnableFaceAutoBeauty(false);
		this.setFocusTouchView(new TuVideoFocusTouchView(getContext()));
		
		// Runs last so that the flip setting reaches the screenshot or encoder created above.
		this.updateOutputFilterSettings();
	}
	
	/** 更新输出滤镜配置 */
	@Override
	protected void updateOutputFilterSettings() 
	{
		// 录制时画面反转
		boolean horizontallyFlip = (isDisableMirrorFrontFacing() && isFrontFacingCameraPresent() && isHorizontallyMirrorFrontFacingCamera());
		
		// 是否直接输出编码流
		if (isOuputEncodedStream())
		{
			// Flip is true only when all three mirroring conditions hold, and it is applied to
			// whichever sink the current mode uses.
			if (this.getVideoEncoder() != null) 
			{
				this.getVideoEncoder().setEnableHorizontallyFlip(horizontallyFlip);
			}
		}
		else if (this.screenShot != null)
		{
			// 前置摄像头反转画面
			this.screenShot.setEnableHorizontallyFlip(horizontallyFlip);
		}
	}

	/** 获取视频编码器接口 */
	@Override
	protected SelesSurfaceEncoderInterface getVideoEncoder()
	{
		// 创建视频编码器
		if (isOuputEncodedStream() && this.mSurfaceEncoder == null)
		{
			// Created on first call and only in encoded mode; in the other mode this returns
			// mSurfaceEncoder as it is, possibly null.
			this.mSurfaceEncoder = new SelesSurfaceTextureEncoder();
		}
		return this.mSurfaceEncoder;
	}
	
	/**
	 * 切换特效
	 * @param code
	 *            特效编码
	 */
	@Override
	public void switchFilter(String code)
	{
		// A switch requested while another is in progress is dropped, not queued.
		if (code == null || isFilterChanging())
		{
			return;
		}
		
		// 防止重复加载
		if (mFilterWrap != null && mFilterWrap.equalsCode(code))
		{
			return;
		}
		
		// Normal filters skip the SdkValid streaming check; any other code is refused when that
		// check returns false.
		if (!FilterManager.shared().isNormalFilter(code))
		{
			Boolean enabled = SdkValid.shared.videoStreamEnabled();
			if (!enabled)
			{
				TLog.e("The video streaming feature has been expired, please contact us via http://sdk-vendor.example");
				return;
			}
		}
		
		// 限制滤镜类型
		int groupType = FilterManager.shared().getGroupTypeByCode(code);
		
		// 直播组滤镜 或 普通滤镜
		boolean isLiveFilter = (groupType == 1 || FilterManager.shared().isNormalFilter(code));
		// For example, a code in group 1 passes, and a normal filter passes whatever its group;
		// any other code is logged and ignored.
		if (!isLiveFilter)
		{
			TLog.d("Only live video filter [%s] could be used here, please visit http://sdk-vendor.example.", code);
			return;
		}
		
		super.switchFilter(code);
	}
		
	/**
	 * 应用响应的特效呈现包装器
	 * 
	 * @param fw 特效呈现包装器
	 */
	@Override
	protected void applyFilterWrap(FilterWrap fw)
	{
		// 显示特效呈现层
		if (!isOuputEncodedStream() && this.screenShot != null)
		{
			// 更新呈现层
			if (this.mFilterWrap != null) this.mFilterWrap.getFilter().removeTarget(this.screenShot);
			// The screenshot is removed from the wrap held in mFilterWrap and added to fw, so it
			// stays a target of a single filter.
			fw.getFilter().addTarget(this.screenShot);
		}
		super.applyFilterWrap(fw);
	}
	
    /** 屏幕快照 */
    private SelesScreenShot.SelesScreenShotDelegate screenShotDelegate = new SelesScreenShot.SelesScreenShotDelegate() 
    {
        @Override
        public boolean onFrameRendered(SelesScreenShot shot)
        {
        	// A null buffer is skipped without touching renderedBuffer, and true is returned on
        	// every path.
        	IntBuffer buffer = shot.renderedBuffer();
            if (buffer == null) return true;
    		// Only the newest frame is kept, so a frame not yet converted is overwritten by the
    		// next one.
    		renderedBuffer = buffer;
    		
    		if (getFrameDelegate() != null) 
    		{
    			getFrameDelegate().onFrameReady();
    		}
            return true;
        }
    };

    /**
     * 图像格式转换
     * 
     * @param bytes 输出数据
     * @param format 输出格式
     * @param returnBuffer 置空缓存 false 保留渲染数据，true 置空缓存
     * @return boolean 是否成功
     */
    public Boolean convertFrameData(byte[] bytes, int format, boolean returnBuffer)
    {
    	if (renderedBuffer == null || bytes == null) return false;
    	
    	// Only NV21 and YV12 have a native converter below.
    	if (format != ImageFormat.NV21 && format != ImageFormat.YV12)
    	{
    		TLog.e("output format is not supported");
    		return false;
    	}
    	
    	// bytes 数据大小
    	TuSdkSize videoSize = this.getStreamingConfiguration().videoSize;
    	// For a 640x480 frame at 12 bits per pixel (NV21 or YV12): 640*480*12/8 = 460800 bytes,
    	// and the caller's array must match that exactly.
    	int bytesSize = videoSize.width * videoSize.height * ImageFormat.getBitsPerPixel(format) / 8;
    	if (bytesSize != bytes.length)
    	{
    		TLog.e("bytes size not equal: %d, %d", bytesSize, bytes.length);
    		return false;
    	}
    	
    	// 像素格式转换
    	if (format == ImageFormat.NV21)
    	{
        	// 转换Yuv像素格式
    		TuSdkNativeLibrary.RGBAtoYUV(bytes, videoSize.width, videoSize.height, renderedBuffer.array());
    	}
    	else
    	{
    		// 转换Yv12像素格式
    		TuSdkNativeLibrary.RGBAtoYV12(bytes, videoSize.width, videoSize.height, renderedBuffer.array());
    	}
    	
		// 清空缓存
		if (returnBuffer)
		{
			// With returnBuffer true, the reference is dropped, so further calls return false
			// until the next rendered frame.
			renderedBuffer = null;
		}
    	
    	return true;
    }

    /**
     * 图像格式转换
     * 
     * @param bytes 输出数据
     * @param returnBuffer 置空缓存 false 保留渲染数据，true 置空缓存
     * @return boolean 是否成功
     */    
    public Boolean convertFrameData(byte[] bytes, boolean returnBuffer)
    {
    	// 默认返回 ImageFormat.NV21 数据
    	return convertFrameData(bytes, ImageFormat.NV21, returnBuffer);
    }
    
    /**
     * 获取 Frame Buffer
     * 
     * @return 帧数据，无渲染数据时为 null
     */
    public int[] getFrameBuffer()
    {
    	// Returns the IntBuffer's backing array itself, so the caller shares it with later
    	// conversions.
    	if (renderedBuffer != null) return renderedBuffer.array();
    	return null;
    }

    /** 重载销毁 */
    @Override
    protected void onDestroy()
    {
    	// Clearing the delegate stops screenshot callbacks from reaching this camera after
    	// teardown.
    	super.onDestroy();
    	
        if (this.screenShot != null)
        {
        	this.screenShot.setDelegate(null);
        	this.screenShot = null;
        }
    }
}
