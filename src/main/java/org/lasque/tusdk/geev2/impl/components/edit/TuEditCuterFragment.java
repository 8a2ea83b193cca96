/*
 * Shows the loaded image under a mask region whose ratio follows the selected ratio button, and on
 * processing passes the image and the current ratio to BitmapHelper.imageCorp. setRatioType fixes
 * which ratios exist and makes the first one current. loadView then builds one button per ratio,
 * so setRatioType must be called before the view loads for the bar to match. A click updates
 * mCurrentRatioType, recolours the buttons and resizes the region. The loaded image is kept so
 * that the original ratio can fall back to the image's own shape. Results go to the delegate on
 * the UI thread and on the worker thread.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

// The crop editor: shows the image under a region of the chosen ratio and crops the image's centre to it.

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.TuMaskRegionView;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 图片裁剪界面. {@link #processingImage()} crops the image's centre to the current ratio (the original ratio
 * keeps the whole image).
 */
public class TuEditCuterFragment extends TuImageResultFragment
{
	/** 裁剪委托 */
	public interface TuEditCuterFragmentDelegate extends TuSdkComponentErrorListener
	{
		/** 裁剪完成 (UI thread) */
		void onTuEditCuterFragmentEdited(TuEditCuterFragment fragment, TuSdkResult result);

		/**
		 * 裁剪完成 (worker thread)
		 * 
		 * @return true when the delegate has taken the result (the editor saves nothing)
		 */
		boolean onTuEditCuterFragmentEditedAsync(TuEditCuterFragment fragment, TuSdkResult result);
	}

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_cuter_fragment";
	}

	private TuEditCuterFragmentDelegate mDelegate;
	/** 可选比例 (RatioType values or'ed) */
	private int mRatioType = RatioType.ratio_orgin;
	/** 当前比例类型 */
	private int mCurrentRatioType;
	/** 输入图片 (loaded) */
	private Bitmap mLoadedImage;

	private ImageView mImageView;
	private TuMaskRegionView mCutRegionView;
	private LinearLayout mRatioBar;

	/** 裁剪委托 (also the error listener) */
	public void setDelegate(TuEditCuterFragmentDelegate delegate)
	{
		mDelegate = delegate;
		setErrorListener(delegate);
	}

	/** 可选比例 (RatioType values or'ed; the first is current) */
	public void setRatioType(int ratioType)
	{
		mRatioType = ratioType;
		// A mask that names no known ratio yields an empty array, so the original ratio is used
		// instead of reading past the end.
		int[] types = RatioType.getRatioTypesByValue(ratioType);
		mCurrentRatioType = types.length > 0 ? types[0] : RatioType.ratio_orgin;
	}

	/** 当前比例 (宽/高; 0 keeps the image's own) */
	public float getCurrentRatio()
	{
		return RatioType.ratio(mCurrentRatioType);
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		mImageView = getViewById("lsq_imageView");
		mCutRegionView = getViewById("lsq_cutRegionView");
		mCutRegionView.setEdgeSideColor(TuSdkContext.getColor("lsq_color_white"));
		mRatioBar = getViewById("lsq_ratioBar");
		// The buttons are built from whatever mRatioType holds at this moment; a later
		// setRatioType does not rebuild them.
		buildRatioButtons();
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		loadImageWithThread();
	}

	@Override
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		// The image is stored before the view check so its size is still available to later region
		// refreshes.
		mLoadedImage = image;
		if (mImageView == null) return;
		mImageView.setImageBitmap(image);
		// The region is refreshed once the image arrives because the original ratio's region
		// depends on the image's width and height.
		refreshRegion();
	}

	/** 比例按钮 (only when there is a choice) */
	private void buildRatioButtons()
	{
		mRatioBar.removeAllViews();
		int[] types = RatioType.getRatioTypesByValue(mRatioType);
		// One ratio, or none, hides the bar, since there is nothing to choose between.
		showViewIn(mRatioBar, types.length > 1);
		if (types.length < 2) return;

		for (int type : types)
		{
			TuSdkTextButton button = new TuSdkTextButton(getActivity());
			// Zero width with weight 1 splits the bar evenly between the buttons.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			button.setLayoutParams(lp);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			button.setText(ratioTitle(type));
			// The boxed type stored here is what the click listener and refreshRatioButtons read
			// back.
			button.setTag(type);
			button.setOnClickListener(mRatioClickListener);
			mRatioBar.addView(button);
		}
		refreshRatioButtons();
	}

	/** 比例名称 */
	private static String ratioTitle(int type)
	{
		if (type == RatioType.ratio_orgin) return TuSdkContext.getString("lsq_edit_cuter_ratio_orgin");
		float ratio = RatioType.ratio(type);
		// Searches for the smallest height up to 16 at which ratio × height is a whole number. For
		// example, a ratio of 0.75 fails for heights 1 to 3 and gives 3.0 at height 4, so the
		// title is "3:4"; a ratio of 0.5625 only reaches 9 at height 16, giving "9:16".
		for (int h = 1; h <= 16; h++)
		{
			float w = ratio * h;
			// The 0.001 tolerance absorbs float error, so a ratio stored as 0.6666667 still counts
			// as 2 at height 3.
			if (Math.abs(w - Math.round(w)) < 0.001f) return Math.round(w) + ":" + h;
		}
		// When no height up to 16 fits, the raw ratio is shown as a decimal.
		return String.valueOf(ratio);
	}

	private final View.OnClickListener mRatioClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			// The tag holds the boxed type set in buildRatioButtons.
			mCurrentRatioType = (Integer) v.getTag();
			refreshRatioButtons();
			refreshRegion();
		}
	};

	private void refreshRatioButtons()
	{
		for (int i = 0; i < mRatioBar.getChildCount(); i++)
		{
			View button = mRatioBar.getChildAt(i);
			// The Integer tag is compared with the boxed int by value, so exactly the button
			// holding the current type is marked.
			boolean selected = button.getTag().equals(mCurrentRatioType);
			button.setSelected(selected);
			((TuSdkTextButton) button).setTextColor(TuSdkContext.getColor(selected ? "lsq_color_blue" : "lsq_text_bottombar_color"));
		}
	}

	/** 裁剪区域 (the original ratio shows the whole image) */
	private void refreshRegion()
	{
		float ratio = getCurrentRatio();
		// The original ratio gives 0 or less, so the region takes the loaded image's shape, e.g.
		// 4000×3000 gives 1.333. Before the image arrives, the raw value is passed on unchanged.
		if (ratio <= 0 && mLoadedImage != null) ratio = mLoadedImage.getWidth() / (float) mLoadedImage.getHeight();
		mCutRegionView.setRegionRatio(ratio);
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		// The raw current ratio is passed here, not the image-shaped fallback that refreshRegion
		// uses for the region.
		return BitmapHelper.imageCorp(image, getCurrentRatio());
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (mDelegate != null) mDelegate.onTuEditCuterFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// With no delegate, the result is reported as not taken.
		if (mDelegate == null) return false;
		return mDelegate.onTuEditCuterFragmentEditedAsync(this, result);
	}
}
