/*
 * Holds one sticker group as parsed from JSON: each public field is filled from the key named in
 * its DataBase annotation, and the class is Serializable so a group can be kept inside sticker
 * effect data.
 */
package org.lasque.tusdk.modules.view.widget.sticker;

// A group of stickers shown together (one live sticker set), as listed in the SDK config.

import java.io.Serializable;
import java.util.ArrayList;

import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;

/**
 * 贴纸组
 */
public class StickerGroup extends JsonBaseBean implements Serializable
{
	/** 序列版本UID */
	private static final long serialVersionUID = -2373498375474950374L;

	/** 贴纸组ID */
	@DataBase("id")
	public long groupId;

	/** 分类ID */
	@DataBase("category_id")
	public long categoryId;

	/** 名称 (字符串资源名) */
	@DataBase("name")
	public String name;

	/** 是否依赖人脸特征定位 */
	@DataBase("face_feature")
	public boolean faceFeature;

	/** 贴纸列表 */
	@DataBase("stickers")
	public ArrayList<StickerData> stickers;

	/**
	 * 是否需要人脸特征 (贴纸定位在人脸上)
	 *
	 * @return 是否需要人脸特征
	 */
	public boolean requireFaceFeature()
	{
		// Returns the stored flag as parsed; the stickers in the list are not consulted.
		return faceFeature;
	}
}
