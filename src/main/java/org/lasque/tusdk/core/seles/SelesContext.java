package org.lasque.tusdk.core.seles;

// Per-EGL-context state of the pipeline: program cache and framebuffer cache.

import android.opengl.EGL14;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Seles GL context. One instance belongs to each EGL context and is found from the EGL context
 * current on the calling thread, so the static calls must run on a GL thread. An instance is
 * made on first use (or by {@link #createEGLContext}); {@link #destroyContext} releases it.
 */
public class SelesContext {
	/** A target of a {@link org.lasque.tusdk.core.seles.sources.SelesOutput}: takes frames at a texture index */
	public interface SelesInput {
		/** A new frame is in the framebuffer given before */
		void newFrameReady(long frameTime, int textureIndex);

		/** The framebuffer the next frame comes in; a user locks it and unlocks it when drawn */
		void setInputFramebuffer(SelesFramebuffer newInputFramebuffer, int textureIndex);

		/** The texture index the next added source gets */
		int nextAvailableTextureIndex();

		void setInputSize(TuSdkSize newSize, int textureIndex);

		void setInputRotation(ImageOrientation newInputRotation, int textureIndex);

		boolean isEnabled();
	}

	private static final Map<android.opengl.EGLContext, SelesContext> sContexts = new HashMap<android.opengl.EGLContext, SelesContext>();

	private final Map<String, SelesGLProgram> mPrograms = new HashMap<String, SelesGLProgram>();
	private final SelesFramebufferCache mFramebufferCache = new SelesFramebufferCache();

	/** The EGL context current on this thread, as EGL10 sees it */
	public static EGLContext currentEGLContext() {
		return ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
	}

	/** The key of the EGL context current on this thread: the same context seen through EGL14 */
	private static android.opengl.EGLContext currentKey() {
		return EGL14.eglGetCurrentContext();
	}

	/**
	 * Makes the Seles context of an EGL context, if it has none.
	 * @param eglContext the EGL context current on this thread
	 */
	public static void createEGLContext(EGLContext eglContext) {
		currentContext();
	}

	/**
	 * Releases the Seles context of an EGL context: its programs and pooled framebuffers.
	 * @param eglContext the EGL context current on this thread
	 */
	public static void destroyContext(EGLContext eglContext) {
		destroyCurrentContext();
	}

	/** Releases the Seles context of the EGL context current on this thread */
	public static void destroyCurrentContext() {
		SelesContext context;
		synchronized (SelesContext.class) {
			context = sContexts.remove(currentKey());
		}
		if (context == null) return;

		for (SelesGLProgram program : context.mPrograms.values()) program.destory();
		context.mPrograms.clear();
		context.mFramebufferCache.purge();
	}

	/** The Seles context of the current EGL context, made on first use */
	public static synchronized SelesContext currentContext() {
		android.opengl.EGLContext eglContext = currentKey();
		SelesContext context = sContexts.get(eglContext);
		if (context == null) {
			context = new SelesContext();
			sContexts.put(eglContext, context);
		}
		return context;
	}

	/** The program of these shaders, made (not yet linked) on first use in this context */
	public static SelesGLProgram program(String vertexShader, String fragmentShader) {
		SelesContext context = currentContext();
		String key = vertexShader + "\u0000" + fragmentShader;
		synchronized (context) {
			SelesGLProgram program = context.mPrograms.get(key);
			if (program == null || program.isDestroyed()) {
				program = new SelesGLProgram(vertexShader, fragmentShader);
				context.mPrograms.put(key, program);
			}
			return program;
		}
	}

	/** The program of these shaders with the attributes position and inputTextureCoordinate, linked on first use; null when it does not link */
	public static SelesGLProgram linkedProgram(String vertexShader, String fragmentShader) {
		SelesGLProgram program = program(vertexShader, fragmentShader);
		if (program.isInitialized()) return program;
		program.addAttribute("position");
		program.addAttribute("inputTextureCoordinate");
		if (program.link()) return program;
		TLog.e("Seles program link failed: %s / %s", program.getProgramLog(), program.getFragmentShaderLog());
		return null;
	}

	/** Uses a program (always: callers also unbind programs with glUseProgram(0)) */
	public static void setActiveShaderProgram(SelesGLProgram program) {
		if (program == null) return;
		program.use();
	}

	public static SelesFramebufferCache sharedFramebufferCache() {
		return currentContext().mFramebufferCache;
	}

	/** Hands back a framebuffer kept out of reference counting */
	public static void recycleFramebuffer(SelesFramebuffer framebuffer) {
		sharedFramebufferCache().recycleFramebuffer(framebuffer);
	}

	public static void returnFramebufferToCache(SelesFramebuffer framebuffer) {
		sharedFramebufferCache().returnFramebufferToCache(framebuffer);
	}
}
