package org.lasque.tusdk.modules.view.widget.sticker;

// The local sticker catalogue: categories, groups and stickers read from the SDK config, and the groups
// downloaded before; sticker images are plain files in the SDK bundle's assets.

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.impl.utils.TuSdkFile;

/**
 * 本地贴纸包
 */
public class StickerLocalPackage
{
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = "sticker";

	/** 贴纸图片来源: SDK 资源包 stickers 目录中的普通图片 */
	private static final TuSdkFile STICKER_ASSETS = new TuSdkFile(TuSdkBundle.sdkBundle("stickers", ""))
	{
		@Override
		public Bitmap getImage(String key)
		{
			return TuSdkContext.getAssetsBitmap(TuSdkBundle.sdkBundle("stickers", key));
		}
	};

	/** 单例 */
	private static final StickerLocalPackage mInstance = new StickerLocalPackage();

	/** 贴纸分类 */
	private final List<StickerCategory> mCategories = new ArrayList<StickerCategory>();

	/**
	 * 本地贴纸包
	 *
	 * @return 单例
	 */
	public static StickerLocalPackage shared()
	{
		return mInstance;
	}

	/**
	 * 按配置载入贴纸分类, 然后已下载的贴纸组
	 *
	 * @param configs SDK 配置
	 * @return 单例
	 */
	public static StickerLocalPackage init(TuSdkConfigs configs)
	{
		mInstance.load(configs);
		mInstance.loadDownloads();
		return mInstance;
	}

	private StickerLocalPackage()
	{
	}

	/**
	 * 载入配置中的分类; 贴纸组与贴纸记下所属的分类与组
	 */
	private synchronized void load(TuSdkConfigs configs)
	{
		mCategories.clear();
		if (configs == null || configs.stickerCategories == null) return;

		for (StickerCategory category : configs.stickerCategories)
		{
			if (category.datas == null) category.datas = new ArrayList<StickerGroup>();
			for (StickerGroup group : category.datas)
			{
				group.categoryId = category.id;
				linkStickers(group);
			}
			mCategories.add(category);
		}
	}

	/** 载入已下载的贴纸组 */
	private synchronized void loadDownloads()
	{
		for (TuSdkDownloadItem item : TuSdkDownloadManger.downloaded(DOWNLOAD_TYPE))
		{
			StickerGroup group = TuSdkDownloadManger.read(item, StickerGroup.class);
			if (group == null) continue;
			group.groupId = item.id;
			appendDownloadedGroup(group);
		}
	}

	/** 贴纸记下所属的分类与组, 及图片来源 */
	private static void linkStickers(StickerGroup group)
	{
		if (group.stickers == null) return;
		for (StickerData sticker : group.stickers)
		{
			sticker.categoryId = group.categoryId;
			sticker.groupId = group.groupId;
			sticker.sdkFile = STICKER_ASSETS;
		}
	}

	/**
	 * 加入下载的贴纸组 (替换同ID的组); 分类不存在时新建
	 *
	 * @param group 下载的贴纸组 (categoryId 为所属分类)
	 */
	public synchronized void appendDownloadedGroup(StickerGroup group)
	{
		StickerCategory category = getCategory(group.categoryId);
		if (category == null)
		{
			category = new StickerCategory();
			category.id = group.categoryId;
			category.datas = new ArrayList<StickerGroup>();
			mCategories.add(category);
		}
		StickerGroup old = getStickerGroup(group.groupId);
		if (old != null) getCategory(old.categoryId).datas.remove(old);
		linkStickers(group);
		category.datas.add(group);
	}

	/**
	 * 所有贴纸分类
	 *
	 * @return 贴纸分类列表
	 */
	public synchronized List<StickerCategory> getCategories()
	{
		return new ArrayList<StickerCategory>(mCategories);
	}

	/**
	 * 获取贴纸分类
	 *
	 * @param categoryId 分类ID
	 * @return 贴纸分类, 未找到时为 null
	 */
	public synchronized StickerCategory getCategory(long categoryId)
	{
		for (StickerCategory category : mCategories)
		{
			if (category.id == categoryId) return category;
		}
		return null;
	}

	/**
	 * 获取贴纸组
	 *
	 * @param groupId 贴纸组ID
	 * @return 贴纸组, 未找到时为 null
	 */
	public synchronized StickerGroup getStickerGroup(long groupId)
	{
		for (StickerCategory category : mCategories)
		{
			for (StickerGroup group : category.datas)
			{
				if (group.groupId == groupId) return group;
			}
		}
		return null;
	}
}
