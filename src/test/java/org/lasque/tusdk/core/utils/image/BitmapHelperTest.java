/*
 * Checks BitmapHelper's capture steps on blank ARGB bitmaps, asserting only the sizes that come
 * out of turning, cropping and fitting.
 */
package org.lasque.tusdk.core.utils.image;
// The still-camera capture step: turn upright, crop to the region ratio, fit the output size.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.lasque.tusdk.core.struct.TuSdkSize;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {
	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void captureIsTurnedCroppedAndFitted() {
		// A landscape sensor frame that must be turned a quarter to stand upright.
		Bitmap result = BitmapHelper.imageCorpResize(bitmap(400, 300), TuSdkSize.create(150, 200), 0.75f, ImageOrientation.Right, false);
		assertEquals(150, result.getWidth());
		assertEquals(200, result.getHeight());

		// Ratio 1 crops the centre square; no output size keeps the pixels.
		result = BitmapHelper.imageCorpResize(bitmap(400, 300), null, 1f, ImageOrientation.Up, false);
		assertEquals(300, result.getWidth());
		assertEquals(300, result.getHeight());
	}

	@Test
	public void resizeKeepsRatioInsideTheSize() {
		// Fitting 4000x1000 into 2000 by 2000 scales both sides by 0.5, giving 2000x500.
		Bitmap result = BitmapHelper.imageResize(bitmap(4000, 1000), TuSdkSize.create(2000));
		assertEquals(2000, result.getWidth());
		assertEquals(500, result.getHeight());
		Bitmap square = bitmap(10, 10);
		// A bitmap already at the requested ratio comes back as the same object, not a copy.
		assertSame(square, BitmapHelper.imageCorp(square, 1));
	}
}
