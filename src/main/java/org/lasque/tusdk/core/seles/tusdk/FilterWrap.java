/*
 * A wrap starts without a GL filter. The first getFilter, addOrgin or addTarget builds one from
 * the option and then replays every stored setting onto it. destroy frees that filter but keeps
 * the settings and the target map, so the same wrap can be built again. clone starts a new unbuilt
 * wrap with the same settings but no targets. Each setter stores its value and forwards it at once
 * when the built filter supports the matching interface; a value for an interface the filter lacks
 * is kept but does nothing.
 */
package org.lasque.tusdk.core.seles.tusdk;

// The filter of one catalogue code as a pipeline stage: builds the Seles filter of a filter option,
// links it into a chain, and keeps the state the engines and editors set on it (parameters,
// stickers, text stickers, faces) so a clone or a rebuild carries it over; its targets follow it
// to a rebuild and to the filter that replaces it.

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lasque.tusdk.core.face.FaceAligment;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLookupFilter;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKParticleFilter;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.video.editor.TuSDKTextStickerData;

/**
 * 滤镜包装
 */
public class FilterWrap implements SelesParameters.FilterFacePositionInterface, SelesParameters.FilterStickerInterface, SelesParameters.TextStickerInterface
{
	/** 滤镜选项 */
	private final FilterOption mOption;
	/** 滤镜 (processImage 时创建) */
	private SelesOutInput mFilter;
	/** 输出目标与纹理序号 (重建与替换时接回) */
	private final Map<SelesContext.SelesInput, Integer> mTargets = new LinkedHashMap<SelesContext.SelesInput, Integer>();

	/** 滤镜参数 */
	private FilterParameter mFilterParameter;

	/** 贴纸 */
	private List<StickerData> mStickers;
	/** 贴纸是否可见 */
	private boolean mStickerVisibility = true;
	/** 显示区域 */
	private RectF mDisplayRect;
	/** 显示宽高比 */
	private float mDisplayRatio;
	/** 贴纸基准时间 */
	private long mBenchmarkTime;
	/** 贴纸自动播放 */
	private boolean mAutoplay;
	/** 文字贴纸 */
	private List<TuSDKTextStickerData> mTextStickers;
	/** 人脸特征 */
	private FaceAligment[] mFaceFeatures;
	/** 设备角度 */
	private float mDeviceAngle;

	/**
	 * 创建滤镜包装
	 *
	 * @param option 滤镜选项
	 * @return 滤镜包装
	 */
	public static FilterWrap creat(FilterOption option)
	{
		// A null option yields null instead of a wrap, so callers of creat must handle it.
		if (option == null) return null;
		return new FilterWrap(option);
	}

	private FilterWrap(FilterOption option)
	{
		mOption = option;
	}

	/** 滤镜选项 */
	public FilterOption getOption()
	{
		return mOption;
	}

	/** 滤镜代号 */
	public String getCode()
	{
		return mOption.code;
	}

	/**
	 * 是否为该代号的滤镜
	 *
	 * @param code 滤镜代号
	 */
	public boolean equalsCode(String code)
	{
		// Null never matches; otherwise the match is exact and case-sensitive, unlike
		// FilterManager.isNormalFilter.
		return code != null && code.equals(getCode());
	}

	/**
	 * 创建滤镜 (已创建时不变), 并把已设置的状态交给它
	 */
	public void processImage()
	{
		// Building only once keeps repeated getFilter calls from making a second filter and losing
		// the first one's links.
		if (mFilter != null) return;

		SelesOutInput filter = mOption.getFilter();
		// Only a color lookup filter takes a texture, and only the option's first texture, at slot
		// 0. An option without textures leaves the lookup filter with no bitmap.
		if (filter instanceof TuSdkGPUColorLookupFilter && mOption.textures != null && !mOption.textures.isEmpty())
		{
			((TuSdkGPUColorLookupFilter) filter).setBitmap(mOption.getTextureImage(mOption.textures.get(0)), 0);
		}
		mFilter = filter;
		// Recorded targets, including those kept across a destroy, are reattached in the order
		// first added, because the map keeps insertion order.
		for (Map.Entry<SelesContext.SelesInput, Integer> target : mTargets.entrySet()) filter.addTarget(target.getKey(), target.getValue());

		// In the replay, the parameter is applied and submitted first, then sticker, text-sticker
		// and face state follow. Values never set are replayed as the field defaults: visible
		// stickers, zero benchmark time and autoplay off.
		if (mFilterParameter != null) setFilterParameter(mFilterParameter);
		// This runs even when no parameter was stored, so the filter's own current values are
		// submitted.
		submitFilterParameter();
		if (mStickers != null) updateStickers(mStickers);
		setStickerVisibility(mStickerVisibility);
		if (mDisplayRect != null) setDisplayRect(mDisplayRect, mDisplayRatio);
		setBenchmarkTime(mBenchmarkTime);
		setEnableAutoplayMode(mAutoplay);
		if (mTextStickers != null) updateTextStickers(mTextStickers);
		if (mFaceFeatures != null) updateFaceFeatures(mFaceFeatures, mDeviceAngle);
	}

	/**
	 * 滤镜 (需要时先创建)
	 */
	public SelesOutInput getFilter()
	{
		processImage();
		return mFilter;
	}

	/**
	 * 链上最后的滤镜 (SelesFilter 或 SelesFilterGroup)
	 */
	public SelesOutInput getLastFilter()
	{
		// The chain here holds one filter, so the last filter is the getFilter object, built on
		// demand.
		return getFilter();
	}

	/**
	 * 把滤镜接到来源之后
	 *
	 * @param origin 来源
	 */
	public void addOrgin(SelesOutput origin)
	{
		// Linking builds the filter if needed and adds it to the origin at input slot 0.
		if (origin != null) origin.addTarget(getFilter(), 0);
	}

	/**
	 * 从来源上断开滤镜
	 *
	 * @param origin 来源
	 */
	public void removeOrgin(SelesOutput origin)
	{
		// An unbuilt filter has no link to remove, so this does not build one.
		if (origin != null && mFilter != null) origin.removeTarget(mFilter);
	}

	/**
	 * 添加滤镜输出目标
	 *
	 * @param target 目标
	 * @param location 纹理序号
	 */
	public void addTarget(SelesContext.SelesInput target, int location)
	{
		// The target is recorded first so that a later destroy and rebuild reattaches it. Putting
		// the same target again only changes its slot and keeps its place in the order.
		mTargets.put(target, location);
		getFilter().addTarget(target, location);
	}

	/**
	 * 移除滤镜输出目标
	 *
	 * @param target 目标
	 */
	public void removeTarget(SelesContext.SelesInput target)
	{
		// Dropping the record keeps a rebuild from reattaching the target, and an unbuilt filter
		// stays unbuilt.
		mTargets.remove(target);
		if (mFilter != null) mFilter.removeTarget(target);
	}

	/**
	 * 替换当前滤镜: 当前滤镜断开并销毁, 本滤镜接在来源之后、目标与当前滤镜的其它目标之前 (目标为 null 时暂不连接)
	 *
	 * @return 本滤镜包装
	 */
	public FilterWrap replace(FilterWrap current, SelesOutput origin, SelesContext.SelesInput target)
	{
		if (current != null)
		{
			// The old filter is unlinked from the origin before it is destroyed. destroy leaves
			// current's target map intact, and that map is read below.
			current.removeOrgin(origin);
			current.destroy();
		}
		// With a null target nothing is linked, yet current is already destroyed, so no filter
		// sits at this position until the caller links this wrap.
		if (target != null)
		{
			addOrgin(origin);
			addTarget(target, 0);
			// For example, if current fed a preview at slot 0 and a recorder at slot 1, this wrap
			// gets the new target at 0 and then both of current's targets at their own slots.
			if (current != null) for (Map.Entry<SelesContext.SelesInput, Integer> other : current.mTargets.entrySet()) addTarget(other.getKey(), other.getValue());
		}
		return this;
	}

	/**
	 * 销毁滤镜 (状态保留, 再次 processImage 时重建)
	 */
	public void destroy()
	{
		// The live parameter is read before the filter goes away, so edits made on the filter
		// itself survive into the rebuild and into clones.
		mFilterParameter = getFilterParameter();
		if (mFilter != null) mFilter.destroy();
		// Clearing the reference is what lets the next processImage build a new filter.
		mFilter = null;
	}

	/**
	 * 复制: 同一滤镜选项与状态, 滤镜尚未创建
	 */
	@Override
	public FilterWrap clone()
	{
		// Targets and the built filter are not copied, so the clone is linked to nothing until
		// addOrgin or addTarget. The lists, rect and face array are shared by reference with this
		// wrap.
		FilterWrap wrap = new FilterWrap(mOption);
		wrap.mFilterParameter = getFilterParameter();
		wrap.mStickers = mStickers;
		wrap.mStickerVisibility = mStickerVisibility;
		wrap.mDisplayRect = mDisplayRect;
		wrap.mDisplayRatio = mDisplayRatio;
		wrap.mBenchmarkTime = mBenchmarkTime;
		wrap.mAutoplay = mAutoplay;
		wrap.mTextStickers = mTextStickers;
		wrap.mFaceFeatures = mFaceFeatures;
		wrap.mDeviceAngle = mDeviceAngle;
		return wrap;
	}

	/*********************************** 滤镜参数 ***********************************/

	/**
	 * 滤镜参数 (滤镜没有参数时为已设置的参数或 null)
	 */
	public FilterParameter getFilterParameter()
	{
		// A built filter that has parameters is the source. Before the build, or for a filter
		// without parameters, the stored value is returned.
		if (mFilter instanceof FilterParameter.FilterParameterInterface) return ((FilterParameter.FilterParameterInterface) mFilter).getParameter();
		return mFilterParameter;
	}

	/**
	 * 设置滤镜参数
	 *
	 * @param parameter 滤镜参数
	 */
	public void setFilterParameter(FilterParameter parameter)
	{
		// The value is stored even when the filter is unbuilt or takes no parameters, so
		// processImage can apply it later. It is not submitted here.
		mFilterParameter = parameter;
		if (mFilter instanceof FilterParameter.FilterParameterInterface) ((FilterParameter.FilterParameterInterface) mFilter).setParameter(parameter);
	}

	/**
	 * 提交滤镜参数
	 */
	public void submitFilterParameter()
	{
		// This does nothing on an unbuilt filter; processImage submits when it builds.
		if (mFilter instanceof FilterParameter.FilterParameterInterface) ((FilterParameter.FilterParameterInterface) mFilter).submitParameter();
	}

	/*********************************** 粒子特效 ***********************************/

	/**
	 * 粒子发射位置 (位置为 0..1 的相对坐标), for a particle filter
	 */
	public void updateParticleEmitPosition(PointF position)
	{
		// Particle settings are not stored, so calls made before a build or before a destroy are
		// not replayed.
		if (mFilter instanceof TuSDKParticleFilter) ((TuSDKParticleFilter) mFilter).updateParticleEmitPosition(position);
	}

	/** 粒子大小 (像素), for a particle filter */
	public void setParticleSize(float size)
	{
		if (mFilter instanceof TuSDKParticleFilter) ((TuSDKParticleFilter) mFilter).setParticleSize(size);
	}

	/** 粒子颜色, for a particle filter */
	public void setParticleColor(int color)
	{
		if (mFilter instanceof TuSDKParticleFilter) ((TuSDKParticleFilter) mFilter).setParticleColor(color);
	}

	/*********************************** 贴纸 ***********************************/

	@Override
	public void updateStickers(List<StickerData> stickers)
	{
		// A copy of the list is stored, so a rebuild replays the stickers as they were at this
		// call, not later changes to the caller's list.
		mStickers = stickers == null ? null : new ArrayList<StickerData>(stickers);
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).updateStickers(stickers);
	}

	/** 当前贴纸 */
	public List<StickerData> getStickers()
	{
		return mStickers;
	}

	@Override
	public void setDisplayRect(RectF rect, float displayRatio)
	{
		mDisplayRect = rect;
		mDisplayRatio = displayRatio;
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).setDisplayRect(rect, displayRatio);
	}

	@Override
	public void setStickerVisibility(boolean visible)
	{
		mStickerVisibility = visible;
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).setStickerVisibility(visible);
	}

	@Override
	public void seekStickerToFrameTime(long timeUs)
	{
		// Seeking is not stored, and processImage does not replay it.
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).seekStickerToFrameTime(timeUs);
	}

	@Override
	public void setBenchmarkTime(long benchmarkTime)
	{
		mBenchmarkTime = benchmarkTime;
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).setBenchmarkTime(benchmarkTime);
	}

	@Override
	public void setEnableAutoplayMode(boolean autoplay)
	{
		mAutoplay = autoplay;
		if (mFilter instanceof SelesParameters.FilterStickerInterface) ((SelesParameters.FilterStickerInterface) mFilter).setEnableAutoplayMode(autoplay);
	}

	@Override
	public void updateTextStickers(List<TuSDKTextStickerData> textStickers)
	{
		// Unlike stickers, the text sticker list is kept by reference.
		mTextStickers = textStickers;
		if (mFilter instanceof SelesParameters.TextStickerInterface) ((SelesParameters.TextStickerInterface) mFilter).updateTextStickers(textStickers);
	}

	/*********************************** 人脸 ***********************************/

	@Override
	public void updateFaceFeatures(FaceAligment[] faces, float angle)
	{
		// Faces and angle are stored and replayed together, but only once a face array has been
		// set.
		mFaceFeatures = faces;
		mDeviceAngle = angle;
		if (mFilter instanceof SelesParameters.FilterFacePositionInterface) ((SelesParameters.FilterFacePositionInterface) mFilter).updateFaceFeatures(faces, angle);
	}
}
