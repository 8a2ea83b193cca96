/*
 * Sets up an RGBA8888 OpenGL ES 2 context on the default display, makes pbuffer surfaces for it
 * and makes it current on the calling thread. Failures are logged, not thrown: a failed setup
 * leaves the context at EGL_NO_CONTEXT, so makeCurrent returns false. destroy releases the Seles
 * context first, then the surfaces, the EGL context and the thread's EGL state.
 */
package org.lasque.tusdk.core.seles.egl;

// An EGL14 context of its own (optionally sharing another's objects) with offscreen surfaces.

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.utils.TLog;

/**
 * EGL core: an OpenGL ES 2 context on the default display. Make it current on a thread with
 * {@link #makeCurrent}; {@link #destroy()} on that thread releases it with its Seles context.
 */
public class SelesEGLCore {
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mEGLConfig;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	/**
	 * Every surface made here, so destroy can release them all.
	 */
	private final List<EGLSurface> mSurfaces = new ArrayList<EGLSurface>();

	/**
	 * @param sharedContext a context whose textures this one shares, or null
	 */
	public SelesEGLCore(EGLContext sharedContext) {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major version goes to index 0 and the minor to index 1.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			TLog.e("SelesEGLCore: eglInitialize failed: 0x%x", EGL14.eglGetError());
			return;
		}

		int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
			TLog.e("SelesEGLCore: no RGBA8888 ES2 config: 0x%x", EGL14.eglGetError());
			return;
		}
		mEGLConfig = configs[0];

		int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttributes, 0);
		if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
			TLog.e("SelesEGLCore: eglCreateContext failed: 0x%x", EGL14.eglGetError());
			// A null result is stored as EGL_NO_CONTEXT, so later checks compare against that one
			// value.
			mEGLContext = EGL14.EGL_NO_CONTEXT;
		}
	}

	/** A pbuffer surface of this size */
	public EGLSurface createOffscreenSurface(int width, int height) {
		int[] attributes = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		EGLSurface surface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attributes, 0);
		if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
			TLog.e("SelesEGLCore: eglCreatePbufferSurface failed: 0x%x", EGL14.eglGetError());
			return EGL14.EGL_NO_SURFACE;
		}
		mSurfaces.add(surface);
		return surface;
	}

	/** Makes the context current on this thread, drawing into the surface */
	public boolean makeCurrent(EGLSurface surface) {
		if (mEGLContext == EGL14.EGL_NO_CONTEXT || surface == null) return false;
		if (!EGL14.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext)) {
			TLog.e("SelesEGLCore: eglMakeCurrent failed: 0x%x", EGL14.eglGetError());
			return false;
		}
		return true;
	}

	/** Releases the context and its surfaces (on the thread it is current on) */
	public void destroy() {
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) return;
		// SelesContext finds its state by the current context, so it is released here first, while
		// this context is still current and its programs and framebuffers can be deleted.
		if (mEGLContext.equals(EGL14.eglGetCurrentContext())) SelesContext.destroyCurrentContext();

		// The context is released from the thread before its surfaces and itself are destroyed.
		EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		for (EGLSurface surface : mSurfaces) EGL14.eglDestroySurface(mEGLDisplay, surface);
		mSurfaces.clear();
		if (mEGLContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
		EGL14.eglReleaseThread();
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		// With the display reset, a second destroy returns at once.
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	}
}
