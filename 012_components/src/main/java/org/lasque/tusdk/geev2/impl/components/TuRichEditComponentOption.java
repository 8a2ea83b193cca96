/*
 * Lazily builds a chain of linked options: a camera option with preset defaults, an album
 * multiple-selection option that refers to that camera option, and a multi-image edit option that
 * refers to the album option. Each getter creates its object on first call, so one call to
 * editMultipleComponentOption() builds the whole chain. Setters replace the stored object, and
 * only setCameraOption pushes the new value further down the chain.
 */
package org.lasque.tusdk.geev2.impl.components;

import org.lasque.tusdk.geev2.impl.components.camera.TuCameraOption;

/**
 * 自定义拍摄、多图处理器选项
 * 
 */
public class TuRichEditComponentOption
{
	private TuCameraOption cameraOptionField;
	public boolean isEnableEditMultiple() {
		return enableEditMultiple;
	}

	/**
	 * 是否允许编辑多张图片
	 * @param enableEditMultiple
	 */
	public void setEnableEditMultiple(boolean enableEditMultiple) {
		this.enableEditMultiple = enableEditMultiple;
	}

	/**
	 * Defaults to true. Only its own getter and setter read or write it.
	 */
	private boolean enableEditMultiple = true;
	private TuAlbumMultipleComponentOption albumMultipleOption;
	private TuEditMultipleComponentOption editMultipleOption;

	/** 拍摄组件配置选项 */
	public TuCameraOption cameraOption()
	{
		// The defaults below apply only to the option built here. A camera option passed to
		// setCameraOption is stored as given.
		if (cameraOptionField == null)
		{
			cameraOptionField = new TuCameraOption();

			// 是否显示相册封面
			cameraOptionField.setDisplayAlbumPoster(true);
			// 是否启用滤镜
			cameraOptionField.setEnableFilters(true);
			// 是否默认显示滤镜视图
			cameraOptionField.setShowFilterDefault(false);
			// 是否启用滤镜配置
			cameraOptionField.setEnableFilterConfig(false);
			// 保存最后一次使用的滤镜
			cameraOptionField.setSaveLastFilter(true);
			// 是否自动选择默认滤镜
			cameraOptionField.setAutoSelectGroupDefaultFilter(true);
			// 是否启用滤镜选择记录功能
			cameraOptionField.setEnableFiltersHistory(true);
			// 是否启用在线滤镜
			cameraOptionField.setEnableOnlineFilter(true);
			// 是否显示滤镜标题
			cameraOptionField.setDisplayFiltersSubtitles(true);
			// 保存拍摄的照片到临时文件
			cameraOptionField.setSaveToTemp(true);
			// 启用音量键盘拍摄
			cameraOptionField.setEnableCaptureWithVolumeKeys(true);
			// 长按照相
			cameraOptionField.setEnableLongTouchCapture(true);
			// 启用预览视图
			cameraOptionField.setEnablePreview(true);
		}

		return cameraOptionField;
	}

	/** 拍摄组件配置选项 */
	public void setCameraOption(TuCameraOption cameraOption)
	{
		this.cameraOptionField = cameraOption;
		// The field is assigned first, so if the album option does not exist yet, it is built
		// around this new camera option rather than a default one.
		this.albumMultipleComponentOption().setCameraOption(cameraOption);
	}

	/**
	 * 相册多选处理器选项
	 */
	public TuAlbumMultipleComponentOption albumMultipleComponentOption()
	{
		if (albumMultipleOption == null)
		{
			albumMultipleOption = new TuAlbumMultipleComponentOption();
			// 打开相机时不关闭相册
			albumMultipleOption.setCloseAlbumWhenOpenCamera(false);
			albumMultipleOption.setCameraOption(cameraOption());
		}

		return albumMultipleOption;
	}

	/**
	 * 相册多选处理器选项
	 */
	public void setAlbuMultipleComponentOption(TuAlbumMultipleComponentOption option)
	{
		// An edit option that already exists keeps pointing at the album option it was built with.
		this.albumMultipleOption = option;
	}

	/** 多图编辑处理器选项 */
	public TuEditMultipleComponentOption editMultipleComponentOption()
	{
		if (editMultipleOption == null)
		{
			editMultipleOption = new TuEditMultipleComponentOption();
			// This pulls in albumMultipleComponentOption(), which in turn calls cameraOption(), so
			// any missing link in the chain is created here.
			editMultipleOption.setAlbuMultipleComponentOption(albumMultipleComponentOption());
		}
		return editMultipleOption;
	}

	/** 多图编辑处理器选项 */
	public void setEditMultipleComponentOption(TuEditMultipleComponentOption option)
	{
		this.editMultipleOption = option;
	}
}
