/*
 * Every call goes through the shared instance and reads the filter catalogue from
 * FilterLocalPackage's own singleton, so init must run before codes, lookups or renders return
 * anything from the configuration. A code is looked up for one of three uses: switching a live
 * preview's filter, rendering a filter onto a Bitmap, or batching such renders into a thumbnail
 * task. Group queries go from a code to its option, then to that option's group, and read the
 * group's type.
 */
package org.lasque.tusdk.core.seles.tusdk;

// The filter manager of the SDK entry: loads the filter catalogue from the config and answers
// what kind of filter a code names.

import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.util.List;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterPicture;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.gpuimage.extend.TuSdkGPUImage;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.task.FiltersTaskBase;

/**
 * 滤镜管理器
 */
public class FilterManager
{
	/** 单例 */
	public static final FilterManager shared = new FilterManager();

	/** 是否初始化完成 */
	private boolean mInited;

	/**
	 * 滤镜管理器
	 *
	 * @return 单例
	 */
	public static FilterManager shared()
	{
		return shared;
	}

	/**
	 * 初始化滤镜管理器
	 *
	 * @param configs SDK 配置
	 * @param loadFilterDemo 是否载入配置中的滤镜 (否则只有原图滤镜)
	 * @return 单例
	 */
	public static FilterManager init(TuSdkConfigs configs, boolean loadFilterDemo)
	{
		// A null configs leaves the configured filters out, but the inited flag is set either way,
		// so later checks report ready.
		FilterLocalPackage.shared().init(loadFilterDemo ? configs : null);
		shared.mInited = true;
		return shared;
	}

	private FilterManager()
	{
	}

	/**
	 * 所有滤镜的代号
	 *
	 * @return 滤镜代号列表
	 */
	public List<String> getFilterNames()
	{
		return FilterLocalPackage.shared().getCodes();
	}

	/**
	 * 检查滤镜管理器是否初始化完成; 完成时立即通知委托
	 *
	 * @param delegate 委托
	 */
	public void checkFilterManager(FilterManagerDelegate delegate)
	{
		// No delegate is kept, so one checked before init is never called later and must check
		// again afterwards.
		if (delegate == null || !mInited) return;
		delegate.onFilterManagerInited(this);
	}

	/**
	 * 滤镜样片任务: 为每个代号渲染输入图片的滤镜效果
	 *
	 * @param inputImage 输入图片
	 * @param codes 滤镜代号列表
	 * @return 样片任务 (未开始)
	 */
	public FiltersTaskBase getSamplesTask(Bitmap inputImage, List<String> codes)
	{
		// Each thumbnail is a full process call with default parameters and scale 1. An unknown
		// code gives back the input itself, which the task treats as no thumbnail. The task is
		// returned unstarted, so the caller sets its delegate and calls start.
		FiltersTaskBase task = new FiltersTaskBase()
		{
			@Override
			protected Bitmap renderFilterThumb(Bitmap input, String code)
			{
				return process(input, code, null, 1f);
			}
		};
		task.setInputImage(inputImage);
		task.setFilerNames(codes);
		return task;
	}

	/**
	 * 相机预览切换到代号的滤镜; 未知代号时预览不变
	 *
	 * @param gpuImage 相机预览渲染
	 * @param code 滤镜代号
	 * @return 滤镜包装, 未知代号时为 null
	 */
	public FilterWrap process(TuSdkGPUImage gpuImage, String code)
	{
		FilterWrap wrap = FilterLocalPackage.shared().getFilterWrap(code);
		// An unknown code and a null preview both give null, so null does not tell which one
		// happened.
		if (gpuImage == null || wrap == null) return null;
		gpuImage.setFilterWrap(wrap);
		return wrap;
	}

	/**
	 * 用代号的滤镜处理图片 (在本线程建立 GL 上下文渲染)
	 *
	 * @param image 图片
	 * @param code 滤镜代号
	 * @param parameter 滤镜参数 (null: 滤镜默认值)
	 * @param scale 预览与图片的尺寸比例 (供与尺寸相关的参数; 目录中的滤镜没有这类参数)
	 * @return 处理后的图片; 未知代号或没有结果时为原图
	 */
	public Bitmap process(Bitmap image, String code, FilterParameter parameter, float scale)
	{
		FilterWrap wrap = FilterLocalPackage.shared().getFilterWrap(code);
		if (image == null || wrap == null) return image;
		// A parameter set here stays on the wrap, and destroy below keeps it.
		if (parameter != null) wrap.setFilterParameter(parameter);

		// addOrgin builds the filter and links it after the picture before the picture renders.
		// destroy then frees the filter, keeping its parameter, while the result is read from the
		// picture below.
		TuSDKFilterPicture picture = new TuSDKFilterPicture(image, true, false);
		wrap.addOrgin(picture);
		picture.processImage();
		wrap.destroy();

		IntBuffer buffer = picture.bufferFromCurrentlyProcessedOutput();
		TuSdkSize size = picture.outputImageSize();
		if (buffer == null) return image;
		// copyPixelsFromBuffer needs the buffer to hold width × height ints; for example, a 100×50
		// output needs 5000.
		Bitmap result = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		result.copyPixelsFromBuffer(buffer);
		return result;
	}

	/**
	 * 是否原图滤镜
	 *
	 * @param code 滤镜代号
	 */
	public boolean isNormalFilter(String code)
	{
		// The comparison ignores case, and a null code gives false without throwing.
		return FilterLocalPackage.NORMAL_CODE.equalsIgnoreCase(code);
	}

	/**
	 * 滤镜所在分组的类型 (FilterGroup.TYPE_*)
	 *
	 * @param code 滤镜代号
	 * @return 分组类型, 不在任何分组 (原图或未知代号) 时为 -1
	 */
	public int getGroupTypeByCode(String code)
	{
		FilterOption option = FilterLocalPackage.shared().option(code);
		// An unknown code has no option, so it stops here with -1 before any group lookup.
		if (option == null) return -1;
		FilterGroup group = FilterLocalPackage.shared().getGroup(option.groupId);
		return group == null ? -1 : group.groupFilterType;
	}

	/**
	 * 是否粒子特效
	 *
	 * @param code 滤镜代号
	 */
	public boolean isParticleEffectFilter(String code)
	{
		return getGroupTypeByCode(code) == FilterGroup.TYPE_PARTICLE_EFFECT;
	}

	/**
	 * 是否场景特效
	 *
	 * @param code 滤镜代号
	 */
	public boolean isSceneEffectFilter(String code)
	{
		return getGroupTypeByCode(code) == FilterGroup.TYPE_SCENE_EFFECT;
	}

	/**
	 * 滤镜管理器委托
	 */
	public interface FilterManagerDelegate
	{
		/**
		 * 滤镜管理器初始化完成
		 *
		 * @param manager 滤镜管理器
		 */
		void onFilterManagerInited(FilterManager manager);
	}
}
