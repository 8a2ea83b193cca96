/*
 * Checks TuSdkSize arithmetic: width-to-height and short-to-long ratios, the longer side, the
 * portrait form, the orientation swap, and that a zero side makes a size empty with ratio 0.
 */
package org.lasque.tusdk.core.struct;
// Size rules the camera, editor and eva renderers decide on.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.lasque.tusdk.core.utils.image.ImageOrientation;

public class TuSdkSizeTest {
	@Test
	public void ratiosAndSides() {
		TuSdkSize size = TuSdkSize.create(1080, 1920);
		// 1080 / 1920 = 0.5625. minMaxRatio gives the same for 1920×1080 because it divides the
		// shorter side by the longer.
		assertEquals(0.5625f, size.getRatioFloat(), 1e-6);
		assertEquals(0.5625f, TuSdkSize.create(1920, 1080).minMaxRatio(), 1e-6);
		assertEquals(1920, size.maxSide());
		assertEquals(TuSdkSize.create(1080, 1920), TuSdkSize.create(1920, 1080).minSize());
		// Left swaps width and height.
		assertEquals(TuSdkSize.create(1920, 1080), size.transforOrientation(ImageOrientation.Left));
	}

	@Test
	public void emptySizesAreNoSizes() {
		assertTrue(TuSdkSize.create(1, 1).isSize());
		assertFalse(TuSdkSize.create(0, 720).isSize());
		assertFalse(new TuSdkSize().isSize());
		// A zero height gives ratio 0, not infinity, and the same holds for minMaxRatio of an
		// empty size.
		assertEquals(0f, TuSdkSize.create(720, 0).getRatioFloat(), 0);
		assertEquals(0f, new TuSdkSize().minMaxRatio(), 0);
	}
}
