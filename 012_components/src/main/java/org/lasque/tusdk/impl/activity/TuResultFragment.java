package org.lasque.tusdk.impl.activity;

// Base of the older result screens (camera): saves a result if asked and hands it back off and on the UI thread.

import android.graphics.Bitmap;

import java.io.File;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.listener.TuSdkOrientationEventListener;
import org.lasque.tusdk.core.type.OrientationType;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 结果界面基类: {@link #asyncNotifyProcessing} runs off the UI thread, {@link #notifyProcessing} on it.
 */
public abstract class TuResultFragment extends TuFragment implements TuSdkOrientationEventListener.TuSdkOrientationDelegate
{
	/** 错误监听 */
	private TuSdkComponentErrorListener mErrorListener;
	/** 保存到临时文件 */
	private boolean mSaveToTemp;
	/** 保存到相册 */
	private boolean mSaveToAlbum;
	/** JPEG 质量 */
	private int mOutputCompress = 90;
	/** 方向监听 */
	private TuSdkOrientationEventListener mOrientationListener;

	/** 错误监听 */
	public TuSdkComponentErrorListener getErrorListener()
	{
		return mErrorListener;
	}

	/** 错误监听 */
	public void setErrorListener(TuSdkComponentErrorListener errorListener)
	{
		mErrorListener = errorListener;
	}

	/** 保存到临时文件 */
	public boolean isSaveToTemp()
	{
		return mSaveToTemp;
	}

	/** 保存到临时文件 */
	public void setSaveToTemp(boolean saveToTemp)
	{
		mSaveToTemp = saveToTemp;
	}

	/** 保存到相册 */
	public boolean isSaveToAlbum()
	{
		return mSaveToAlbum;
	}

	/** 保存到相册 */
	public void setSaveToAlbum(boolean saveToAlbum)
	{
		mSaveToAlbum = saveToAlbum;
	}

	/** JPEG 质量 (0-100) */
	public int getOutputCompress()
	{
		return mOutputCompress;
	}

	/** JPEG 质量 (0-100) */
	public void setOutputCompress(int outputCompress)
	{
		mOutputCompress = outputCompress;
	}

	/** 开始监听设备方向 ({@link #onOrientationChanged} then follows the device) */
	protected void addOrientationListener()
	{
		if (mOrientationListener == null)
		{
			mOrientationListener = new TuSdkOrientationEventListener(getActivity());
			mOrientationListener.setDelegate(this, null);
		}
		mOrientationListener.enable();
	}

	@Override
	public void onOrientationChanged(OrientationType orientation)
	{
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (mOrientationListener != null) mOrientationListener.disable();
	}

	/**
	 * 保存结果 (if asked) and hand it back: {@link #asyncNotifyProcessing} on a worker thread, then
	 * {@link #notifyProcessing} on the UI thread.
	 */
	protected void asyncProcessingIfNeedSave(final TuSdkResult result)
	{
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isSaveToTemp()) saveToTemp(result);
				else if (isSaveToAlbum()) saveToAlbum(result);

				asyncNotifyProcessing(result);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						notifyProcessing(result);
					}
				});
			}
		});
	}

	/** 保存到临时文件 (sets result.imageFile) */
	protected void saveToTemp(TuSdkResult result)
	{
		if (result.image == null) return;
		File file = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.jpg", StringHelper.timeStampString()));
		if (BitmapHelper.saveBitmap(file, result.image, getOutputCompress())) result.imageFile = file;
	}

	/** 保存到相册 (sets result.imageSqlInfo) */
	protected void saveToAlbum(TuSdkResult result)
	{
		Bitmap image = result.image;
		if (image == null) return;
		ImageSqlInfo info = ImageSqlHelper.saveJpgToAblum(getActivity(), image, getOutputCompress(), null);
		if (info == null) return;
		ImageSqlHelper.notifyRefreshAblum(getActivity(), info);
		result.imageSqlInfo = info;
	}

	/** 通知处理结果 (UI thread) */
	protected abstract void notifyProcessing(TuSdkResult result);

	/** 通知处理结果 (worker thread) */
	protected void asyncNotifyProcessing(TuSdkResult result)
	{
	}
}
