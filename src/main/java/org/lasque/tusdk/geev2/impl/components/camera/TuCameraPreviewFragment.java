/*
 * Shows the photo just taken, with retake and edit buttons; the photo is loaded off the UI thread
 * once the view exists. Retake goes straight to the preview delegate. Edit starts processingImage,
 * and notifyProcessing fills in the capture's temp file and album record before the result reaches
 * the delegate.
 */
package org.lasque.tusdk.geev2.impl.components.camera;
// Shows a captured photo with two choices: take it again, or go on to edit with it.

import android.view.View;
import android.view.ViewGroup;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.modules.components.camera.TuCameraPreviewFragmentBase;

/**
 * 拍摄预览控制器
 */
public class TuCameraPreviewFragment extends TuCameraPreviewFragmentBase
{
	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_camera_preview_fragment";
	}

	/** 预览委托 */
	private TuCameraPreviewFragmentDelegate previewDelegate;

	/** 预览委托 */
	public void setPreviewDelegate(TuCameraPreviewFragmentDelegate previewDelegate)
	{
		this.previewDelegate = previewDelegate;
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		// The base setup runs first; the two buttons are then found by their id names in the
		// layout named above.
		super.loadView(view);
		getViewById("lsq_retakeButton").setOnClickListener(clickListener);
		getViewById("lsq_editButton").setOnClickListener(clickListener);
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		super.viewDidLoad(view);
		loadImageWithThread();
	}

	/** 编辑: 处理 (按设置保存) 后交给委托, 带上拍摄时的文件和相册记录 */
	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		// Fields already filled by processing are kept; only missing ones fall back to the
		// capture's temp file and album record.
		if (result.imageFile == null) result.imageFile = getTempFilePath();
		if (result.imageSqlInfo == null) result.imageSqlInfo = getImageSqlInfo();
		if (previewDelegate != null) previewDelegate.onCameraPreviewEdit(this, result);
	}

	private final View.OnClickListener clickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			if (equalViewIds(v, getViewById("lsq_retakeButton")))
			{
				// Without a delegate, retake does nothing.
				if (previewDelegate != null) previewDelegate.onCameraPreviewReTakedPicture(TuCameraPreviewFragment.this);
			}
			else if (equalViewIds(v, getViewById("lsq_editButton")))
			{
				processingImage();
			}
		}
	};

	/** 拍摄预览委托 */
	public interface TuCameraPreviewFragmentDelegate
	{
		/** 重拍 */
		void onCameraPreviewReTakedPicture(TuCameraPreviewFragment fragment);

		/** 使用照片编辑 */
		void onCameraPreviewEdit(TuCameraPreviewFragment fragment, TuSdkResult result);
	}
}
