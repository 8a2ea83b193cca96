/*
 * Shows a downscaled preview and, for the selected filter, a filtered copy of it rendered off the
 * UI thread. Finger strokes on the image are recorded as point lists in 0..1 image fractions.
 * Every change recomposes the preview: the strokes are drawn as a thick round brush into a mask,
 * and the filtered image is drawn through that mask over the original. On processing, the same
 * strokes are replayed at full size against the full image filtered with the current code, so the
 * result matches the preview at any resolution. Results reach the delegate on the UI and worker
 * threads.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

// The wipe-and-filter editor: a chosen filter shows through wherever the finger wipes over the image.

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 涂抹滤镜界面. Wipes are kept as strokes in image fractions, so the output replays them at full size.
 */
public class TuEditWipeAndFilterFragment extends TuImageResultFragment
{
	/** 涂抹滤镜委托 */
	public interface TuEditWipeAndFilterFragmentDelegate extends TuSdkComponentErrorListener
	{
		/** 编辑完成 (UI thread) */
		void onTuEditWipeAndFilterFragmentEdited(TuEditWipeAndFilterFragment fragment, TuSdkResult result);

		/**
		 * 编辑完成 (worker thread)
		 * 
		 * @return true when the delegate has taken the result (the editor saves nothing)
		 */
		boolean onTuEditWipeAndFilterFragmentEditedAsync(TuEditWipeAndFilterFragment fragment, TuSdkResult result);
	}

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_wipe_and_filter_fragment";
	}

	/** 预览最长边 */
	private static final int PREVIEW_SIDE = 720;
	/** 笔刷宽度 (短边的比例) */
	private static final float BRUSH_WIDTH = 0.08f;

	private TuEditWipeAndFilterFragmentDelegate mDelegate;
	/** 当前滤镜代号 */
	private String mFilterCode;
	/** 涂抹笔画 (x, y pairs in image fractions) */
	private final List<float[]> mStrokes = new ArrayList<float[]>();
	/**
	 * The stroke being drawn, always the last entry while a finger is down; null between gestures.
	 */
	private float[] mCurrentStroke;

	private Bitmap mPreviewImage;
	/**
	 * Null until the first filter render finishes; until then, wipe shows the unfiltered preview.
	 */
	private Bitmap mPreviewFiltered;

	private ImageView mImageView;
	private LinearLayout mFilterBar;

	/** 涂抹滤镜委托 (also the error listener) */
	public void setDelegate(TuEditWipeAndFilterFragmentDelegate delegate)
	{
		mDelegate = delegate;
		setErrorListener(delegate);
	}

	/** 当前滤镜代号 */
	public String getFilterCode()
	{
		return mFilterCode;
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		mImageView = getViewById("lsq_imageView");
		mFilterBar = getViewById("lsq_filterBar");
		mImageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return handleWipe(event);
			}
		});
		// Builds the bar and picks the first filter before the image loads, so loading can render
		// that filter straight away.
		buildFilterButtons();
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
		mPreviewImage = BitmapHelper.imageResize(image, TuSdkSize.create(PREVIEW_SIDE, PREVIEW_SIDE));
		// A filter already chosen gets its preview rendered; otherwise only the plain preview is
		// shown.
		if (mFilterCode != null) selectFilter(mFilterCode);
		else refreshPreview();
	}

	/** 滤镜按钮 (the catalogue's codes) */
	private void buildFilterButtons()
	{
		mFilterBar.removeAllViews();
		List<String> codes = FilterLocalPackage.shared().getCodes();
		for (String code : codes)
		{
			if (FilterLocalPackage.NORMAL_CODE.equals(code)) continue;
			TuSdkTextButton button = new TuSdkTextButton(getActivity());
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			button.setGravity(Gravity.CENTER);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// The name is looked up under "lsq_filter_" plus the code, falling back to the code
			// itself.
			String name = TuSdkContext.getString("lsq_filter_" + code);
			button.setText(name == null ? code : name);
			button.setTag(code);
			button.setOnClickListener(mFilterClickListener);
			mFilterBar.addView(button);
			// The first code other than Normal becomes the selection when none was set.
			if (mFilterCode == null) mFilterCode = code;
		}
		refreshFilterButtons();
	}

	private final View.OnClickListener mFilterClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			selectFilter((String) v.getTag());
		}
	};

	/** 选择滤镜 (its preview is rendered off the UI thread) */
	public void selectFilter(final String code)
	{
		mFilterCode = code;
		refreshFilterButtons();
		// Captured so the render below works on the preview as it is now, even if a new one
		// arrives meanwhile.
		final Bitmap preview = mPreviewImage;
		// Before the image loads only the buttons change; asyncLoadImageCompleted renders the
		// preview later.
		if (preview == null) return;
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap filtered = filterImage(preview, code);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A render that finishes after the preview was replaced, or after another
						// filter was picked, is dropped, so a slow earlier render cannot overwrite
						// a newer choice.
						if (preview != mPreviewImage || !code.equals(mFilterCode)) return;
						mPreviewFiltered = filtered;
						refreshPreview();
					}
				});
			}
		});
	}

	private void refreshFilterButtons()
	{
		for (int i = 0; i < mFilterBar.getChildCount(); i++)
		{
			TuSdkTextButton button = (TuSdkTextButton) mFilterBar.getChildAt(i);
			// The String tag is compared with the code by value.
			boolean selected = button.getTag().equals(mFilterCode);
			button.setSelected(selected);
			button.setTextColor(TuSdkContext.getColor(selected ? "lsq_color_blue" : "lsq_text_bottombar_color"));
		}
	}

	/** 涂抹 */
	private boolean handleWipe(MotionEvent event)
	{
		// Without a preview the touch is not consumed, so the rest of that gesture is not
		// delivered here.
		if (mPreviewImage == null) return false;
		float[] point = { event.getX(), event.getY() };
		Matrix inverse = new Matrix();
		// Maps view coordinates to preview pixels and then to fractions, so strokes stay valid for
		// the full-size image. Points off the image give fractions outside 0..1 and are kept as
		// they are.
		mImageView.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		float x = point[0] / mPreviewImage.getWidth();
		float y = point[1] / mPreviewImage.getHeight();

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// A new stroke starts with a single point; on its own it is drawn as a dot.
				mCurrentStroke = new float[] { x, y };
				mStrokes.add(mCurrentStroke);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no recorded down is ignored but still consumed.
				if (mCurrentStroke == null) return true;
				// For example, a stroke of 3 points (6 floats) becomes an 8-float copy with the
				// new point at indices 6 and 7.
				float[] stroke = new float[mCurrentStroke.length + 2];
				System.arraycopy(mCurrentStroke, 0, stroke, 0, mCurrentStroke.length);
				stroke[mCurrentStroke.length] = x;
				stroke[mCurrentStroke.length + 1] = y;
				mStrokes.set(mStrokes.size() - 1, stroke);
				mCurrentStroke = stroke;
				break;
			default:
				// Up, cancel and any other action end the stroke; the lift point itself is not
				// added.
				mCurrentStroke = null;
				break;
		}
		refreshPreview();
		return true;
	}

	private void refreshPreview()
	{
		if (mImageView == null || mPreviewImage == null) return;
		// A copy of the list is passed, matching the snapshot that asyncProcessingImage takes.
		mImageView.setImageBitmap(wipe(mPreviewImage, mPreviewFiltered, new ArrayList<float[]>(mStrokes)));
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		// A snapshot of the strokes as they are now; the arrays in it are never changed.
		List<float[]> strokes = new ArrayList<float[]>(mStrokes);
		// With no filter or no strokes, the input itself is returned and the full-size filter pass
		// is skipped.
		if (mFilterCode == null || strokes.isEmpty()) return image;
		// The full image is filtered here; the preview's filtered copy is only preview-sized.
		return wipe(image, filterImage(image, mFilterCode), strokes);
	}

	/** 滤镜处理 */
	protected Bitmap filterImage(Bitmap image, String code)
	{
		return FilterManager.shared.process(image, code, null, 0);
	}

	/** 合成: the filtered image drawn over the image where the strokes went */
	static Bitmap wipe(Bitmap image, Bitmap filtered, List<float[]> strokes)
	{
		// Until a filtered image exists, or when nothing has been drawn, the input is returned
		// unchanged.
		if (filtered == null || strokes.isEmpty()) return image;
		int width = image.getWidth();
		int height = image.getHeight();

		// The mask starts fully transparent; only brushed pixels become opaque black.
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setColor(Color.BLACK);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setStrokeJoin(Paint.Join.ROUND);
		// The brush width follows the image's shorter side, e.g. 43.2 px on a 720×540 preview, so
		// it covers the same share of the full image.
		brush.setStrokeWidth(BRUSH_WIDTH * Math.min(width, height));
		Canvas maskCanvas = new Canvas(mask);
		for (float[] stroke : strokes)
		{
			Path path = new Path();
			path.moveTo(stroke[0] * width, stroke[1] * height);
			// A tap is a dot
			if (stroke.length == 2) path.lineTo(stroke[0] * width + 0.1f, stroke[1] * height);
			// Points after the first are joined by straight segments with round joins and caps.
			for (int i = 2; i < stroke.length; i += 2)
				path.lineTo(stroke[i] * width, stroke[i + 1] * height);
			maskCanvas.drawPath(path, brush);
		}

		// A filtered image of another size is scaled to fit the image.
		if (filtered.getWidth() != width || filtered.getHeight() != height)
			filtered = Bitmap.createScaledBitmap(filtered, width, height, true);
		// A mutable copy, so the input itself is never drawn on.
		Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the filtered pixels only where the mask is opaque; drawn over the copy, the
		// filter shows along the strokes and the original shows everywhere else.
		paint.setShader(new ComposeShader(new BitmapShader(filtered, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
				new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP), PorterDuff.Mode.DST_IN));
		new Canvas(output).drawRect(0, 0, width, height, paint);
		return output;
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (mDelegate != null) mDelegate.onTuEditWipeAndFilterFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// With no delegate, the result is reported as not taken.
		if (mDelegate == null) return false;
		return mDelegate.onTuEditWipeAndFilterFragmentEditedAsync(this, result);
	}
}
