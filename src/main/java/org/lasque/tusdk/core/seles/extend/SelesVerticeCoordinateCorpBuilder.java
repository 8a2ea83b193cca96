package org.lasque.tusdk.core.seles.extend;

// Computes the quad and texture coordinates that crop, turn and fit a frame into an output size.

import android.graphics.RectF;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Vertex and texture coordinate builder.
 */
public interface SelesVerticeCoordinateCorpBuilder {
	/** The size to draw into; unset, it is the size of the cropped frame */
	void setOutputSize(TuSdkSize outputSize);

	/** Fill the output by clipping the frame (true), or fit the whole frame inside it (false) */
	void setEnableClip(boolean enableClip);

	/** The part of the input texture used, normalised, before it is turned */
	void setPreCropRect(RectF preCropRect);

	/** The part of the turned frame shown, normalised (top left is 0, 0) */
	void setCropRect(RectF cropRect);

	/**
	 * Fills the buffers (4 vertices of 2 floats each, as a triangle strip) for an input.
	 * @return false when the input size is not a size, the buffers left as they were
	 */
	boolean calculate(TuSdkSize inputSize, ImageOrientation inputRotation, FloatBuffer vertices, FloatBuffer textureCoordinates);

	/** The output size of the last calculation */
	TuSdkSize outputSize();
}
