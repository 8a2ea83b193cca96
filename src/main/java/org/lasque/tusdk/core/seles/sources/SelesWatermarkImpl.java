/*
 * Draws the mark image as an alpha-blended quad over whatever frame is in the current framebuffer.
 * setImage only stores the bitmap under the object's lock, so it can be called from any thread.
 * The next drawInGLThread moves it into a texture and links the passthrough program on first use.
 * It then works out the mark's pixel rect from position and scale, turns that into clip
 * coordinates and draws. destroy drops both texture and program, so a later draw rebuilds the
 * program and draws again only once a new image is set.
 */
package org.lasque.tusdk.core.seles.sources;

// The watermark: a blended quad of the mark image at a corner or the centre of the frame.

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption.WaterMarkPosition;

/**
 * Watermark drawn at its image size times the scale.
 */
public class SelesWatermarkImpl implements SelesWatermark {
	/**
	 * When true, the clip-space y of the quad is negated, so a rect measured from the top still
	 * lands at the top of a bottom-up surface.
	 */
	private final boolean mFlipVertical;
	/**
	 * A bitmap waiting for upload; it is handed from setImage to the GL thread under the lock and
	 * set back to null once it is in mTexture.
	 */
	private Bitmap mImage;
	private boolean mRecycle;
	private WaterMarkPosition mPosition = WaterMarkPosition.BottomRight;
	private float mScale = 1;
	private SelesFramebuffer mTexture;
	private SelesGLProgram mProgram;
	/**
	 * Rewritten on every draw with the mark's corners; only the texture coordinates stay fixed.
	 */
	private final FloatBuffer mVerticesBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
	private final FloatBuffer mTextureBuffer = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);

	/**
	 * @param flipVertical the canvas rows run bottom up (a window surface), not top down (a framebuffer of the pipeline)
	 */
	public SelesWatermarkImpl(boolean flipVertical) {
		mFlipVertical = flipVertical;
	}

	@Override
	public synchronized void setImage(Bitmap image, boolean recycle) {
		mImage = image;
		mRecycle = recycle;
	}

	@Override
	public void setWaterPostion(WaterMarkPosition position) {
		if (position != null) mPosition = position;
	}

	@Override
	public void setScale(float scale) {
		if (scale > 0) mScale = scale;
	}

	@Override
	public void drawInGLThread(long frameTime, TuSdkSize canvasSize) {
		uploadImage();
		// Nothing is drawn until an image has been uploaded at least once, or when the canvas size
		// is missing or not a real size.
		if (mTexture == null || canvasSize == null || !canvasSize.isSize()) return;
		if (mProgram == null) mProgram = SelesContext.linkedProgram(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER);
		if (mProgram == null) return;

		// the mark's rect in canvas pixels, top left origin
		float width = mTexture.getSize().width * mScale, height = mTexture.getSize().height * mScale;
		// TopLeft, and any position not handled below, leaves the rect at the origin.
		float left = 0, top = 0;
		switch (mPosition) {
		case TopRight:
			left = canvasSize.width - width;
			break;
		case BottomLeft:
			top = canvasSize.height - height;
			break;
		case BottomRight:
			left = canvasSize.width - width;
			top = canvasSize.height - height;
			break;
		case Center:
			left = (canvasSize.width - width) / 2;
			top = (canvasSize.height - height) / 2;
			break;
		default:
			break;
		}

		// Pixels map to clip space as p / size * 2 - 1. Example: a 720 x 1280 canvas with a 100 x
		// 50 mark at BottomRight, scale 1, gives left 620 and top 1230. Then x0 is about 0.722, x1
		// is 1, yTop is 0.921875 and yBottom is 1; with the flip these become -0.921875 and -1.
		float x0 = left / canvasSize.width * 2 - 1, x1 = (left + width) / canvasSize.width * 2 - 1;
		// vertex y of the image's top and bottom rows
		float yTop = top / canvasSize.height * 2 - 1, yBottom = (top + height) / canvasSize.height * 2 - 1;
		if (mFlipVertical) {
			yTop = -yTop;
			yBottom = -yBottom;
		}
		mVerticesBuffer.clear();
		mVerticesBuffer.put(new float[] { x0, yTop, x1, yTop, x0, yBottom, x1, yBottom }).position(0);

		SelesContext.setActiveShaderProgram(mProgram);
		GLES20.glEnable(GLES20.GL_BLEND);
		// The source factor GL_ONE treats the mark's colours as already multiplied by their alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mProgram.drawTexture(GLES20.GL_TEXTURE_2D, mTexture.getTexture(), 3, mVerticesBuffer, mTextureBuffer);
		// Blending is switched off again so that later drawing in the same context is not blended.
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/** Moves a newly set image into the texture */
	private synchronized void uploadImage() {
		// Synchronized with setImage, so the bitmap and its recycle flag are always read as a
		// pair.
		if (mImage == null) return;
		// A new image replaces the old texture; the old one is freed first.
		if (mTexture != null) mTexture.destroy();
		mTexture = new SelesFramebuffer(SelesFramebuffer.SelesFramebufferMode.TEXTURE, TuSdkSize.create(mImage), 0, null);
		mTexture.bindTexture(mImage, mRecycle);
		// Cleared so the same bitmap is uploaded only once.
		mImage = null;
	}

	@Override
	public void destroy() {
		if (mTexture != null) mTexture.destroy();
		mTexture = null;
		// Dropping the program makes the next draw link it again.
		mProgram = null;
	}
}
