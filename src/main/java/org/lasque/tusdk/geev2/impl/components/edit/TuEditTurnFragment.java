/*
 * Builds one accumulated Matrix from quarter-turn and mirror button presses. After every change it
 * shows the loaded image redrawn through that matrix, and on processing it applies the same matrix
 * to the full image. All four buttons share one click listener that tells them apart by view id.
 * Each press is appended after the earlier steps, so the order of presses matters. Preview and
 * output both go through turn, so what is shown is what is produced, and the result goes to the
 * delegate on the UI and worker threads.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

// The rotate and flip editor: turns the image by quarter turns and mirrors it, then outputs the turned image.

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 图片旋转界面. Each button adds its step to one transform, in the order pressed.
 */
public class TuEditTurnFragment extends TuImageResultFragment
{
	/** 旋转委托 */
	public interface TuEditTurnAndCutFragmentDelegate extends TuSdkComponentErrorListener
	{
		/** 旋转完成 (UI thread) */
		void onTuEditTurnAndCutFragmentEdited(TuEditTurnFragment fragment, TuSdkResult result);

		/**
		 * 旋转完成 (worker thread)
		 * 
		 * @return true when the delegate has taken the result (the editor saves nothing)
		 */
		boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnFragment fragment, TuSdkResult result);
	}

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_turn_fragment";
	}

	private TuEditTurnAndCutFragmentDelegate mDelegate;
	/** 累计变换 */
	private final Matrix mTransform = new Matrix();
	/** 输入图片 (loaded) */
	private Bitmap mLoadedImage;

	private ImageView mImageView;
	private View mTurnLeftButton;
	private View mTurnRightButton;
	private View mMirrorHorizontalButton;
	private View mMirrorVerticalButton;

	/** 旋转委托 (also the error listener) */
	public void setDelegate(TuEditTurnAndCutFragmentDelegate delegate)
	{
		mDelegate = delegate;
		setErrorListener(delegate);
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		mImageView = getViewById("lsq_imageView");
		mTurnLeftButton = getViewById("lsq_turnLeftButton");
		mTurnRightButton = getViewById("lsq_turnRightButton");
		mMirrorHorizontalButton = getViewById("lsq_mirrorHorizontalButton");
		mMirrorVerticalButton = getViewById("lsq_mirrorVerticalButton");
		mTurnLeftButton.setOnClickListener(mClickListener);
		mTurnRightButton.setOnClickListener(mClickListener);
		mMirrorHorizontalButton.setOnClickListener(mClickListener);
		mMirrorVerticalButton.setOnClickListener(mClickListener);
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		loadImageWithThread();
	}

	@Override
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		mLoadedImage = image;
		// Redraws through any transform already pressed before the image arrived.
		refreshPreview();
	}

	private final View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			// Each post* call applies the new step after the existing ones, so turning right and
			// then mirroring horizontally differs from mirroring and then turning right.
			if (equalViewIds(v, mTurnLeftButton)) mTransform.postRotate(-90);
			else if (equalViewIds(v, mTurnRightButton)) mTransform.postRotate(90);
			else if (equalViewIds(v, mMirrorHorizontalButton)) mTransform.postScale(-1, 1);
			else if (equalViewIds(v, mMirrorVerticalButton)) mTransform.postScale(1, -1);
			// Re-renders the whole loaded image on every press.
			refreshPreview();
		}
	};

	private void refreshPreview()
	{
		// Either may be missing: the view before loadView, the image before loading completes.
		if (mImageView != null && mLoadedImage != null) mImageView.setImageBitmap(turn(mLoadedImage));
	}

	/** 按累计变换旋转图片 */
	private Bitmap turn(Bitmap image)
	{
		// With no step pressed, the input bitmap itself is returned without a copy.
		if (mTransform.isIdentity()) return image;
		// createBitmap sizes the result to the transformed bounds, so a quarter turn of 400×300
		// gives 300×400 and no translation is needed; true asks for filtering.
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mTransform, true);
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		// Uses the same matrix as the preview, applied to the full-size input.
		return turn(image);
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (mDelegate != null) mDelegate.onTuEditTurnAndCutFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// With no delegate, the result is reported as not taken.
		if (mDelegate == null) return false;
		return mDelegate.onTuEditTurnAndCutFragmentEditedAsync(this, result);
	}
}
