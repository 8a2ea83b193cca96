/*
 * Checks that the coordinate builder writes texture and vertex coordinates into the two buffers
 * and reports outputSize. A pre-crop selects part of the texture before rotation. A crop into a
 * fixed output is either clipped or fitted. Clipping narrows the texture coordinates and keeps the
 * full quad; fitting shows the whole crop and shrinks the quad.
 */
package org.lasque.tusdk.core.seles.extend;

// Crop, rotation, clip and fit rules of the coordinate builder.

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.RectF;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelesVerticeCoordinateCropBuilderImplTest {
	/**
	 * Each test starts from the full-screen quad and unrotated texture coordinates, which
	 * calculate overwrites.
	 */
	private final FloatBuffer vertices = SelesFilter.buildBuffer(SelesFilter.imageVertices);
	private final FloatBuffer textures = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);

	private static float[] read(FloatBuffer buffer) {
		float[] values = new float[8];
		buffer.position(0);
		// Copies 8 floats from position 0, then rewinds the buffer so the next calculate sees it
		// from the start.
		buffer.get(values).position(0);
		return values;
	}

	@Test
	public void preCropHalfThenRotation() {
		SelesVerticeCoordinateCropBuilderImpl builder = new SelesVerticeCoordinateCropBuilderImpl(false);
		builder.setEnableClip(true);
		// left half of a 200x100 texture (the colour half of an alpha video)
		builder.setPreCropRect(new RectF(0, 0, 0.5f, 1));

		builder.calculate(TuSdkSize.create(200, 100), ImageOrientation.Up, vertices, textures);
		// Half of 200×100 is 100×100, and the texture points cover x 0..0.5.
		assertEquals(TuSdkSize.create(100, 100), builder.outputSize());
		assertArrayEquals(new float[] { 0, 0, 0.5f, 0, 0, 1, 0.5f, 1 }, read(textures), 1e-5f);
		assertArrayEquals(SelesFilter.imageVertices, read(vertices), 1e-5f);

		// With Right, the pre-cropped 100×60 is turned to 60×100, and the texture corners are
		// reordered to rotate the picture.
		builder.calculate(TuSdkSize.create(200, 60), ImageOrientation.Right, vertices, textures);
		assertEquals(TuSdkSize.create(60, 100), builder.outputSize());
		assertArrayEquals(new float[] { 0, 1, 0, 0, 0.5f, 1, 0.5f, 0 }, read(textures), 1e-5f);
	}

	@Test
	public void cropIntoOutputClipsOrFits() {
		SelesVerticeCoordinateCropBuilderImpl builder = new SelesVerticeCoordinateCropBuilderImpl(false);
		builder.setOutputSize(TuSdkSize.create(100, 100));
		// the right half of a 400x200 frame is 200x200; its top half, 200x100, is twice as wide as tall
		builder.setCropRect(new RectF(0.5f, 0, 1, 0.5f));

		builder.setEnableClip(true);
		// Clip: the 200×100 crop (2:1) in a 100×100 output keeps the middle half of its width. x
		// runs from 0.5 + 0.25 × 0.5 = 0.625 to 0.875.
		builder.calculate(TuSdkSize.create(400, 200), ImageOrientation.Up, vertices, textures);
		assertEquals(TuSdkSize.create(100, 100), builder.outputSize());
		assertArrayEquals(new float[] { 0.625f, 0, 0.875f, 0, 0.625f, 0.5f, 0.875f, 0.5f }, read(textures), 1e-5f);
		assertArrayEquals(SelesFilter.imageVertices, read(vertices), 1e-5f);

		builder.setEnableClip(false);
		// Fit: the whole crop, x 0.5..1, is drawn, and the quad shrinks to half height (y ±0.5),
		// so the 2:1 picture sits inside the square.
		builder.calculate(TuSdkSize.create(400, 200), ImageOrientation.Up, vertices, textures);
		assertArrayEquals(new float[] { 0.5f, 0, 1, 0, 0.5f, 0.5f, 1, 0.5f }, read(textures), 1e-5f);
		assertArrayEquals(new float[] { -1, -0.5f, 1, -0.5f, -1, 0.5f, 1, 0.5f }, read(vertices), 1e-5f);

		// An empty input size makes calculate return false.
		assertFalse(builder.calculate(TuSdkSize.create(0, 0), ImageOrientation.Up, vertices, textures));
	}
}
