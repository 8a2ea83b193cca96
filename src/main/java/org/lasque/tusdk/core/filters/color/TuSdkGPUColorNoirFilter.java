/*
 * Black and white look: a single fragment shader replaces red, green and blue with the pixel's
 * weighted luminance and keeps alpha unchanged.
 */
package org.lasque.tusdk.core.filters.color;

// Black and white ("noir") filter: each pixel becomes its luminance.

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * 黑白滤镜
 */
public class TuSdkGPUColorNoirFilter extends SelesFilter
{
	/** 片段着色器: 亮度 (Rec. 709 权重) */
	private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;"
			+ "const mediump vec3 W = vec3(0.2125, 0.7154, 0.0721);"
			+ "void main(){ lowp vec4 c = texture2D(inputImageTexture, textureCoordinate); gl_FragColor = vec4(vec3(dot(c.rgb, W)), c.a);}";

	public TuSdkGPUColorNoirFilter()
	{
		super(FRAGMENT_SHADER);
	}
}
