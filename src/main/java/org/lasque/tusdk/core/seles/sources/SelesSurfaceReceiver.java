package org.lasque.tusdk.core.seles.sources;

// A frame source fed through a SurfaceTexture (a decoder or camera draws into its Surface).

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Surface receiver: latches the SurfaceTexture's newest image, draws it (turned upright, cropped
 * by the coordinate builder) into a 2D framebuffer, and passes that to its targets. All calls but
 * the setters run on the GL thread.
 */
public class SelesSurfaceReceiver extends SelesOutput {
	static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nvarying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}";

	private final FloatBuffer mVerticesBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
	private final FloatBuffer mTextureBuffer = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);
	private SelesVerticeCoordinateCorpBuilder mTextureCoordinateBuilder;
	private ImageOrientation mInputRotation = ImageOrientation.Up;
	private TuSdkSize mOutputSize;
	private SelesGLProgram mProgram;
	private int mOESTexture;
	private SurfaceTexture mSurfaceTexture;

	public void setTextureCoordinateBuilder(SelesVerticeCoordinateCorpBuilder builder) {
		mTextureCoordinateBuilder = builder;
		if (builder != null && mOutputSize != null) builder.setOutputSize(mOutputSize);
	}

	/** Size of the frames passed on; unset, the (cropped) input size */
	public void setOutputSize(TuSdkSize outputSize) {
		mOutputSize = outputSize;
		if (mTextureCoordinateBuilder != null) mTextureCoordinateBuilder.setOutputSize(outputSize);
	}

	public void setCropRect(RectF cropRect) {
		if (mTextureCoordinateBuilder != null) mTextureCoordinateBuilder.setCropRect(cropRect);
	}

	public void setPreCropRect(RectF preCropRect) {
		if (mTextureCoordinateBuilder != null) mTextureCoordinateBuilder.setPreCropRect(preCropRect);
	}

	public void setEnableClip(boolean enableClip) {
		if (mTextureCoordinateBuilder != null) mTextureCoordinateBuilder.setEnableClip(enableClip);
	}

	/** Size of the images coming in */
	public void setInputSize(TuSdkSize inputSize) {
		mInputTextureSize = inputSize;
	}

	/** Orientation of the images coming in */
	public void setInputRotation(ImageOrientation inputRotation) {
		mInputRotation = inputRotation == null ? ImageOrientation.Up : inputRotation;
	}

	/** Builds the program of the external texture */
	public void initInGLThread() {
		mProgram = SelesContext.linkedProgram(SelesFilter.SELES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
	}

	/** Makes the external texture the images come in, for input images of this size */
	public void genOutputFrameBuffer(TuSdkSize inputSize) {
		mInputTextureSize = inputSize;
		if (mOESTexture == 0) mOESTexture = createOESTexture();
	}

	/** A new external (OES) texture, linear and clamped */
	static int createOESTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		return textures[0];
	}

	/** The SurfaceTexture over the external texture (made once) */
	public SurfaceTexture requestSurfaceTexture() {
		if (mSurfaceTexture == null) mSurfaceTexture = new SurfaceTexture(mOESTexture);
		return mSurfaceTexture;
	}

	/** Time stamp of the image latched last, in nanoseconds */
	public long getSurfaceTexTimestampNs() {
		return mSurfaceTexture == null ? 0 : mSurfaceTexture.getTimestamp();
	}

	/** Latches the newest image, draws it and passes it on with this frame time */
	public void updateSurfaceTexImage(long frameTime) {
		runPendingOnDrawTasks();
		if (mSurfaceTexture == null || mProgram == null || mInputTextureSize == null || !mInputTextureSize.isSize()) return;
		mSurfaceTexture.updateTexImage();

		TuSdkSize outputSize;
		if (mTextureCoordinateBuilder != null && mTextureCoordinateBuilder.calculate(mInputTextureSize, mInputRotation, mVerticesBuffer, mTextureBuffer)) {
			outputSize = mTextureCoordinateBuilder.outputSize();
		} else {
			mVerticesBuffer.clear();
			mVerticesBuffer.put(SelesFilter.imageVertices).position(0);
			mTextureBuffer.clear();
			mTextureBuffer.put(SelesFilter.textureCoordinates(mInputRotation)).position(0);
			outputSize = mInputTextureSize.transforOrientation(mInputRotation);
		}

		SelesContext.setActiveShaderProgram(mProgram);
		mOutputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, outputSize);
		mOutputFramebuffer.activateFramebuffer();
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		mProgram.drawTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOESTexture, 2, mVerticesBuffer, mTextureBuffer);

		informTargets(outputSize, frameTime);
	}

	private void informTargets(TuSdkSize outputSize, long frameTime) {
		for (int i = 0; i < mTargets.size(); i++) {
			SelesContext.SelesInput target = mTargets.get(i);
			if (!target.isEnabled()) continue;
			int textureIndex = mTargetTextureIndices.get(i);
			setInputFramebufferForTarget(target, textureIndex);
			target.setInputRotation(ImageOrientation.Up, textureIndex);
			target.setInputSize(outputSize, textureIndex);
		}

		mOutputFramebuffer.unlock();
		removeOutputFramebuffer();

		for (int i = 0; i < mTargets.size(); i++) {
			SelesContext.SelesInput target = mTargets.get(i);
			if (!target.isEnabled()) continue;
			target.newFrameReady(frameTime, mTargetTextureIndices.get(i));
		}
	}

	/** Releases the SurfaceTexture and the external texture */
	@Override
	protected void onDestroy() {
		if (mSurfaceTexture != null) mSurfaceTexture.release();
		mSurfaceTexture = null;
		if (mOESTexture != 0) GLES20.glDeleteTextures(1, new int[] { mOESTexture }, 0);
		mOESTexture = 0;
	}
}
