/*
 * Builds a skin-smoothing filter group that runs an RGB-space smoothing filter and then a color
 * lookup filter. A single smoothing value drives three settings of the RGB-space filter. Parameter
 * objects and submitted changes both reach setSmoothing through applyArgs, so that method is the
 * only place those settings are derived.
 */
package org.lasque.tusdk.core.filters.skin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLookupFilter;
import org.lasque.tusdk.core.gpuimage.GPUImageFilter;
import org.lasque.tusdk.core.gpuimage.GPUImageFilterGroup;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;

/**
 * 自然美肤滤镜
 */
public class TuSdkSkinColorFilter extends GPUImageFilterGroup implements FilterParameter.FilterParameterInterface, FilterParameter.FilterTexturesInterface
{
	/** 磨皮强度 */
	private float smoothing;
	/** RGB空间滤镜 */
	private TuSdkSkinRGBSpaceFilter rgbSpaceFilter;
	/** 颜色查找 */
	private TuSdkGPUColorLookupFilter colorLookupFilter;

	/** 滤镜参数 */
	private FilterParameter parameter;

	public TuSdkSkinColorFilter()
	{
		this(null);
	}

	public TuSdkSkinColorFilter(List<GPUImageFilter> filters)
	{
		super(filters);

		smoothing = 0.5f;
		rgbSpaceFilter = new TuSdkSkinRGBSpaceFilter();
		addFilter(rgbSpaceFilter);

		colorLookupFilter = new TuSdkGPUColorLookupFilter();
		addFilter(colorLookupFilter);
	}

	@Override
	public void onInit()
	{
		super.onInit();

		rgbSpaceFilter.setThreshold(0.066f);
		// The constructor only stores 0.5, so the derived blur settings first reach rgbSpaceFilter
		// here.
		setSmoothing(smoothing);
	}

	/**
	 * 磨皮强度 范围: 0 - 1 默认:0.5f
	 * 
	 * @return
	 */
	public float getSmoothing()
	{
		return smoothing;
	}

	/**
	 * 磨皮强度 范围: 0 - 1
	 * 
	 * @param smoothing 默认:0.5f
	 */
	public void setSmoothing(float smoothing)
	{
		this.smoothing = smoothing;

		// Example: smoothing 0.5 gives blur size 2.3, weight 0.6 and factor 3.7; smoothing 0 gives
		// 0, 1.0 and 6.0; smoothing 1 gives 4.6, 0.2 and 1.4.
		rgbSpaceFilter.setBlurSize(2.3f * smoothing * 2);
		rgbSpaceFilter.setBlurWeight((1.0f - smoothing) * 0.8f + 0.2f);
		rgbSpaceFilter.setDistanceNormalizationFactor((1.0f - smoothing) * 4.6f + 1.4f);
	}

	@Override
	public void appendTextures(List<Bitmap> images)
	{
		if (images == null) return;

		// Bitmaps take consecutive texture slots from index 2, in list order.
		int textureIndex = 2;
		for (Bitmap bitmap : images)
		{
			colorLookupFilter.setBitmap(bitmap, textureIndex++);
		}
	}

	@Override
	public FilterParameter getParameter()
	{
		if (parameter == null)
		{
			parameter = new FilterParameter();
			// Built once, so the range is 0 to 1 and the start value is whatever smoothing held at
			// the first call.
			parameter.appendFloatArg("smoothing", smoothing, 0, 1);
		}

		return parameter;
	}

	@Override
	public void setParameter(FilterParameter parameter)
	{
		// A parameter is adopted only if equals reports it matching the current one; then every
		// arg is applied, not just the changed ones.
		if (parameter == null || !getParameter().equals(parameter)) return;
		this.parameter = parameter;

		applyArgs(this.parameter.getArgs());
	}

	@Override
	public void submitParameter()
	{
		applyArgs(getParameter().changedArgs());
	}

	/**
	 * 提交滤镜参数
	 * 
	 * @param args
	 */
	private void applyArgs(ArrayList<FilterParameter.FilterArg> args)
	{
		if (args == null) return;

		for (FilterParameter.FilterArg filterArg : args)
		{
			// Keys match without regard to case; any other key is ignored.
			if (filterArg.getKey().equalsIgnoreCase("smoothing"))
			{
				setSmoothing(filterArg.getValue());
			}
		}
	}
}
