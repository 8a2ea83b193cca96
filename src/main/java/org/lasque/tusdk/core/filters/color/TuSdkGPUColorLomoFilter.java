/*
 * Lomo look in one fragment shader pass: saturation is pushed beyond the original colour, and each
 * pixel is darkened by its squared distance from the image centre.
 */
package org.lasque.tusdk.core.filters.color;

// Lomo filter: stronger saturation with darkened corners (vignette).

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * Lomo 滤镜
 */
public class TuSdkGPUColorLomoFilter extends SelesFilter
{
	/** 片段着色器: 饱和度 1.3, 边角按到中心距离变暗 */
	private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;"
			+ "const mediump vec3 W = vec3(0.2125, 0.7154, 0.0721);"
			+ "void main(){ lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);"
			+ " mediump vec2 d = textureCoordinate - vec2(0.5);"
			+ " lowp vec3 s = mix(vec3(dot(c.rgb, W)), c.rgb, 1.3);"
			+ " gl_FragColor = vec4(clamp(s * (1.0 - dot(d, d) * 1.2), 0.0, 1.0), c.a);}";

	/**
	 * Worked through: at the centre the darkening factor is 1.0. At a corner d = (0.5, 0.5), so
	 * dot(d, d) = 0.5 and the factor is 1 - 0.6 = 0.4, before the result is clamped to 0..1.
	 */
	public TuSdkGPUColorLomoFilter()
	{
		super(FRAGMENT_SHADER);
	}
}
