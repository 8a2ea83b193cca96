/*
 * Whitening filter whose strength is held in mWhitening and sent to the shader's whitening uniform
 * on every draw. Changes arrive through the FilterParameter interface: getParameter lazily builds
 * a parameter with the current strength and the range 0..1, callers edit it, and submitParameter
 * copies the value back. In the shader a channel of 0.5 screens to 0.75, so strength 0.5 gives
 * 0.625.
 */
package org.lasque.tusdk.core.filters.skin;

// Skin whitening filter: brightens the image by a screen blend with itself, by the "whitening"
// parameter (0..1).

import android.opengl.GLES20;

import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * 美白滤镜
 */
public class TuSdkSkinWhiteningFilter extends SelesFilter implements FilterParameter.FilterParameterInterface
{
	/** 参数: 美白程度 */
	public static final String ARG_WHITENING = "whitening";

	/** 片段着色器: 与自身滤色混合, 按 whitening 程度 */
	private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;uniform lowp float whitening;"
			+ "void main(){ lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);"
			+ " lowp vec3 screen = vec3(1.0) - (vec3(1.0) - c.rgb) * (vec3(1.0) - c.rgb);"
			+ " gl_FragColor = vec4(mix(c.rgb, screen, whitening), c.a);}";

	/** 美白程度 */
	private float mWhitening = 0.5f;
	/** 美白程度 uniform */
	private int mWhiteningUniform = -1;
	/** 滤镜参数 */
	private FilterParameter mParameter;

	public TuSdkSkinWhiteningFilter()
	{
		super(FRAGMENT_SHADER);
	}

	@Override
	public void onInitOnGLThread()
	{
		super.onInitOnGLThread();
		// The location stays -1 when there is no program, and GL ignores uploads to location -1.
		if (mFilterProgram != null) mWhiteningUniform = mFilterProgram.uniformIndex("whitening");
	}

	@Override
	protected void setUniformsForProgramAtIndex(int programIndex)
	{
		GLES20.glUniform1f(mWhiteningUniform, mWhitening);
	}

	/**
	 * 美白程度
	 */
	public float getWhitening()
	{
		return mWhitening;
	}

	@Override
	public void setParameter(FilterParameter parameter)
	{
		// Replaces the parameter but changes nothing until submitParameter runs.
		mParameter = parameter;
	}

	@Override
	public FilterParameter getParameter()
	{
		if (mParameter == null)
		{
			mParameter = new FilterParameter();
			mParameter.appendFloatArg(ARG_WHITENING, mWhitening, 0f, 1f);
		}
		return mParameter;
	}

	/** 应用参数中的所有值 */
	@Override
	public void submitParameter()
	{
		if (mParameter == null) return;
		for (FilterParameter.FilterArg arg : mParameter.getArgs())
		{
			// Only the whitening key is read and other args are ignored; the new value is used
			// from the next draw.
			if (ARG_WHITENING.equals(arg.getKey())) mWhitening = arg.getValue();
		}
	}
}
