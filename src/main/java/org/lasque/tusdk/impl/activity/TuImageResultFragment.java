/*
 * Carries one image from input to result for editing screens. The input is read from a bitmap, a
 * file or an album record, either for display through loadImageWithThread or inside
 * processingImage. processingImage works on a worker thread: it passes the image through
 * asyncProcessingImage and lets asyncNotifyProcessing claim the result. A result nobody claims is
 * saved to the temp folder or the album when asked, after canSaveFile has checked storage. The
 * result then reaches notifyProcessing on the UI thread, while errors reach the error listener
 * after the progress hub is dismissed.
 */
package org.lasque.tusdk.impl.activity;

// Base of the image screens (editors): takes an image in, processes it, saves it if asked and hands back the result.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.modules.components.ComponentErrorType;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 图片结果界面基类. The input is an image, a temp file or an album photo (first set wins, in that order).
 * {@link #processingImage()} runs {@link #asyncProcessingImage} on a worker thread, then
 * {@link #asyncProcessingIfNeedSave}: {@link #asyncNotifyProcessing} there (true: the listener has taken the
 * result, nothing is saved), then saving, then {@link #notifyProcessing} on the UI thread.
 */
public class TuImageResultFragment extends TuFragment
{
	/** 最少剩余空间 (bytes) */
	private static final long MIN_FREE_SPACE = 5L * 1024 * 1024;

	private Bitmap mImage;
	private File mTempFilePath;
	private ImageSqlInfo mImageSqlInfo;
	/**
	 * The default JPEG quality of 90 is passed to both temp and album saves.
	 */
	private int mOutputCompress = 90;
	private boolean mSaveToTemp;
	private boolean mSaveToAlbum;
	private TuSdkComponentErrorListener mErrorListener;

	/** 输入图片 */
	public Bitmap getImage()
	{
		return mImage;
	}

	/** 输入图片 */
	public void setImage(Bitmap image)
	{
		mImage = image;
	}

	/** 输入临时文件 */
	public File getTempFilePath()
	{
		return mTempFilePath;
	}

	/** 输入临时文件 */
	public void setTempFilePath(File tempFilePath)
	{
		mTempFilePath = tempFilePath;
	}

	/** 输入相册图片 */
	public ImageSqlInfo getImageSqlInfo()
	{
		return mImageSqlInfo;
	}

	/** 输入相册图片 */
	public void setImageSqlInfo(ImageSqlInfo imageSqlInfo)
	{
		mImageSqlInfo = imageSqlInfo;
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

	/** 相册名称 (none here: the camera album) */
	public String getSaveToAlbumName()
	{
		return null;
	}

	/** 水印选项 (none is set here) */
	public TuSdkWaterMarkOption getWaterMarkOption()
	{
		return null;
	}

	/** 添加水印 (no option is set, so the image stays as it is) */
	public Bitmap addWaterMarkToImage(Bitmap image)
	{
		return image;
	}

	/** 显示结果预览 (none is asked for here: the result goes on) */
	protected boolean showResultPreview(TuSdkResult result)
	{
		return false;
	}

	/** 错误监听 */
	public void setErrorListener(TuSdkComponentErrorListener errorListener)
	{
		mErrorListener = errorListener;
	}

	/** 读取输入图片 (call off the UI thread) */
	protected Bitmap loadOrginImage()
	{
		// The held bitmap is returned as the same reference. A file is decoded anew on each call,
		// and an album record is read through BitmapHelper each time, so two calls cost two
		// decodes.
		if (mImage != null) return mImage;
		if (mTempFilePath != null) return BitmapFactory.decodeFile(mTempFilePath.getAbsolutePath());
		if (mImageSqlInfo != null) return BitmapHelper.getBitmap(mImageSqlInfo, 0, false);
		// With no input set the result is null, which processingImage turns into
		// TypeInputImageEmpty.
		return null;
	}

	/** 在线程中读取输入图片, then {@link #asyncLoadImageCompleted} on the UI thread */
	public void loadImageWithThread()
	{
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap image = loadOrginImage();
				// The bitmap is captured in a final local so the UI-thread runnable can use it; it
				// may be null.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						asyncLoadImageCompleted(image);
					}
				});
			}
		});
	}

	/** 输入图片已读取 (UI thread): shown in the screen's lsq_imageView, if it has one */
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		ImageView view = getViewById("lsq_imageView");
		// A null image, or a layout without lsq_imageView, leaves the screen untouched.
		if (image != null && view != null) view.setImageBitmap(image);
	}

	/** 编辑按钮 (call from loadView): lsq_cancelButton closes the screen, lsq_completeButton processes the image */
	protected void bindCancelAndComplete()
	{
		View.OnClickListener listener = new TuSdkViewHelper.OnSafeClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
				// One listener serves both buttons, and any view that is not the cancel button
				// counts as complete.
				if (equalViewIds(v, getViewById("lsq_cancelButton")))
				{
					dismissActivityWithAnim();
					return;
				}
				// On failure notifyError dismisses this hub; the base notifyProcessing does not.
				hubStatus(TuSdkContext.getString("lsq_edit_processing"));
				processingImage();
			}
		};
		getViewById("lsq_cancelButton").setOnClickListener(listener);
		getViewById("lsq_completeButton").setOnClickListener(listener);
	}

	/** 处理图片 */
	public void processingImage()
	{
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The result object is made first so that even the empty-input error carries one
				// to the listener.
				TuSdkResult result = new TuSdkResult();
				Bitmap image = loadOrginImage();
				if (image == null)
				{
					notifyError(result, ComponentErrorType.TypeInputImageEmpty);
					// On this path no result reaches notifyProcessing; only the error listener
					// hears of it.
					return;
				}
				result.image = asyncProcessingImage(image);
				asyncProcessingIfNeedSave(result);
			}
		});
	}

	/** 处理图片 (worker thread; the base gives the input back) */
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		return image;
	}

	/** 保存结果 (if asked) and hand it back */
	protected void asyncProcessingIfNeedSave(TuSdkResult result)
	{
		// Called on the UI thread, this skips the async hook and any saving and notifies at once.
		if (ThreadHelper.isMainThread())
		{
			notifyProcessing(result);
			return;
		}

		// Saving is skipped when the async hook claims the result or neither save flag is set;
		// either way notifyProcessing still runs afterwards.
		if (!asyncNotifyProcessing(result) && (isSaveToTemp() || isSaveToAlbum()))
		{
			// Nothing can be saved: the error listener hears of it instead of a result
			ComponentErrorType error = canSaveFile();
			if (error != null)
			{
				notifyError(result, error);
				return;
			}
			// Temp wins over album when both flags are set, so only one copy is written.
			if (isSaveToTemp()) saveToTemp(result);
			else saveToAlbum(result);
		}
		backUIThreadNotifyProcessing(result);
	}

	/** 是否可以保存文件 (null: yes) */
	public ComponentErrorType canSaveFile()
	{
		// The temp folder goes first, as in asyncProcessingIfNeedSave
		File dir = isSaveToTemp() ? TuSdk.getAppTempPath() : Environment.getExternalStorageDirectory();
		// A null temp path counts as no SD card.
		if (dir == null) return ComponentErrorType.TypeNotFoundSDCard;
		// Album saves also need mounted external storage; temp saves skip this check.
		if (!isSaveToTemp() && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return ComponentErrorType.TypeNotFoundSDCard;
		// A folder that does not exist yet skips the space check. Example: 4 MB usable is under
		// the 5 MB floor and fails, while 6 MB passes.
		if (dir.exists() && dir.getUsableSpace() < MIN_FREE_SPACE) return ComponentErrorType.TypeStorageSpaceNotEnough;
		return null;
	}

	/** 保存到临时文件 (sets result.imageFile) */
	protected void saveToTemp(TuSdkResult result)
	{
		if (result.image == null) return;
		// The file is named from a timestamp, such as lsq_<stamp>.jpg. imageFile stays unset when
		// the write fails, so readers must check it for null.
		File file = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.jpg", StringHelper.timeStampString()));
		if (BitmapHelper.saveBitmap(file, result.image, getOutputCompress())) result.imageFile = file;
	}

	/** 保存到相册 (sets result.imageSqlInfo) */
	protected void saveToAlbum(TuSdkResult result)
	{
		if (result.image == null) return;
		ImageSqlInfo info = ImageSqlHelper.saveJpgToAblum(getActivity(), result.image, getOutputCompress(), null);
		// A failed album insert leaves imageSqlInfo null and sends no refresh.
		if (info == null) return;
		ImageSqlHelper.notifyRefreshAblum(getActivity(), info);
		result.imageSqlInfo = info;
	}

	/** 在主线程通知处理结果 */
	protected void backUIThreadNotifyProcessing(final TuSdkResult result)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				notifyProcessing(result);
			}
		});
	}

	/** 通知处理结果 (UI thread) */
	protected void notifyProcessing(TuSdkResult result)
	{
	}

	/**
	 * 通知处理结果 (worker thread)
	 * 
	 * @return true when the listener has taken the result (nothing is saved)
	 */
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// A subclass returning true here stops all saving for this result.
		return false;
	}

	/** 通知错误 (on the UI thread, to the error listener) */
	public void notifyError(final TuSdkResult result, final ComponentErrorType type)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The hub is closed even when no listener is set.
				hubDismissRightNow();
				if (mErrorListener != null) mErrorListener.onComponentError(TuImageResultFragment.this, result, type.getError());
			}
		});
	}
}
