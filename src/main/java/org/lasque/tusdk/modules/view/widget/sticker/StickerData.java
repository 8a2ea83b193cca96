package org.lasque.tusdk.modules.view.widget.sticker;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;
import org.lasque.tusdk.impl.utils.TuSdkFile;

/**
 * 贴纸数据
 */
public class StickerData extends JsonBaseBean implements Serializable
{
	/**
	 * Changing this value stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 9091938335566643452L;


	/** 贴图 化妆 ID */
	@DataBase(value = "sticker_id")
	public long id;

	/** 类型ID */
	@DataBase(value = "category_id")
	public long categoryId;

	/** 贴纸组ID */
	@DataBase(value = "group_id")
	public long groupId;

	/** 名称 */
	@DataBase(value = "name")
	public String name;

	/** 预览图 */
	@DataBase(value = "preivew_name")
	public String preivewName;

	/** 显示图 */
	@DataBase(value = "sticker_image_name")
	public String stickerImageName;

	/** 图像宽度 */
	@DataBase(value = "width")
	public int width;

	/** 图像高度 */
	@DataBase(value = "height")
	public int height;

	/** SDK 资源文件 */
	public TuSdkFile sdkFile;

	/**
	 * 获取图片尺寸
	 *
	 * @return the size
	 */
	public TuSdkSize size()
	{
		return TuSdkSize.create(width, height);
	}

	/**
	 * 设置图片尺寸
	 *
	 * @param size
	 *            the size to set
	 */
	public void setSize(TuSdkSize size)
	{
		// A null size leaves the current width and height unchanged.
		if (size == null) return;
		width = size.width;
		height = size.height;
	}

	/**
	 * 获取贴纸图片
	 *
	 * @param name
	 *            图片名称
	 * @return 返回贴纸图片
	 */
	public Bitmap getStickerImage(String name)
	{
		Bitmap image = null;

		// With no sdkFile there is nowhere to load from, so null is returned rather than an
		// exception thrown.
		if (sdkFile != null) image = sdkFile.getImage(name);

		return image;
	}

	/**
	 * 创建新的行为并拷贝当前数据（不含名称）
	 */
	public StickerData copy()
	{
		StickerData stickerData = new StickerData();
		stickerData.id = id;
		stickerData.categoryId = categoryId;
		stickerData.groupId = groupId;
		stickerData.preivewName = preivewName;
		stickerData.stickerImageName = stickerImageName;
		stickerData.width = width;
		stickerData.height = height;
		// The copy shares this same TuSdkFile instance. Name is left null, so the copy differs
		// from the source only in name.
		stickerData.sdkFile = sdkFile;
		return stickerData;
	}


	/**
	 * 生产一个贴纸数据
	 *
	 * @param id
	 *            贴纸ID
	 * @param categoryId
	 *            类型ID
	 * @param previewImageName
	 *            贴纸组预览图
	 * @param stickerImageName
	 *            贴纸组显示图
	 * @param width
	 *            图像宽度
	 * @param height
	 *            图像高度
	 * @param name
	 *            未使用
	 */
	public static StickerData create(long id, long categoryId, String previewImageName, String stickerImageName, int width, int height, String name)
	{
		// The name argument is never stored and sdkFile stays null, so getStickerImage on the
		// result returns null until sdkFile is assigned.
		StickerData stickerData = new StickerData();
		stickerData.id = id;
		stickerData.categoryId = categoryId;
		stickerData.preivewName = previewImageName;
		stickerData.stickerImageName = stickerImageName;
		stickerData.width = width;
		stickerData.height = height;
		return stickerData;
	}
}
