package com.google.android.gles_jni;

// Test stand-in for the host's EGL10 implementation (its native library is not in the test host,
// and Robolectric serves EGL14 but not EGL10). Put before android-all on the test class path, it
// answers EGL10 calls as a host without a display would: one constant "current context", every
// operation reports success, nothing is drawn.

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL10 of the test host.
 */
public class EGLImpl implements EGL10
{
	/** The context current on every thread of the test host */
	private static final EGLContext CONTEXT = new EGLContext()
	{
		@Override
		public GL getGL()
		{
			return null;
		}
	};
	private static final EGLDisplay DISPLAY = new EGLDisplay()
	{
	};
	private static final EGLSurface SURFACE = new EGLSurface()
	{
	};

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
	{
		// Sets the config count to 0 yet returns true and fills no configs, where the platform's
		// EGL10 writes the number of matching configs.
		if (numConfig != null && numConfig.length > 0) numConfig[0] = 0;
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap)
	{
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
	{
		return CONTEXT;
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList)
	{
		return SURFACE;
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList)
	{
		return SURFACE;
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
	{
		return SURFACE;
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		return true;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		// Returns true but leaves value untouched, where the platform writes the asked attribute
		// into value[0].
		return true;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig)
	{
		if (numConfig != null && numConfig.length > 0) numConfig[0] = 0;
		return true;
	}

	@Override
	public EGLContext eglGetCurrentContext()
	{
		return CONTEXT;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay()
	{
		return DISPLAY;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw)
	{
		return SURFACE;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay)
	{
		return DISPLAY;
	}

	@Override
	public int eglGetError()
	{
		return EGL_SUCCESS;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] majorMinor)
	{
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		return true;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name)
	{
		// Every name gives an empty string, where the platform gives the vendor, version or
		// extension text.
		return "";
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		return true;
	}

	@Override
	public boolean eglReleaseThread()
	{
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display)
	{
		return true;
	}

	@Override
	public boolean eglWaitGL()
	{
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget)
	{
		return true;
	}
}
