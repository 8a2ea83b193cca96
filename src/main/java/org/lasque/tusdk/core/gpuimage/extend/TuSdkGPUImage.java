/*
 * Puts a swappable FilterWrap between the camera source and the view. setFilterWrap records the
 * new wrap at once and leaves relinking to the GL thread. There, linkTargets detaches and destroys
 * the previously linked wrap, then connects source, wrap and view.
 */
package org.lasque.tusdk.core.gpuimage.extend;

// The camera preview renderer with a catalogue filter between the camera and the view.

import android.content.Context;

import org.lasque.tusdk.core.gpuimage.GPUImage;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;

/**
 * 相机预览渲染 (滤镜)
 */
public class TuSdkGPUImage extends GPUImage
{
	/** 当前滤镜 */
	private volatile FilterWrap mFilterWrap;
	/** 已连接的滤镜 (GL 线程) */
	private FilterWrap mLinkedFilterWrap;

	public TuSdkGPUImage(Context context)
	{
		super(context);
	}

	/** 当前滤镜 */
	public FilterWrap getFilter()
	{
		return mFilterWrap;
	}

	/** 当前滤镜参数 */
	public FilterParameter getfilterParams()
	{
		FilterWrap wrap = mFilterWrap;
		return wrap == null ? null : wrap.getFilterParameter();
	}

	/**
	 * 切换滤镜: 立即记录, 下次绘制时接入滤镜链 (null: 无滤镜)
	 */
	public void setFilterWrap(FilterWrap filterWrap)
	{
		mFilterWrap = filterWrap;
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				linkTargets();
			}
		});
	}

	/** 来源 → 滤镜 → 视图 (GL 线程) */
	@Override
	protected void linkTargets()
	{
		FilterWrap wrap = mFilterWrap;
		// A wrap that is set again unchanged is kept and only relinked; a replaced wrap is removed
		// from the view and destroyed on the GL thread.
		if (mLinkedFilterWrap != null && mLinkedFilterWrap != wrap)
		{
			mLinkedFilterWrap.removeTarget(mView);
			mLinkedFilterWrap.destroy();
		}
		mLinkedFilterWrap = wrap;
		if (wrap == null)
		{
			// Without a filter, the source feeds the view directly.
			super.linkTargets();
			return;
		}
		// Drops the source's direct link to the view, so frames reach the view only through the
		// filter.
		mSource.removeAllTargets();
		wrap.addOrgin(mSource);
		if (mView != null) wrap.addTarget(mView, 0);
	}
}
