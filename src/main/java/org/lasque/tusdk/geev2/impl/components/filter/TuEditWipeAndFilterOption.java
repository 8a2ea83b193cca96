/*
 * Factory that returns a new, unconfigured wipe-and-filter editor fragment on each call.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

// Settings of the wipe-and-filter editor.

/**
 * 涂抹滤镜选项
 */
public class TuEditWipeAndFilterOption
{
	/** 创建涂抹滤镜界面 */
	public TuEditWipeAndFilterFragment fragment()
	{
		return new TuEditWipeAndFilterFragment();
	}
}
