/*
 * Creates an aperture editor with its default focus and blur; this option holds no settings of its
 * own.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

// Settings of the aperture (depth of field) editor.

/**
 * 大光圈选项
 */
public class TuEditApertureOption
{
	/** 创建大光圈界面 */
	public TuEditApertureFragment fragment()
	{
		return new TuEditApertureFragment();
	}
}
