/*
 * Compiles a vertex and a fragment shader into one program, binds each attribute to its position
 * in the list of added names, and then links. Compile and link failures do not throw: the shader
 * is left at 0 or the link returns false, with the GL log kept for the getters. After a link the
 * shaders are deleted and the program is marked initialized; drawTexture then draws a textured
 * quad with it, and destory deletes it for good.
 */
package org.lasque.tusdk.core.seles;

// A GLSL program: compiles a vertex and a fragment shader, binds attributes and links.

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.utils.TLog;

/**
 * Shader program. Built on the GL thread; attributes are bound to their index in the order they
 * are added, so they must be added before {@link #link()}.
 */
public class SelesGLProgram {
	/**
	 * An attribute's index in this list is also its bound location.
	 */
	private final List<String> mAttributes = new ArrayList<String>();
	private int mProgram;
	private int mVertShader;
	private int mFragShader;
	private boolean mInitialized;
	private boolean mDestroyed;
	private String mVertexShaderLog;
	private String mFragmentShaderLog;
	private String mProgramLog;

	public SelesGLProgram(String vertexShader, String fragmentShader) {
		mProgram = GLES20.glCreateProgram();
		mVertShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		if (mVertShader == 0) TLog.e("Failed to compile vertex shader: %s", mVertexShaderLog);
		mFragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		if (mFragShader == 0) TLog.e("Failed to compile fragment shader: %s", mFragmentShaderLog);

		GLES20.glAttachShader(mProgram, mVertShader);
		GLES20.glAttachShader(mProgram, mFragShader);
	}

	/** Compiles one shader; 0 on failure, the log kept for the getters */
	private int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == GLES20.GL_TRUE) return shader;

		String log = GLES20.glGetShaderInfoLog(shader);
		if (type == GLES20.GL_VERTEX_SHADER) mVertexShaderLog = log;
		else mFragmentShaderLog = log;
		// A failed shader is deleted at once and reported as 0, which makes link() refuse.
		GLES20.glDeleteShader(shader);
		return 0;
	}

	/** True once linked: attributes may no longer be added */
	public boolean isInitialized() {
		return mInitialized;
	}

	public void addAttribute(String attributeName) {
		// Repeated names are ignored, so every name keeps the index it first got.
		if (mAttributes.contains(attributeName)) return;
		mAttributes.add(attributeName);
		// Bindings take effect at the next link; as linkedProgram adds them, position gets 0 and
		// inputTextureCoordinate gets 1.
		GLES20.glBindAttribLocation(mProgram, mAttributes.size() - 1, attributeName);
	}

	public int attributeIndex(String attributeName) {
		return mAttributes.indexOf(attributeName);
	}

	public int uniformIndex(String uniformName) {
		return GLES20.glGetUniformLocation(mProgram, uniformName);
	}

	/** Links the program; false when a shader failed to compile or the link failed */
	public boolean link() {
		if (mVertShader == 0 || mFragShader == 0) return false;

		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			// On failure the shaders stay attached and the program uninitialized, so link can be
			// tried again.
			mProgramLog = GLES20.glGetProgramInfoLog(mProgram);
			return false;
		}

		// A linked program keeps its compiled code, so the shader objects are no longer needed.
		deleteShaders();
		mInitialized = true;
		return true;
	}

	private void deleteShaders() {
		if (mVertShader != 0) GLES20.glDeleteShader(mVertShader);
		if (mFragShader != 0) GLES20.glDeleteShader(mFragShader);
		mVertShader = 0;
		mFragShader = 0;
	}

	public void use() {
		GLES20.glUseProgram(mProgram);
	}

	/** Draws a texture (of this target, sampled at this unit) through this program as a triangle strip of four vertices */
	public void drawTexture(int target, int texture, int unit, FloatBuffer vertices, FloatBuffer coordinates) {
		int position = attributeIndex("position");
		int coordinate = attributeIndex("inputTextureCoordinate");
		// The program must already be in use, since glUniform1i sets the sampler of the current
		// program; the sampler takes the unit number, for example 1 for GL_TEXTURE1.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(target, texture);
		GLES20.glUniform1i(uniformIndex("inputImageTexture"), unit);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(coordinate);
		// Two tightly packed floats per vertex; the four vertices draw two triangles, and the
		// arrays stay enabled afterwards.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, coordinates);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glBindTexture(target, 0);
	}

	public String getVertexShaderLog() {
		return mVertexShaderLog;
	}

	public String getFragmentShaderLog() {
		return mFragmentShaderLog;
	}

	public String getProgramLog() {
		return mProgramLog;
	}

	/** Deletes the GL program (spelled as its callers spell it) */
	public void destory() {
		deleteShaders();
		if (mProgram != 0) GLES20.glDeleteProgram(mProgram);
		mProgram = 0;
		mInitialized = false;
		mDestroyed = true;
	}

	/** A destroyed program is no longer handed out by SelesContext */
	boolean isDestroyed() {
		return mDestroyed;
	}
}
