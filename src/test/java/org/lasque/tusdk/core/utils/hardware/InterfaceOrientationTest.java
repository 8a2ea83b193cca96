/*
 * Checks that InterfaceOrientation.getWithDegrees snaps any angle, including negative and over-360
 * ones, to one of the four interface orientations.
 */
package org.lasque.tusdk.core.utils.hardware;

// Interface orientation from any angle.

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterfaceOrientationTest
{
	@Test
	public void interfaceOrientationRoundsDegreesToQuarterTurns()
	{
		assertEquals(InterfaceOrientation.Portrait, InterfaceOrientation.getWithDegrees(10));
		assertEquals(InterfaceOrientation.LandscapeLeft, InterfaceOrientation.getWithDegrees(450));
		assertEquals(InterfaceOrientation.LandscapeRight, InterfaceOrientation.getWithDegrees(-90));
		// 350 lies 10 degrees short of a full turn, so it rounds to Portrait just as 10 does. 450
		// and -90 wrap around before they are rounded.
		assertEquals(InterfaceOrientation.Portrait, InterfaceOrientation.getWithDegrees(350));
	}
}
