/*
 * Holds the mask of ratios the crop editor offers and hands it to each editor that fragment
 * creates.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

// Settings of the crop editor: the ratios it offers.

import org.lasque.tusdk.core.utils.image.RatioType;

/**
 * 裁剪选项
 */
public class TuEditCuterOption
{
	/** 比例类型 (RatioType values or'ed; one type fixes the ratio) */
	private int ratioType = RatioType.ratio_orgin | RatioType.ratio_1_1 | RatioType.ratio_2_3 | RatioType.ratio_3_4
			| RatioType.ratio_9_16;

	/** 比例类型 */
	public int getRatioType()
	{
		return ratioType;
	}

	/** 比例类型 */
	public void setRatioType(int ratioType)
	{
		this.ratioType = ratioType;
	}

	/** 创建裁剪界面 */
	public TuEditCuterFragment fragment()
	{
		TuEditCuterFragment fragment = new TuEditCuterFragment();
		// The value is copied at creation, so a later setRatioType does not reach editors already
		// made; the editor makes the first listed ratio current.
		fragment.setRatioType(getRatioType());
		return fragment;
	}
}
