/*
 * Reads three sliders when processing starts and maps each to -1..1. It then rewrites every pixel
 * in one pass: saturation around the pixel's luma, contrast around 128, then a brightness offset.
 * Each channel is clamped to 0..255 and alpha is kept. Cancel and complete are bound in loadView.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Adjust editor: brightness, contrast and saturation sliders, applied to the image on completion.

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.lasque.tusdk.impl.activity.TuFilterResultFragment;

/**
 * 调节编辑控制器
 * Each slider runs from 0 to 100 with 50 leaving the image as it is.
 */
public class TuEditAdjustFragment extends TuFilterResultFragment
{
	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_adjust_fragment";
	}

	private float brightness, contrast, saturation;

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

	/** 滑块值 (-1 到 1, 0 为不变) */
	private float sliderValue(String name)
	{
		// Progress 75, for example, gives (75 − 50) / 50 = 0.5.
		return (((SeekBar) getViewById(name)).getProgress() - 50) / 50f;
	}

	@Override
	public void processingImage()
	{
		// Captured before super.processingImage so the pixel pass reads plain fields rather than
		// views.
		brightness = sliderValue("lsq_adjust_brightness");
		contrast = sliderValue("lsq_adjust_contrast");
		saturation = sliderValue("lsq_adjust_saturation");
		super.processingImage();
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		float contrastScale = 1f + contrast;
		float saturationScale = 1f + saturation;
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			float r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			// For example, the pixel (200, 100, 50) gives gray 124.2. With saturation 0, contrast
			// 0.2 and brightness 0.1, red becomes (200 − 128) × 1.2 + 128 = 214.4, plus 12.8,
			// which rounds to 227.
			float gray = 0.299f * r + 0.587f * g + 0.114f * b;
			float[] rgb = { r, g, b };
			int o = p & 0xFF000000;
			for (int c = 0; c < 3; c++)
			{
				float v = gray + (rgb[c] - gray) * saturationScale;
				v = (v - 128f) * contrastScale + 128f;
				v += brightness * 128f;
				// Shifts of 16, 8 and 0 put c = 0, 1, 2 into red, green and blue.
				o |= Math.max(0, Math.min(255, Math.round(v))) << (16 - c * 8);
			}
			pixels[i] = o;
		}
		// Always returns a new ARGB_8888 bitmap, whatever the input's config.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
