/*
 * Collects the single-image editor's save targets, an optional list of tools, and the settings of
 * its crop, wipe-and-filter, aperture and rotate tools. Unlike the multi-image option, saving to a
 * temporary file starts off here. Each tool's settings object is created on first request and then
 * reused, so changes made through the returned object stay on this option. fragment builds an
 * editor that receives this option object itself, along with copies of the save flags.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

// Settings of the single-image editor: where its result is saved, its tools, and each tool's own settings.

import java.util.List;

import org.lasque.tusdk.geev2.impl.components.filter.TuEditApertureOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditWipeAndFilterOption;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

/**
 * 图片编辑选项
 */
public class TuEditOption
{
	/** 保存到临时文件 */
	private boolean saveToTemp;
	/** 保存到相册 */
	private boolean saveToAlbum;
	/** 功能模块 (null: the editor's default) */
	private List<TuEditActionType> modules;

	/**
	 * Each tool option stays null until its accessor first asks for it; after that the same
	 * instance is returned every time.
	 */
	private TuEditCuterOption editCuterOption;
	private TuEditWipeAndFilterOption editWipeAndFilterOption;
	private TuEditApertureOption editApertureOption;
	private TuEditTurnOption editTurnOption;

	/** 保存到临时文件 */
	public void setSaveToTemp(boolean saveToTemp)
	{
		this.saveToTemp = saveToTemp;
	}

	/** 保存到相册 */
	public void setSaveToAlbum(boolean saveToAlbum)
	{
		this.saveToAlbum = saveToAlbum;
	}

	/** 功能模块 */
	public void setModules(List<TuEditActionType> modules)
	{
		this.modules = modules;
	}

	/** 裁剪选项 */
	public TuEditCuterOption editCuterOption()
	{
		if (editCuterOption == null) editCuterOption = new TuEditCuterOption();
		return editCuterOption;
	}

	/** 涂抹滤镜选项 */
	public TuEditWipeAndFilterOption editWipeAndFilterOption()
	{
		if (editWipeAndFilterOption == null) editWipeAndFilterOption = new TuEditWipeAndFilterOption();
		return editWipeAndFilterOption;
	}

	/** 大光圈选项 */
	public TuEditApertureOption editApertureOption()
	{
		if (editApertureOption == null) editApertureOption = new TuEditApertureOption();
		return editApertureOption;
	}

	/** 旋转选项 */
	public TuEditTurnOption editTurnFragmentOption()
	{
		if (editTurnOption == null) editTurnOption = new TuEditTurnOption();
		return editTurnOption;
	}

	/** 创建图片编辑界面 */
	public TuEditFragment fragment()
	{
		TuEditFragment fragment = new TuEditFragment();
		// The editor is given this object itself rather than copies of the tool options.
		fragment.setEditOption(this);
		fragment.setSaveToTemp(saveToTemp);
		fragment.setSaveToAlbum(saveToAlbum);
		if (modules != null) fragment.setModules(modules);
		return fragment;
	}
}
