/*
 * Checks that ImageOrientation.getValue maps a turn in degrees and a mirror flag to an
 * orientation, and that isTransposed is true only for quarter turns, whose width and height swap.
 */
package org.lasque.tusdk.core.utils.image;
// The degree/mirror table that camera captures are turned by.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageOrientationTest {
	@Test
	public void getValueMapsQuarterTurnsAndMirroring() {
		assertEquals(ImageOrientation.Up, ImageOrientation.getValue(0, false));
		assertEquals(ImageOrientation.Right, ImageOrientation.getValue(90, false));
		assertEquals(ImageOrientation.Down, ImageOrientation.getValue(180, false));
		assertEquals(ImageOrientation.Left, ImageOrientation.getValue(270, false));
		assertEquals(ImageOrientation.RightMirrored, ImageOrientation.getValue(90, true));
		assertEquals(ImageOrientation.DownMirrored, ImageOrientation.getValue(180, true));
		// Turns beyond a full circle or negative ones wrap around.
		assertEquals(ImageOrientation.Left, ImageOrientation.getValue(-90, false));
		assertEquals(ImageOrientation.Right, ImageOrientation.getValue(450, false));
	}

	@Test
	public void quarterTurnsAreTransposed() {
		// Left and RightMirrored are quarter turns, so the sides swap. Down and UpMirrored are
		// half or no turns, so they keep them.
		assertTrue(ImageOrientation.Left.isTransposed());
		assertTrue(ImageOrientation.RightMirrored.isTransposed());
		assertFalse(ImageOrientation.Down.isTransposed());
		assertFalse(ImageOrientation.UpMirrored.isTransposed());
	}
}
