/*
 * Records camera video to a file. isOuputEncodedStream always returns true, so getVideoEncoder
 * lazily creates a SelesSurfaceTextureMovie, which receives the target file through
 * setMovieFilePath and a horizontal flip that follows front-camera mirroring. switchFilter gates
 * non-normal filters on the SdkValid record check and applies no group restriction.
 */
package org.lasque.tusdk.core.utils.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;

import java.io.File;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.video.SelesSurfaceEncoderInterface;
import org.lasque.tusdk.core.seles.video.SelesSurfaceTextureMovie;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.impl.components.camera.TuVideoFocusTouchView;

/**
 * 视频录制组件
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TuSdkRecordVideoCamera extends TuSdkVideoCamera
{
	public TuSdkRecordVideoCamera(Context context, CameraConfigs.CameraFacing initFacing, RelativeLayout cameraLayout)
	{
		super(context, initFacing, cameraLayout);
	}
	
	@Override
	public boolean isOuputEncodedStream()
	{
		// Forcing encoded output means getVideoEncoder always creates the movie encoder.
		return true;
	}
	
	/** 初始化输出设置 */
	@Override
	public void initOutputSettings() 
	{
		super.initOutputSettings();
		
		// 视图初始化设置
		this.setEnableFaceDetection(true);
		// Auto beauty is enabled here, while the live camera turns it off.
		this.setEnableFaceAutoBeauty(true);
		this.setFocusTouchView(new TuVideoFocusTouchView(getContext()));
		
		this.updateOutputFilterSettings();
	}
	
	/** 更新输出滤镜配置 */
	@Override
	protected void updateOutputFilterSettings()
	{
		// 前置摄像头反转画面
		boolean horizontallyFlip = (isDisableMirrorFrontFacing() && isFrontFacingCameraPresent() && isHorizontallyMirrorFrontFacingCamera());
		
		// 设置编码器画面翻转
		if (this.getVideoEncoder() != null) 
		{
			// The flip is true only when all three front-camera conditions hold.
			this.getVideoEncoder().setEnableHorizontallyFlip(horizontallyFlip);
		}
	}

	/** 获取视频编码器接口 */
	@Override
	protected SelesSurfaceEncoderInterface getVideoEncoder()
	{
		// 创建视频编码器
		if (isOuputEncodedStream() && this.mSurfaceEncoder == null)
		{
			this.mSurfaceEncoder = new SelesSurfaceTextureMovie();
		}
		return this.mSurfaceEncoder;
	}
	
	/** 视频文件路径 */
	private File movieFilePath;
	
	/**
	 * 视频文件路径
	 * 
	 * @param movieFilePath the movieFilePath to set
	 */
	public void setMovieFilePath(File movieFilePath)
	{
		this.movieFilePath = movieFilePath;
		// Calling getVideoEncoder creates the encoder if needed, so the path is pushed at once;
		// the cast relies on mSurfaceEncoder being the SelesSurfaceTextureMovie created there.
		if (getVideoEncoder() != null) ((SelesSurfaceTextureMovie)getVideoEncoder()).setMovieFilePath(movieFilePath);
	}
	
	/**
	 * 视频文件路径
	 * 
	 * @return the movieFilePath
	 */
	public File getMovieFilePath()
	{
		return movieFilePath;
	}
	
	/**
	 * 切换特效
	 * 
	 * @param code
	 *            特效编码
	 */
	@Override
	public void switchFilter(String code)
	{
		if (code == null || isFilterChanging())
		{
			return;
		}
		
		// 防止重复加载
		if (mFilterWrap != null && mFilterWrap.equalsCode(code))
		{
			return;
		}
		
		// Unlike the live camera, there is no group-type limit here, only the SdkValid record
		// check for non-normal filters.
		if (!FilterManager.shared().isNormalFilter(code))
		{
			Boolean enabled = SdkValid.shared.videoRecordEnabled();
			if (!enabled)
			{
				TLog.e("The video record feature has been expired, please contact us via http://sdk-vendor.example");
				return;
			}
		}
		
		super.switchFilter(code);
	}
}
