/*
 * Checks that RectHelper fits a size's aspect ratio inside a rectangle and centres it.
 */
package org.lasque.tusdk.core.utils;
// Fitting a frame's ratio into an area, as the camera does for face rectangles.

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.lasque.tusdk.core.struct.TuSdkSize;

@RunWith(RobolectricTestRunner.class)
public class RectHelperTest {
	@Test
	public void aspectRectIsCentredInside() {
		// 16:9 in 960×960 gives height 960 × 1080 / 1920 = 540, with (960 − 540) / 2 = 210 above.
		// 3:4 in 300×200 gives width 150 at 50 + 75 = 125.
		assertEquals(new Rect(0, 210, 960, 750),
				RectHelper.makeRectWithAspectRatioInsideRect(TuSdkSize.create(1920, 1080), new Rect(0, 0, 960, 960)));
		assertEquals(new Rect(125, 0, 275, 200),
				RectHelper.makeRectWithAspectRatioInsideRect(TuSdkSize.create(3, 4), new Rect(50, 0, 350, 200)));
	}
}
