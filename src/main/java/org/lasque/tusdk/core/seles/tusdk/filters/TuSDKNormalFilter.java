/*
 * It declares nothing beyond a no-argument constructor, so every behaviour comes from SelesFilter.
 */
package org.lasque.tusdk.core.seles.tusdk.filters;

// The "Normal" (original image) filter: passes its input through unchanged.

import org.lasque.tusdk.core.seles.filters.SelesFilter;

/**
 * 原图滤镜
 */
public class TuSDKNormalFilter extends SelesFilter
{
	public TuSDKNormalFilter()
	{
		super();
	}
}
