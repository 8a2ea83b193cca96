package org.lasque.tusdk.core;
// The SDK's shipped configuration (TuSDK.bundle/others/lsq_tusdk_configs.json): filter groups and sticker categories.

import java.util.ArrayList;

import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;

/**
 * SDK 配置
 */
public class TuSdkConfigs extends JsonBaseBean {
	/** 滤镜分组 */
	@DataBase("filter_groups")
	public ArrayList<FilterGroup> filterGroups;

	/** 贴纸分类 */
	@DataBase("sticker_categories")
	public ArrayList<StickerCategory> stickerCategories;
}
