package org.lasque.tusdk.impl.view.widget;
// Works out which part of a camera view shows the picture for a width/height ratio.

import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 区域处理器
 */
public interface RegionHandler
{
	/** 设置区域比例 (宽/高, 0 为全部) */
	void setRatio(float ratio);

	/** 设置外框尺寸 */
	void setWrapSize(TuSdkSize size);

	/** 显示区域 (外框的百分比) */
	RectF getRectPercent();

	/** 改变区域比例, 并告知新区域 */
	void changeWithRatio(float ratio, RegionChangerListener listener);

	/** 区域改变监听 */
	public interface RegionChangerListener
	{
		/** @param rectPercent 新区域 (外框的百分比) */
		void onRegionChanged(RectF rectPercent);
	}
}
