/*
 * Checks TuSDKAsyncFrameSnatcher's static helpers on tiny inputs: how rotate reorders four-byte
 * pixels for each orientation, and how convert turns an all-white RGBA frame into NV21, into YV12
 * or into an unchanged RGBA result.
 */
package org.lasque.tusdk.api.video.preproc.filter;

// The frame snatcher's orientation and pixel format rules.

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.video.TuSDKVideoCaptureSetting.ImageFormatType;

public class TuSDKAsyncFrameSnatcherTest
{
	/** Two pixels side by side: A (1) then B (2). */
	private static final byte[] AB = { 1, 1, 1, 1, 2, 2, 2, 2 };

	@Test
	public void framesTurnClockwiseThenMirror()
	{
		assertArrayEquals(AB, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.Up));
		assertArrayEquals(AB, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.Right));
		byte[] ba = { 2, 2, 2, 2, 1, 1, 1, 1 };
		assertArrayEquals(ba, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.Left));
		assertArrayEquals(ba, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.Down));
		assertArrayEquals(ba, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.UpMirrored));
		// With a single row, Up, Right and DownMirrored keep the order, while Left, Down and
		// UpMirrored reverse it.
		assertArrayEquals(AB, TuSDKAsyncFrameSnatcher.rotate(AB, 2, 1, ImageOrientation.DownMirrored));
	}

	@Test
	public void whiteBecomesLimitedRangeYuvInEachLayout()
	{
		byte[] white = new byte[2 * 2 * 4];
		java.util.Arrays.fill(white, (byte) 255);
		byte[] nv21 = TuSDKAsyncFrameSnatcher.convert(white, 2, 2, ImageFormatType.NV21);
		// Four Y bytes at 235 for the 2x2 frame, then one chroma pair at 128: 4 + 2 = 6 bytes,
		// that is width * height * 3 / 2.
		assertArrayEquals(new byte[] { (byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128 }, nv21);
		assertEquals(6, TuSDKAsyncFrameSnatcher.convert(white, 2, 2, ImageFormatType.YV12).length);
		assertArrayEquals(white, TuSDKAsyncFrameSnatcher.convert(white, 2, 2, ImageFormatType.RGBA));
	}
}
