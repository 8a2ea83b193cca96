/*
 * A serializable sticker category read from JSON, where the id field carries the category's type
 * value and the groups field fills datas.
 */
package org.lasque.tusdk.modules.view.widget.sticker;

// A sticker category of the catalogue: its id is its type and it holds sticker groups.

import java.io.Serializable;
import java.util.ArrayList;

import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;

/**
 * 贴纸分类
 */
public class StickerCategory extends JsonBaseBean implements Serializable
{
	/** 序列版本UID */
	private static final long serialVersionUID = 7290837452394757181L;

	/**
	 * 分类类型 (分类ID)
	 */
	public enum StickerCategoryType
	{
		/** 普通贴纸 */
		StickerCategoryNormal(1),
		/** 智能 (动态) 贴纸 */
		StickerCategorySmart(2);

		/** 类型值 */
		private final long mValue;

		StickerCategoryType(long value)
		{
			// Each type keeps the id value that a category of that type carries: 1 for normal
			// stickers and 2 for smart stickers.
			mValue = value;
		}

		/** 类型值 */
		public long getValue()
		{
			return mValue;
		}
	}

	/** 分类ID */
	@DataBase("id")
	public long id;

	/** 名称 (字符串资源名) */
	@DataBase("name")
	public String name;

	/** 贴纸组列表 */
	@DataBase("groups")
	public ArrayList<StickerGroup> datas;
}
