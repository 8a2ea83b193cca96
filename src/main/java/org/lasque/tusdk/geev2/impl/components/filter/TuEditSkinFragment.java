/*
 * Reads the two sliders when processing starts and builds a new image. In it, each pixel moves
 * towards its 5×5 neighbourhood mean by the smoothing amount, then towards white by half the
 * whitening amount, with alpha kept. Cancel and complete are bound in loadView.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Skin editor: smoothing and whitening, each set by a slider, applied to the image on completion.

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.lasque.tusdk.impl.activity.TuFilterResultFragment;

/**
 * 美肤编辑控制器
 * Smoothing blends each pixel with the mean of its neighbourhood (radius 2); whitening lifts each channel
 * towards white. Both sliders run from 0 to 100.
 */
public class TuEditSkinFragment extends TuFilterResultFragment
{
	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_skin_fragment";
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		bindCancelAndComplete();
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		super.viewDidLoad(view);
		loadImageWithThread();
	}

	/** 磨皮程度 (0 - 1) */
	public float getSmoothing()
	{
		return ((SeekBar) getViewById("lsq_skin_smoothing")).getProgress() / 100f;
	}

	/** 美白程度 (0 - 1) */
	public float getWhitening()
	{
		return ((SeekBar) getViewById("lsq_skin_whitening")).getProgress() / 100f;
	}

	private float smoothing, whitening;

	@Override
	public void processingImage()
	{
		// Captured before super.processingImage so the pixel pass uses plain fields rather than
		// views.
		smoothing = getSmoothing();
		whitening = getWhitening();
		super.processingImage();
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] src = new int[width * height];
		image.getPixels(src, 0, width, 0, 0, width, height);
		// A separate output array keeps already-smoothed pixels out of later neighbourhood means.
		int[] out = new int[src.length];
		int radius = 2;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int p = src[y * width + x];
				int[] mean = { 0, 0, 0 };
				int count = 0;
				for (int dy = -radius; dy <= radius; dy++)
				{
					// Edge rows and columns are clamped, so every window holds 25 samples and
					// count always ends at 25.
					int yy = Math.min(height - 1, Math.max(0, y + dy));
					for (int dx = -radius; dx <= radius; dx++)
					{
						int q = src[yy * width + Math.min(width - 1, Math.max(0, x + dx))];
						for (int c = 0; c < 3; c++) mean[c] += (q >> (16 - c * 8)) & 0xFF;
						count++;
					}
				}
				int o = p & 0xFF000000;
				for (int c = 0; c < 3; c++)
				{
					float v = (p >> (16 - c * 8)) & 0xFF;
					// For example, a channel of 100 with mean 140 and smoothing 0.5 becomes 120;
					// whitening 0.4 then adds (255 − 120) × 0.2 = 27, giving 147.
					v = v + (mean[c] / (float) count - v) * smoothing;
					// Even at full whitening, a channel only covers half the distance to 255.
					v = v + (255 - v) * whitening * 0.5f;
					// Both steps keep values within 0..255, so only the upper clamp is applied.
					o |= Math.min(255, Math.round(v)) << (16 - c * 8);
				}
				out[y * width + x] = o;
			}
		}
		return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
	}
}
