/*
 * The edit steps are files. getImage and getImageBySize read the newest step file, or else the
 * album record's path, unless a bitmap was set, which always wins. isChanged,
 * getOutputImageSqlInfo and getTempFilePath all derive from the histories list, and clearAllSteps
 * deletes the step files and empties both lists.
 */
package org.lasque.tusdk.modules.components.edit;
// One image of the multi-image editor: its source (album record or bitmap) and its own edit steps.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * 草稿图片
 * The histories are the image's step files, oldest first (the first is the unedited image); the brushies are
 * the steps taken back by undo, kept for redo.
 */
public class TuDraftImageWrap
{
	/** 图片数据库信息 */
	private ImageSqlInfo imageSqlInfo;
	/** 图片 */
	private Bitmap image;
	/** 编辑步骤 */
	private List<File> histories;
	/** 撤销的步骤 */
	private List<File> brushies;

	/** 图片数据库信息 */
	public ImageSqlInfo getImageSqlInfo()
	{
		return imageSqlInfo;
	}

	/** 图片数据库信息 */
	public void setImageSqlInfo(ImageSqlInfo imageSqlInfo)
	{
		this.imageSqlInfo = imageSqlInfo;
	}

	/** 图片: 设置的图片, 否则读取最后一步或原图 */
	public Bitmap getImage()
	{
		if (image != null) return image;
		String path = sourcePath();
		if (path == null) return null;
		// Decodes a new full-size bitmap on every call, with nothing cached.
		return BitmapFactory.decodeFile(path);
	}

	/** 图片 */
	public void setImage(Bitmap image)
	{
		this.image = image;
	}

	/** 指定尺寸的缩略图 */
	public Bitmap getImageBySize(int width, int height)
	{
		Bitmap bitmap;
		String path = sourcePath();
		if (image == null && path != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds-only pass reads outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles the sample size while the halved image still covers the target in both
			// directions. Example: a 4000 x 3000 file for 500 x 500 stops at 4 (1000 x 750),
			// because 8 would give 500 x 375.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height)
				options.inSampleSize *= 2;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		else
		{
			bitmap = image;
		}
		if (bitmap == null) return null;
		// The result is stretched to exactly width x height, whatever the source's aspect ratio.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 是否已编辑 */
	public boolean isChanged()
	{
		// The first step file is the unedited image, so only more than one file counts as edited.
		return histories != null && histories.size() > 1;
	}

	/** 未编辑时输出的原图数据库信息 */
	public ImageSqlInfo getOutputImageSqlInfo()
	{
		// The album record is returned only while the image is unedited; once it changes, output
		// has to come from the step files.
		return isChanged() ? null : imageSqlInfo;
	}

	/** 最后一步的文件 */
	public File getTempFilePath()
	{
		if (histories == null || histories.isEmpty()) return null;
		return histories.get(histories.size() - 1);
	}

	/** 编辑步骤 */
	public List<File> getHistories()
	{
		if (histories == null) histories = new ArrayList<File>();
		return histories;
	}

	/** 编辑步骤 */
	public void setHistories(List<File> histories)
	{
		this.histories = histories;
	}

	/** 撤销的步骤 */
	public List<File> getBrushies()
	{
		if (brushies == null) brushies = new ArrayList<File>();
		return brushies;
	}

	/** 撤销的步骤 */
	public void setBrushies(List<File> brushies)
	{
		this.brushies = brushies;
	}

	/** 删除全部步骤文件 */
	public void clearAllSteps()
	{
		// Both lists are cleared but kept, so lists obtained earlier from getHistories and
		// getBrushies stay in use, now empty.
		for (List<File> steps : new List[] { histories, brushies })
		{
			if (steps == null) continue;
			for (File file : steps)
			{
				if (file != null) file.delete();
			}
			steps.clear();
		}
	}

	/** 图片文件: 最后一步, 否则原图 */
	private String sourcePath()
	{
		File temp = getTempFilePath();
		if (temp != null) return temp.getPath();
		if (imageSqlInfo != null) return imageSqlInfo.path;
		return null;
	}
}
