/*
 * A plain holder that the SDK fills and the caller reads. Its fields are public and mostly
 * optional, and only fixedMetadata acts, bringing the Exif tags in metadata in line with the
 * bitmap in image.
 */
package org.lasque.tusdk.core;
// What a camera shot or an edit hands back: the image in its several forms and how it was made.

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.util.List;

import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * SDK 处理结果
 */
public class TuSdkResult {
	/** 图片 */
	public Bitmap image;
	/** 图片文件 */
	public File imageFile;
	/** 相册图片信息 */
	public ImageSqlInfo imageSqlInfo;
	/** 多张相册图片信息 */
	public List<ImageSqlInfo> images;

	/** 原始图片数据 (JPEG bytes from the camera) */
	public byte[] imageData;
	/** 图片方向 */
	public ImageOrientation imageOrientation;
	/** 输出尺寸 */
	public TuSdkSize outputSize;
	/** 图片比例 (width / height; 0 keeps the shot's own) */
	public float imageSizeRatio;
	/** 滤镜名称 */
	public String filterName;
	/** 滤镜参数 */
	public FilterParameter filterParams;
	/** 图片 Exif 信息 */
	public ExifInterface metadata;

	/**
	 * 修正 Exif 信息: once {@link #image} holds the processed picture, the metadata says it is
	 * upright and gives its size.
	 */
	public void fixedMetadata() {
		// Without metadata there is nothing to correct.
		if (metadata == null) return;
		metadata.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
		// Orientation is reset even without a bitmap; only the size tags need one.
		if (image == null) return;
		// setAttribute changes the tags only in memory; they reach a file only when saveAttributes
		// is called.
		metadata.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(image.getWidth()));
		metadata.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(image.getHeight()));
	}
}
