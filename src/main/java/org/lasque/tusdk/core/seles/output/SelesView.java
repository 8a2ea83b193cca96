package org.lasque.tusdk.core.seles.output;

// A GLSurfaceView that shows the frames it is sent, fitted to the view by a fill mode.

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Seles view: a pipeline target drawn on screen. The renderer given drives the frames: while it
 * draws, the frames sent to this view are drawn into the view's surface.
 */
public class SelesView extends GLSurfaceView implements SelesContext.SelesInput {
	/** How a frame fills the view */
	public enum SelesFillModeType {
		/** stretched to the view */
		Stretch,
		/** whole, inside the view (bars where the ratios differ) */
		PreserveAspectRatio,
		/** filling the view (the overflow cut off) */
		PreserveAspectRatioAndFill
	}

	private SelesFillModeType mFillMode = SelesFillModeType.PreserveAspectRatio;
	private GLSurfaceView.Renderer mRenderer;
	private volatile boolean mEnableRenderer = true;
	private TuSdkSize mViewSize = TuSdkSize.create(0, 0);
	private TuSdkSize mInputSize = TuSdkSize.create(0, 0);
	private ImageOrientation mInputRotation = ImageOrientation.Up;
	private SelesFramebuffer mInputFramebuffer;
	private SelesGLProgram mProgram;
	private final FloatBuffer mVerticesBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
	private final FloatBuffer mTextureBuffer = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);

	public SelesView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	public void setFillMode(SelesFillModeType fillMode) {
		mFillMode = fillMode == null ? SelesFillModeType.PreserveAspectRatio : fillMode;
	}

	/** The renderer drawing the frames; the view draws when a render is requested */
	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(mViewRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/** Stops (false) or resumes calling the renderer */
	public void setEnableRenderer(boolean enable) {
		mEnableRenderer = enable;
	}

	private final GLSurfaceView.Renderer mViewRenderer = new GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// a new EGL context: drop what an earlier one (whose handle it may reuse) left
			SelesContext.destroyCurrentContext();
			mProgram = null;
			if (mRenderer != null) mRenderer.onSurfaceCreated(gl, config);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mViewSize = TuSdkSize.create(width, height);
			if (mRenderer != null) mRenderer.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (mEnableRenderer && mRenderer != null) mRenderer.onDrawFrame(gl);
		}
	};

	@Override
	public int nextAvailableTextureIndex() {
		return 0;
	}

	@Override
	public void setInputFramebuffer(SelesFramebuffer newInputFramebuffer, int textureIndex) {
		mInputFramebuffer = newInputFramebuffer;
		if (newInputFramebuffer != null) newInputFramebuffer.lock();
	}

	@Override
	public void setInputSize(TuSdkSize newSize, int textureIndex) {
		if (newSize != null) mInputSize = newSize.transforOrientation(mInputRotation);
	}

	@Override
	public void setInputRotation(ImageOrientation newInputRotation, int textureIndex) {
		mInputRotation = newInputRotation == null ? ImageOrientation.Up : newInputRotation;
	}

	/** Draws the frame into the view's surface (on the view's GL thread) */
	@Override
	public void newFrameReady(long frameTime, int textureIndex) {
		if (mInputFramebuffer == null) return;
		if (mProgram == null) mProgram = SelesContext.linkedProgram(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, mViewSize.width, mViewSize.height);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		if (mProgram != null) {
			SelesContext.setActiveShaderProgram(mProgram);
			updateVertices();
			// the framebuffer rows run top down, the surface's bottom up
			float[] coordinates = SelesFilter.textureCoordinates(mInputRotation).clone();
			for (int i = 1; i < coordinates.length; i += 2) coordinates[i] = 1 - coordinates[i];
			mTextureBuffer.clear();
			mTextureBuffer.put(coordinates).position(0);

			mProgram.drawTexture(GLES20.GL_TEXTURE_2D, mInputFramebuffer.getTexture(), 4, mVerticesBuffer, mTextureBuffer);
		}

		mInputFramebuffer.unlock();
		mInputFramebuffer = null;
	}

	/** The quad of the fill mode */
	private void updateVertices() {
		float scaleX = 1, scaleY = 1;
		if (mFillMode != SelesFillModeType.Stretch && mInputSize.isSize() && mViewSize.isSize()) {
			// input ratio over view ratio: above 1 the frame is wider than the view
			float ratio = mInputSize.getRatioFloat() / mViewSize.getRatioFloat();
			if (mFillMode == SelesFillModeType.PreserveAspectRatioAndFill) {
				if (ratio > 1) scaleX = ratio;
				else scaleY = 1 / ratio;
			} else {
				if (ratio > 1) scaleY = 1 / ratio;
				else scaleX = ratio;
			}
		}
		mVerticesBuffer.clear();
		mVerticesBuffer.put(new float[] { -scaleX, -scaleY, scaleX, -scaleY, -scaleX, scaleY, scaleX, scaleY }).position(0);
	}
}
