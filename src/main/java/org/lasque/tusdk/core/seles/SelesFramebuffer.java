/*
 * Wraps one GL texture and, in the FBO modes, a framebuffer drawing into it, optionally with a
 * 16-bit depth renderbuffer of the same size. The constructor builds all GL objects at once, so it
 * and every later method must run on a thread with the owning GL context current. Uploads replace
 * the texture's pixels from ints, from a bitmap or from nothing, and activateFramebuffer points
 * drawing here. The lock count serves pooled framebuffers: at zero it hands this object back to
 * mCache, while destroy deletes the GL objects for good.
 */
package org.lasque.tusdk.core.seles;

// A GL texture, optionally with a framebuffer (and a depth renderbuffer) drawing into it.

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;

/**
 * Texture and framebuffer pair. Framebuffers fetched from a {@link SelesFramebufferCache} are
 * reference counted: every user locks it, and the last unlock hands it back to that cache.
 */
public class SelesFramebuffer {
	/** What a framebuffer holds */
	public enum SelesFramebufferMode {
		/** only a texture */
		TEXTURE,
		/** a framebuffer drawing into a texture */
		FBO_AND_TEXTURE,
		/** a framebuffer with a texture and a depth renderbuffer */
		FBO_AND_TEXTURE_AND_RENDER
	}

	/** Sampling options of the texture */
	public static class SelesTextureOptions {
		public int minFilter = GLES20.GL_LINEAR;
		public int magFilter = GLES20.GL_LINEAR;

		/**
		 * Part of the pool key, so framebuffers whose filters differ are never handed out for one
		 * another.
		 */
		String key() {
			return minFilter + "-" + magFilter;
		}
	}

	private final SelesFramebufferMode mMode;
	private final TuSdkSize mSize;
	private final SelesTextureOptions mTextureOptions;
	private int mTexture;
	private int mFramebuffer;
	private int mRenderbuffer;
	private int mReferenceCount;
	private boolean mReferenceCountingDisabled;
	/** The cache an unlock returns this framebuffer to; null when made directly */
	SelesFramebufferCache mCache;

	/**
	 * @param texture an existing texture to draw into, or 0 to generate one
	 */
	public SelesFramebuffer(SelesFramebufferMode mode, TuSdkSize size, int texture, SelesTextureOptions options) {
		mMode = mode;
		mSize = size;
		// Null options become the linear defaults, so key() and generateTexture never see null.
		mTextureOptions = options == null ? new SelesTextureOptions() : options;
		mTexture = texture;

		// A texture passed in is used as given, its filters and storage untouched, and destroy
		// deletes it along with the rest.
		if (mTexture == 0) generateTexture();
		if (mode != SelesFramebufferMode.TEXTURE) generateFramebuffer();
	}

	private void generateTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTexture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mTextureOptions.minFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mTextureOptions.magFilter);
		// Clamping, with the non-mipmap filters, lets OpenGL ES 2 sample textures whose sides are
		// not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Null data allocates the storage with undefined contents.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mSize.width, mSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	private void generateFramebuffer() {
		int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		mFramebuffer = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexture, 0);

		if (mMode == SelesFramebufferMode.FBO_AND_TEXTURE_AND_RENDER) {
			GLES20.glGenRenderbuffers(1, ids, 0);
			mRenderbuffer = ids[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderbuffer);
			// The depth buffer must match the texture's size for the framebuffer to be complete.
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mSize.width, mSize.height);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderbuffer);
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		}

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer is only logged; construction still finishes and the object is
		// used as is.
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) TLog.e("Incomplete framebuffer %s: 0x%x", mSize, status);
		// Leaves framebuffer 0 bound, whatever was bound before the constructor ran.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public SelesFramebufferMode getMode() {
		return mMode;
	}

	public TuSdkSize getSize() {
		return mSize;
	}

	public SelesTextureOptions getTextureOptions() {
		return mTextureOptions;
	}

	public int getTexture() {
		return mTexture;
	}

	public int getFramebuffer() {
		return mFramebuffer;
	}

	/** Draws into this framebuffer from now on, over its whole size */
	public void activateFramebuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glViewport(0, 0, mSize.width, mSize.height);
	}

	/** Replaces the texture's pixels with RGBA pixels (width x height ints) */
	public void freshTextureRgba(IntBuffer pixels) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mSize.width, mSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * Allocates fresh RGBA storage for the texture, to be drawn into on the GPU.
	 * @param clear fill it with transparent black rather than leave it undefined
	 */
	public void bindTextureRgbaHolder(boolean clear) {
		// A fresh buffer holds zeros, which read as transparent black; for 720x1280 that is
		// 921,600 ints, about 3.7 MB, allocated on every call.
		freshTextureRgba(clear ? IntBuffer.allocate(mSize.width * mSize.height) : null);
	}

	/**
	 * Uploads a bitmap into the texture (the bitmap should have this framebuffer's size).
	 * @param recycle recycle the bitmap once uploaded
	 */
	public void bindTexture(Bitmap bitmap, boolean recycle) {
		if (bitmap == null) return;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
		// GLUtils takes the size and format from the bitmap itself, so the texture's storage
		// follows the bitmap while mSize stays as it was.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		if (recycle) bitmap.recycle();
	}

	public void lock() {
		if (mReferenceCountingDisabled) return;
		mReferenceCount++;
	}

	/** Releases one lock; the last one returns the framebuffer to its cache */
	public void unlock() {
		if (mReferenceCountingDisabled) return;
		mReferenceCount--;
		// Only reaching exactly zero returns it, and a framebuffer made directly has no cache, so
		// it is never pooled.
		if (mReferenceCount == 0 && mCache != null) mCache.returnFramebufferToCache(this);
	}

	public void clearAllLocks() {
		mReferenceCount = 0;
	}

	/** The owner keeps this framebuffer: locks and unlocks do nothing until enabled again */
	public void disableReferenceCounting() {
		mReferenceCountingDisabled = true;
	}

	public void enableReferenceCounting() {
		mReferenceCountingDisabled = false;
	}

	/** Deletes the GL objects */
	public void destroy() {
		int[] ids = new int[1];
		if (mFramebuffer != 0) {
			ids[0] = mFramebuffer;
			GLES20.glDeleteFramebuffers(1, ids, 0);
		}
		if (mRenderbuffer != 0) {
			ids[0] = mRenderbuffer;
			GLES20.glDeleteRenderbuffers(1, ids, 0);
		}
		if (mTexture != 0) {
			ids[0] = mTexture;
			GLES20.glDeleteTextures(1, ids, 0);
		}
		mFramebuffer = 0;
		mRenderbuffer = 0;
		mTexture = 0;
	}
}
