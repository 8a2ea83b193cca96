/*
 * Adds a soft bright spot in one fragment shader pass. The added brightness falls from 0.5 at
 * (0.3, 0.3) to nothing at distance 0.6; at distance 0.3, smoothstep gives 0.5 and 0.25 is added.
 * Each channel is capped at 1.
 */
package org.lasque.tusdk.core.filters.light;

// Light glare filter: a soft bright spot added towards the upper left of the image.

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * 光斑滤镜
 */
public class TuSdkLightGlareFilter extends SelesFilter
{
	/** 片段着色器: 以 (0.3, 0.3) 为中心的柔和光斑 */
	private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;"
			+ "void main(){ lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);"
			+ " mediump float g = 0.5 * (1.0 - smoothstep(0.0, 0.6, distance(textureCoordinate, vec2(0.3, 0.3))));"
			+ " gl_FragColor = vec4(min(c.rgb + vec3(g), vec3(1.0)), c.a);}";

	public TuSdkLightGlareFilter()
	{
		super(FRAGMENT_SHADER);
	}
}
