package org.lasque.tusdk.core.seles.sources;

// A mark image drawn over each frame of a video being saved.

import android.graphics.Bitmap;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption.WaterMarkPosition;

/**
 * Watermark: set up from any thread, drawn on the GL thread over the frame in the current
 * framebuffer.
 */
public interface SelesWatermark {
	/**
	 * @param image the mark
	 * @param recycle recycle the image once it is in a texture
	 */
	void setImage(Bitmap image, boolean recycle);

	/** Where the mark goes (spelled as its callers spell it) */
	void setWaterPostion(WaterMarkPosition position);

	/** Size of the mark against the image's own size */
	void setScale(float scale);

	/** Draws the mark over the frame in the current framebuffer, of this size */
	void drawInGLThread(long frameTime, TuSdkSize canvasSize);

	/** Releases the texture (on the GL thread) */
	void destroy();
}
