/*
 * Keeps the edit steps of the image being edited as JPEG files in the app temp folder and shows
 * the current one, which is the last entry of histories. When the base finishes loading the image,
 * the unedited image is saved as step one. Undo, redo and auto adjust then move files between
 * histories and brushies. Decoding and saving run on worker threads, and results come back on the
 * UI thread. Each change calls refreshStepStates so a subclass can update its step buttons.
 */
package org.lasque.tusdk.modules.components.edit;
// Base of the multi-image editor screen: the current image's edit steps (undo, redo, auto adjust) and its preview.

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;

/**
 * 多图编辑控制器基类
 * Each step is a file; the first is the unedited image, written when the image is first loaded. Undo moves
 * the last step to the redo list (the brushies), redo moves it back, and a new step clears the redo list.
 * The step count is capped: beyond it the oldest edit after the unedited image is dropped.
 */
public abstract class TuEditMultipleFragmentBase extends TuImageResultFragment
{
	/** 最多步骤数 */
	private int limitHistoryCount = 5;
	/** 编辑步骤 */
	private List<File> histories = new ArrayList<File>();
	/** 撤销的步骤 */
	private List<File> brushies = new ArrayList<File>();
	/** 功能模块 */
	private List<TuEditActionType> modules;
	/** 预览视图 */
	private ImageView preview;

	/** 最多步骤数 */
	public void setLimitHistoryCount(int limitHistoryCount)
	{
		this.limitHistoryCount = limitHistoryCount;
	}

	/** 编辑步骤 */
	public List<File> getHistories()
	{
		// Returns the live list, not a copy, so changes made through it skip both the step cap and
		// the step-state callback.
		return histories;
	}

	/** 编辑步骤 */
	public void setHistories(List<File> histories)
	{
		// A null list is replaced with an empty one because the step methods call size and isEmpty
		// on it directly; a non-null list is kept by reference.
		this.histories = histories == null ? new ArrayList<File>() : histories;
	}

	/** 撤销的步骤 */
	public List<File> getBrushies()
	{
		return brushies;
	}

	/** 撤销的步骤 */
	public void setBrushies(List<File> brushies)
	{
		this.brushies = brushies == null ? new ArrayList<File>() : brushies;
	}

	/** 禁用步骤保存 (隐藏步骤按钮; steps are always kept here) */
	public boolean isDisableStepsSave()
	{
		return false;
	}

	/** 功能模块 (默认: 编辑, 贴纸, 滤镜, 美肤, 调节, 涂抹) */
	public List<TuEditActionType> getModules()
	{
		if (modules == null)
		{
			modules = new ArrayList<TuEditActionType>(Arrays.asList(TuEditActionType.TypeEdit, TuEditActionType.TypeSticker,
					TuEditActionType.TypeFilter, TuEditActionType.TypeSkin, TuEditActionType.TypeAdjust, TuEditActionType.TypeSmudge));
		}
		return modules;
	}

	/** 功能模块 */
	public void setModules(List<TuEditActionType> modules)
	{
		this.modules = modules;
	}

	/** 预览视图 */
	public ImageView getPreview()
	{
		// Only a found view is cached, so a null result makes the id lookup run again on the next
		// call.
		if (preview == null) preview = getViewById("lsq_imageView");
		return preview;
	}

	/** 需要读取相册图片的权限 */
	@Override
	protected String[] getRequiredPermissions()
	{
		// READ_MEDIA_IMAGES replaced READ_EXTERNAL_STORAGE for reading images from Android 13 (API
		// 33), so the running version picks which one is asked for.
		return new String[] { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE };
	}

	/** 最后一步 (无步骤时为 null) */
	public File getLastSteps()
	{
		if (histories.isEmpty()) return null;
		return histories.get(histories.size() - 1);
	}

	/** 添加一步 (清空重做列表) */
	public void appendHistory(File historyFile)
	{
		// A failed save from auto adjust arrives here as null and is dropped without touching the
		// redo list.
		if (historyFile == null || !historyFile.exists()) return;
		// A new step makes the undone steps unreachable, so their files are deleted and the redo
		// list is emptied before the add.
		deleteFiles(brushies);
		histories.add(historyFile);
		// Trimming starts at index 1 so the unedited image at index 0 is never removed; with the
		// default limit 5, a sixth entry deletes the file at index 1 and leaves 5.
		while (histories.size() > limitHistoryCount && histories.size() > 1)
		{
			File dropped = histories.remove(1);
			dropped.delete();
		}
		refreshStepStates();
	}

	/** 读取步骤图片并显示, 同时作为当前图片 */
	public void asyncLoadStepImage(File stepFile)
	{
		asyncLoadStepImage(stepFile, true);
	}

	/**
	 * 读取步骤图片并显示
	 *
	 * @param asCurrentImage 是否同时作为当前图片 (仅预览时为 false)
	 */
	public void asyncLoadStepImage(final File stepFile, final boolean asCurrentImage)
	{
		// Nothing is loaded when there is no step, for example when getLastSteps found an empty
		// history.
		if (stepFile == null) return;
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = BitmapFactory.decodeFile(stepFile.getPath());
				// Views may only be touched on the UI thread, so only the decode runs on the
				// worker and the display is posted back.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A step that left the history meanwhile (another image, undo) is not shown
						if (bitmap == null || !histories.contains(stepFile)) return;
						if (asCurrentImage) setImage(bitmap);
						if (getPreview() != null) getPreview().setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** 原图已读取 (shown by the base), 并作为第一步保存 */
	@Override
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		super.asyncLoadImageCompleted(image);
		if (image == null) return;
		// If steps already exist, from setHistories or an earlier load, the unedited image is
		// already step one, so a reload does not add a second base step.
		if (!histories.isEmpty()) return;
		File file = saveStepFile(image);
		// If saving fails the list stays empty: undo then does nothing because it needs two steps,
		// and auto adjust does nothing because there is no last step.
		if (file != null) histories.add(file);
		refreshStepStates();
	}

	/** 刷新步骤状态 */
	public void refreshStepStates()
	{
		// Undo acts only when stepCount is above 1 and redo only when redoStepCount is above 0, so
		// these two counts are enough for a subclass to enable its buttons.
		onRefreshStepStates(histories.size(), brushies.size());
	}

	/**
	 * 步骤状态改变
	 *
	 * @param stepCount 步骤数 (含原图)
	 * @param redoStepCount 可重做步骤数
	 */
	protected void onRefreshStepStates(int stepCount, int redoStepCount)
	{
	}

	/** 撤销 */
	protected void handleStepPrevButton()
	{
		// Step one is the unedited image and cannot be undone.
		if (histories.size() <= 1) return;
		// The file is moved, not deleted, so redo can restore it until a new step empties the redo
		// list.
		brushies.add(histories.remove(histories.size() - 1));
		refreshStepStates();
		asyncLoadStepImage(getLastSteps());
	}

	/** 重做 */
	protected void handleStepNextButton()
	{
		if (brushies.isEmpty()) return;
		// Redo brings back the most recently undone step first: with steps A, B, C, two undos
		// leave brushies as [C, B], and redo restores B.
		histories.add(brushies.remove(brushies.size() - 1));
		refreshStepStates();
		asyncLoadStepImage(getLastSteps());
	}

	/** 自动调整: 各颜色通道拉伸到全范围, 作为新的一步 */
	protected void handleAutoAdjust()
	{
		// The source step is captured now, so edits made before the worker finishes do not change
		// which step is adjusted.
		final File last = getLastSteps();
		if (last == null) return;
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = BitmapFactory.decodeFile(last.getPath());
				// If the decode or the save fails, file is null, and appendHistory ignores a null
				// file, so no step is added.
				final File file = bitmap == null ? null : saveStepFile(autoLevels(bitmap));
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The step list is changed on the UI thread, like every other step change.
						appendHistory(file);
					}
				});
			}
		});
	}

	/** 保存步骤文件 */
	protected File saveStepFile(Bitmap image)
	{
		File dir = TuSdk.getAppTempPath();
		if (dir == null) return null;
		File file = new File(dir, String.format("lsq_step_%s_%s.jpg", StringHelper.timeStampString(), histories.size()));
		// Returns null when there is no temp folder or the write fails, and callers treat that as
		// no new step.
		return BitmapHelper.saveBitmap(file, image, getOutputCompress()) ? file : null;
	}

	/** 色阶拉伸: 每个通道的最小值到最大值映射到 0 - 255 */
	protected static Bitmap autoLevels(Bitmap image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] min = { 255, 255, 255 }, max = { 0, 0, 0 };
		for (int pixel : pixels)
		{
			for (int c = 0; c < 3; c++)
			{
				// For c = 0, 1, 2 the shift is 16, 8 and 0, which reads red, green and blue from
				// the packed ARGB int.
				int v = (pixel >> (16 - c * 8)) & 0xFF;
				if (v < min[c]) min[c] = v;
				if (v > max[c]) max[c] = v;
			}
		}
		for (int i = 0; i < pixels.length; i++)
		{
			// Alpha is copied unchanged; only the three colour channels are stretched.
			int out = pixels[i] & 0xFF000000;
			for (int c = 0; c < 3; c++)
			{
				int v = (pixels[i] >> (16 - c * 8)) & 0xFF;
				// Maps the channel's min to 0 and its max to 255 using integer division: with min
				// 50 and max 200, a value of 125 becomes 75 × 255 / 150 = 127. A flat channel,
				// where max equals min, is left unchanged, which also avoids a division by zero.
				if (max[c] > min[c]) v = (v - min[c]) * 255 / (max[c] - min[c]);
				out |= v << (16 - c * 8);
			}
			pixels[i] = out;
		}
		// The stretched pixels go into a new bitmap, and the input bitmap is not changed.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static void deleteFiles(List<File> files)
	{
		for (File file : files) file.delete();
		// The list is cleared after the deletes so it never holds files that no longer exist.
		files.clear();
	}
}
