/*
 * Collects the camera screen's switches as plain booleans, all false unless set. Each call to
 * fragment() copies every one into a new TuCameraFragment. There are only setters, so fragment()
 * is the only reader, and changing the option afterwards does not affect fragments already built.
 */
package org.lasque.tusdk.geev2.impl.components.camera;
// Settings of the geev2 camera screen, applied to each camera fragment the option makes.

/**
 * 相机组件选项
 */
public class TuCameraOption
{
	/** 显示相册入口 */
	private boolean displayAlbumPoster;
	/** 开启滤镜 */
	private boolean enableFilters;
	/** 默认显示滤镜列表 */
	private boolean showFilterDefault;
	/** 开启滤镜配置选项 */
	private boolean enableFilterConfig;
	/** 记录最后一次滤镜 */
	private boolean saveLastFilter;
	/** 选中分组时自动选择分组默认滤镜 */
	private boolean autoSelectGroupDefaultFilter;
	/** 开启滤镜历史记录 */
	private boolean enableFiltersHistory;
	/** 开启在线滤镜 */
	private boolean enableOnlineFilter;
	/** 滤镜栏显示滤镜信息 */
	private boolean displayFiltersSubtitles;
	/** 保存到临时文件 */
	private boolean saveToTemp;
	/** 音量键拍摄 */
	private boolean enableCaptureWithVolumeKeys;
	/** 长按拍摄 */
	private boolean enableLongTouchCapture;
	/** 拍摄后预览 */
	private boolean enablePreview;

	/** 显示相册入口 */
	public void setDisplayAlbumPoster(boolean displayAlbumPoster)
	{
		this.displayAlbumPoster = displayAlbumPoster;
	}

	/** 开启滤镜 */
	public void setEnableFilters(boolean enableFilters)
	{
		this.enableFilters = enableFilters;
	}

	/** 默认显示滤镜列表 */
	public void setShowFilterDefault(boolean showFilterDefault)
	{
		this.showFilterDefault = showFilterDefault;
	}

	/** 开启滤镜配置选项 */
	public void setEnableFilterConfig(boolean enableFilterConfig)
	{
		this.enableFilterConfig = enableFilterConfig;
	}

	/** 记录最后一次滤镜 */
	public void setSaveLastFilter(boolean saveLastFilter)
	{
		this.saveLastFilter = saveLastFilter;
	}

	/** 选中分组时自动选择分组默认滤镜 */
	public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter)
	{
		this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
	}

	/** 开启滤镜历史记录 */
	public void setEnableFiltersHistory(boolean enableFiltersHistory)
	{
		this.enableFiltersHistory = enableFiltersHistory;
	}

	/** 开启在线滤镜 */
	public void setEnableOnlineFilter(boolean enableOnlineFilter)
	{
		this.enableOnlineFilter = enableOnlineFilter;
	}

	/** 滤镜栏显示滤镜信息 */
	public void setDisplayFiltersSubtitles(boolean displayFiltersSubtitles)
	{
		this.displayFiltersSubtitles = displayFiltersSubtitles;
	}

	/** 保存到临时文件 */
	public void setSaveToTemp(boolean saveToTemp)
	{
		this.saveToTemp = saveToTemp;
	}

	/** 音量键拍摄 */
	public void setEnableCaptureWithVolumeKeys(boolean enableCaptureWithVolumeKeys)
	{
		this.enableCaptureWithVolumeKeys = enableCaptureWithVolumeKeys;
	}

	/** 长按拍摄 */
	public void setEnableLongTouchCapture(boolean enableLongTouchCapture)
	{
		this.enableLongTouchCapture = enableLongTouchCapture;
	}

	/** 拍摄后预览 */
	public void setEnablePreview(boolean enablePreview)
	{
		this.enablePreview = enablePreview;
	}

	/** 创建相机控制器 */
	public TuCameraFragment fragment()
	{
		// Each call makes a new fragment, so two calls give two independent screens with the same
		// settings.
		TuCameraFragment fragment = new TuCameraFragment();
		fragment.setDisplayAlbumPoster(displayAlbumPoster);
		fragment.setEnableFilters(enableFilters);
		fragment.setShowFilterDefault(showFilterDefault);
		fragment.setEnableFilterConfig(enableFilterConfig);
		fragment.setSaveLastFilter(saveLastFilter);
		fragment.setAutoSelectGroupDefaultFilter(autoSelectGroupDefaultFilter);
		fragment.setEnableFiltersHistory(enableFiltersHistory);
		fragment.setEnableOnlineFilter(enableOnlineFilter);
		fragment.setDisplayFiltersSubtitles(displayFiltersSubtitles);
		fragment.setSaveToTemp(saveToTemp);
		fragment.setEnableCaptureWithVolumeKeys(enableCaptureWithVolumeKeys);
		fragment.setEnableLongTouchCapture(enableLongTouchCapture);
		// Every field is passed on here. A flag added to this class must be copied here too, or it
		// never reaches the fragment.
		fragment.setEnablePreview(enablePreview);
		return fragment;
	}
}
