/*
 * Stores the ratio and wrap size given to the setters and computes the region again on every
 * getRectPercent call, with nothing cached. changeWithRatio stores the new ratio and hands the
 * recomputed region to the listener.
 */
package org.lasque.tusdk.impl.view.widget;
// Default region: the largest rectangle of the ratio, centred in the wrap.

import android.graphics.Rect;
import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.RectHelper;

/**
 * 默认区域处理器
 */
public class RegionDefaultHandler implements RegionHandler
{
	/** 区域比例 */
	private float mRatio;
	/** 外框尺寸 */
	private TuSdkSize mWrapSize;

	@Override
	public void setRatio(float ratio)
	{
		mRatio = ratio;
	}

	@Override
	public void setWrapSize(TuSdkSize size)
	{
		mWrapSize = size;
	}

	@Override
	public RectF getRectPercent()
	{
		return recalculate(mRatio, mWrapSize);
	}

	@Override
	public void changeWithRatio(float ratio, RegionChangerListener listener)
	{
		mRatio = ratio;
		if (listener != null) listener.onRegionChanged(getRectPercent());
	}

	/**
	 * 计算区域
	 *
	 * @param ratio 区域比例 (0 为全部)
	 * @param size 外框尺寸
	 * @return 外框的百分比
	 */
	protected RectF recalculate(float ratio, TuSdkSize size)
	{
		// A ratio of 0 or below, or a missing or empty wrap, means the whole wrap, 0,0 to 1,1.
		if (ratio <= 0 || size == null || !size.isSize()) return new RectF(0f, 0f, 1f, 1f);

		// The ratio is width over height, so 1.333 gives a 1000 x 750 shape. The helper places
		// that shape inside the wrap, and its edges are divided back into fractions of the wrap.
		TuSdkSize ratioSize = new TuSdkSize(1000, (int) (1000 / ratio));
		Rect rect = RectHelper.makeRectWithAspectRatioInsideRect(ratioSize, new Rect(0, 0, size.width, size.height));
		return new RectF((float) rect.left / size.width, (float) rect.top / size.height,
				(float) rect.right / size.width, (float) rect.bottom / size.height);
	}
}
