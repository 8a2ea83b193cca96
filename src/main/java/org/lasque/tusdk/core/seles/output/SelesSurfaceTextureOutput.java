package org.lasque.tusdk.core.seles.output;

// The end of a filter chain whose last frame is read as a texture by the caller.

import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Surface texture output: draws each frame it gets, turned to the output orientation, into a
 * framebuffer it keeps until the next frame; {@link #framebufferForOutput()} holds the result.
 */
public class SelesSurfaceTextureOutput extends SelesFilter {
	private ImageOrientation mOutputOrientation = ImageOrientation.Up;

	public void setOutputOrientation(ImageOrientation orientation) {
		mOutputOrientation = orientation == null ? ImageOrientation.Up : orientation;
	}

	@Override
	protected TuSdkSize sizeOfFBO() {
		return mInputTextureSize.transforOrientation(mOutputOrientation);
	}

	@Override
	public void newFrameReady(long frameTime, int textureIndex) {
		SelesFramebuffer last = mOutputFramebuffer;

		mTextureBuffer.clear();
		mTextureBuffer.put(textureCoordinates(mOutputOrientation)).position(0);
		renderToTexture(mVerticesBuffer, mTextureBuffer);

		if (last != null && last != mOutputFramebuffer) last.unlock();
	}
}
