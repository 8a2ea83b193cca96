/*
 * Holds the ordered list of tools a single-image edit screen offers, building the default list on
 * first read and letting callers replace it.
 */
package org.lasque.tusdk.modules.components.edit;
// Base of the single-image edit hub: an image screen with the list of tools its action bar offers.

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lasque.tusdk.impl.activity.TuImageResultFragment;

/**
 * 图片编辑控制器基类
 */
public abstract class TuEditFragmentBase extends TuImageResultFragment
{
	/** 功能模块 */
	private List<TuEditActionType> modules;

	/** 功能模块 (默认: 裁剪, 涂抹滤镜, 旋转, 大光圈) */
	public List<TuEditActionType> getModules()
	{
		// A null list, including one set through setModules(null), is rebuilt with the four
		// defaults on the next read.
		if (modules == null)
		{
			modules = new ArrayList<TuEditActionType>(Arrays.asList(TuEditActionType.TypeCuter,
					TuEditActionType.TypeWipeFilter, TuEditActionType.TypeTurn, TuEditActionType.TypeAperture));
		}
		return modules;
	}

	/** 功能模块 */
	public void setModules(List<TuEditActionType> modules)
	{
		this.modules = modules;
	}
}
