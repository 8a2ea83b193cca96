/*
 * Keeps a downscaled preview of the loaded image and re-renders it through aperture whenever the
 * focus or the blur level changes. The output applies the same focus fractions and level to the
 * full image. A tap is mapped through the inverse of the image view's matrix and stored as a point
 * in 0..1 of the image, so it holds at any resolution. aperture blurs by scaling the image down
 * and back up, then draws the sharp image through a soft round mask onto the blurred copy.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

// The aperture (depth of field) editor: keeps a round region around a tapped point sharp and blurs the rest.

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.impl.activity.TuFilterResultFragment;

/**
 * 大光圈界面. A tap on the image moves the sharp region; the bar sets how strong the blur is.
 */
public class TuEditApertureFragment extends TuFilterResultFragment
{
	/** 预览最长边 */
	private static final int PREVIEW_SIDE = 720;
	/** 清晰区域半径 (短边的比例) */
	private static final float SHARP_RADIUS = 0.3f;

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_aperture_fragment";
	}

	/** 焦点 (0-1 of the image) */
	private float mFocusX = 0.5f, mFocusY = 0.5f;
	/** 模糊程度 (0-100) */
	private int mBlurLevel = 50;
	/** 预览原图 */
	private Bitmap mPreviewImage;

	private ImageView mImageView;
	private SeekBar mBlurSeekBar;

	@Override
	protected void loadView(ViewGroup view)
	{
		mImageView = getViewById("lsq_imageView");
		mBlurSeekBar = getViewById("lsq_blurSeekBar");
		mBlurSeekBar.setMax(100);
		// The progress is set before the listener is attached, so this initial value does not
		// trigger a render.
		mBlurSeekBar.setProgress(mBlurLevel);
		mBlurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				mBlurLevel = progress;
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		mImageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true even for other actions keeps the gesture, which lets ACTION_UP
				// reach this listener; only the lift moves the focus.
				if (event.getAction() != MotionEvent.ACTION_UP || mPreviewImage == null) return true;
				float[] point = { event.getX(), event.getY() };
				Matrix inverse = new Matrix();
				// The inverse turns view coordinates into pixels of the shown bitmap, which has
				// the preview's size.
				mImageView.getImageMatrix().invert(inverse);
				inverse.mapPoints(point);
				// Dividing by the preview size turns pixels into fractions; setFocus clamps taps
				// outside the image to 0..1.
				setFocus(point[0] / mPreviewImage.getWidth(), point[1] / mPreviewImage.getHeight());
				return true;
			}
		});
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		loadImageWithThread();
	}

	@Override
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		if (image == null) return;
		// The preview is both what the view shows and what taps are measured against.
		mPreviewImage = BitmapHelper.imageResize(image, TuSdkSize.create(PREVIEW_SIDE, PREVIEW_SIDE));
		refreshPreview();
	}

	/** 焦点 (0-1 of the image) */
	public void setFocus(float x, float y)
	{
		mFocusX = Math.max(0, Math.min(1, x));
		mFocusY = Math.max(0, Math.min(1, y));
		refreshPreview();
	}

	private void refreshPreview()
	{
		if (mImageView != null && mPreviewImage != null)
			mImageView.setImageBitmap(aperture(mPreviewImage, mFocusX, mFocusY, mBlurLevel));
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		return aperture(image, mFocusX, mFocusY, mBlurLevel);
	}

	/**
	 * 大光圈效果: the image blurred by scaling it down and up again, with the sharp image drawn over it
	 * through a round mask that fades out at its edge
	 */
	static Bitmap aperture(Bitmap image, float focusX, float focusY, int level)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		// Level 0 or less returns the input itself, unblurred.
		if (level <= 0) return image;

		// Integer maths: level 50 gives 2 + 7 = 9, level 100 gives 16, and level 1 still gives 2.
		int factor = 2 + level * 14 / 100;
		// For example, 720×540 at level 50 shrinks to 80×60; max(1, …) keeps a tiny image from
		// reaching zero size.
		Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, width / factor), Math.max(1, height / factor), true);
		// Scaling back up with filtering smears the lost detail into blur; the copy makes the
		// bitmap mutable so a Canvas can draw on it.
		Bitmap output = Bitmap.createScaledBitmap(small, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

		float radius = SHARP_RADIUS * Math.min(width, height);
		Shader sharp = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The gradient reaches 1.5 × radius and stays opaque up to 0.65 of that, about 0.975 ×
		// radius, then fades to clear. For 720×540, radius 162 stays sharp to about 158 px and has
		// faded out by 243 px.
		Shader mask = new RadialGradient(focusX * width, focusY * height, radius * 1.5f,
				new int[] { 0xff000000, 0xff000000, 0x00000000 }, new float[] { 0, 0.65f, 1 }, Shader.TileMode.CLAMP);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the sharp image only where the mask has alpha; drawing that over the
		// blurred copy restores the sharp region.
		paint.setShader(new ComposeShader(sharp, mask, PorterDuff.Mode.DST_IN));
		new Canvas(output).drawRect(0, 0, width, height, paint);
		return output;
	}
}
