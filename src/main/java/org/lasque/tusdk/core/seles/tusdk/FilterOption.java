/*
 * Holds one filter's settings, filled from JSON through the DataBase key mappings or set by hand
 * for the built-in entry, along with the bundle file the filter came from. getFilter turns
 * filterType into a new rendering filter. getTextureImage reads a texture from assets or through
 * the filter file, depending on encryptType. copy builds an option whose list fields are fresh
 * copies. Two options are equal when their names match ignoring case.
 */
package org.lasque.tusdk.core.seles.tusdk;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLomoFilter;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLookupFilter;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorNoirFilter;
import org.lasque.tusdk.core.filters.light.TuSdkLightGlareFilter;
import org.lasque.tusdk.core.filters.skin.TuSdkSkinWhiteningFilter;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKNormalFilter;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKParticleFilter;
import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;
import org.lasque.tusdk.impl.utils.TuSdkFile;

/**
 * 滤镜选项对象
 */
public class FilterOption extends JsonBaseBean implements Serializable
{
	/** 滤镜ID */
	@DataBase("filter_id")
	public long id;

	/** 滤镜代号 */
	@DataBase("code")
	public String code;

	/** 滤镜名称 */
	@DataBase("name")
	public String name;

	/** 滤镜分组ID */
	@DataBase("group_id")
	public long groupId;

	/** 是否禁止实时渲染 (相机中不显示) */
	@DataBase("disable_runtime")
	public boolean disableRuntime;
	
	/** 滤镜类型 */
	@DataBase("filter_type")
	public int filterType;
	
	/** 滤镜配置 */
	@DataBase("configs")
	public ArrayList<String> configs;
	
	/** 滤镜纹理 */
	@DataBase("textures")
	public ArrayList<String> textures;
	
	/** 滤镜纹理是否作为滤镜输入 */
	@DataBase("textures_keep_input")
	public boolean texturesKeepInput;
	
	@DataBase("can_definition")
	public boolean canDefinition;
	
	/** 加密类型 */
	@DataBase("encrypt_type")
	public int encryptType;
	
	/** 是否内置滤镜 */
	public boolean isInternal;
	
	/** 滤镜文件 */
	public TuSdkFile sdkFile;
	
	/**
	 * 滤镜纹理
	 * 
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getTextures()
	{
		// Returns a new list so callers can change it without touching this option; a null list is
		// returned as null.
		if (textures != null) return new ArrayList<String>(textures);
		return textures;
	}
	
	/**
	 * 滤镜配置
	 * 
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getConfigs()
	{
		if (configs != null) return new ArrayList<String>(configs);
		return configs;
	}
	
	/**
	 * 获取滤镜纹理图片
	 * 
	 * @param textureName
	 *            纹理文件名
	 * @return Bitmap
	 */
	public Bitmap getTextureImage(String textureName)
	{
		// Encrypt type 0 loads the texture from assets by its bundle path; any other type goes
		// through the filter file. That yields null when there is no file, as with the built-in
		// Normal entry (encryptType 1, no sdkFile).
		if (encryptType == 0) return TuSdkContext.getAssetsBitmap(TuSdkBundle.sdkBundleTexture(textureName));
		if (sdkFile != null) return sdkFile.getImage(textureName);
		return null;
	}
	
	/** 序列版本UID */
	private static final long serialVersionUID = -4968925307822656406L;

	/**
	 * 判断滤镜是否相同
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof FilterOption)
		{
			// Only the names count, so "Normal" equals "normal" even if every other field differs.
			return this.name.equalsIgnoreCase(((FilterOption) o).name);
		}
		return false;
	}
	
	/**
	 * 复制
	 * 
	 * @return FilterOption  滤镜选项对象
	 */
	public FilterOption copy()
	{
		FilterOption option = new FilterOption();
		option.id = this.id;
		option.code = this.code;
		option.name = this.name;
		option.groupId = this.groupId;
		option.disableRuntime = this.disableRuntime;
		option.filterType = this.filterType;
		// The list getters give the copy its own lists, while sdkFile stays shared by both
		// options.
		option.textures = this.getTextures();
		option.configs = this.getConfigs();
		option.texturesKeepInput = this.texturesKeepInput;
		option.canDefinition = this.canDefinition;
		option.encryptType = this.encryptType;
		option.isInternal = this.isInternal;
		option.sdkFile = this.sdkFile;
		return option;
	}
	
	/**
	 * 获取滤镜对象
	 * 
	 * @return SelesFilter
	 */
	public SelesFilter getFilter()
	{
		// Each call builds a new filter instance; for example 0x10 gives a lookup filter and 0x20
		// a Lomo filter.
		switch (filterType)
		{
			// 普通滤镜
			case 0x00:
				return new TuSDKNormalFilter();
			// 肤色调节
			case 0x60:
				return new TuSdkSkinWhiteningFilter();
			case 0xf0:
				return new TuSdkGPUColorNoirFilter();
			// 查找表
			case 0x10:
				return new TuSdkGPUColorLookupFilter();
			// 光斑
			case 0x40:
				return new TuSdkLightGlareFilter();
			// Lomo
			case 0x20:
				return new TuSdkGPUColorLomoFilter();
			// 粒子特效
			case 0x30:
				return new TuSDKParticleFilter();
		}
		// Any type not listed above, such as 0x50, yields null.
		return null;
	}
}
