/*
 * Makes its own EGL14 context with one pbuffer surface and makes it current at once, so GL work
 * can run off the screen on the calling thread.
 */
package org.lasque.tusdk.core.seles.egl;

// An offscreen GL canvas: a context of its own with a pbuffer surface, current on the thread that makes it.

import android.opengl.EGLSurface;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * Offscreen canvas for drawing off the screen (a {@link SelesEGLCore} with one pbuffer surface).
 */
public class SelesEGL10Core {
	/**
	 * A null shared context: this canvas shares no textures with any other context.
	 */
	private final SelesEGLCore mCore = new SelesEGLCore(null);
	private EGLSurface mSurface;

	/** A context with a pbuffer of this size, made current on this thread */
	public static SelesEGL10Core create(TuSdkSize size) {
		SelesEGL10Core core = new SelesEGL10Core();
		core.mSurface = core.mCore.createOffscreenSurface(size.width, size.height);
		core.mCore.makeCurrent(core.mSurface);
		return core;
	}

	/** Releases the context, its surface and its Seles context (on the thread it is current on) */
	public void destroy() {
		mCore.destroy();
	}
}
