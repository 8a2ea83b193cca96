/*
 * Maps sensor angles to four orientations, each holding its clockwise angle; getValue depends on
 * the constants being declared in 0, 90, 180, 270 order.
 */
package org.lasque.tusdk.core.type;

// Device orientation in steps of 90 degrees, as the orientation sensor reports it.

/**
 * 设备方向
 */
public enum OrientationType
{
	/** 竖屏 */
	Portrait(0),
	/** 顺时针转 90 度 */
	LandscapeRight(90),
	/** 倒置竖屏 */
	PortraitUpsideDown(180),
	/** 顺时针转 270 度 */
	LandscapeLeft(270);

	/** 旋转角度 */
	private final int mDegree;

	OrientationType(int degree)
	{
		mDegree = degree;
	}

	/**
	 * 旋转角度 (0, 90, 180, 270)
	 */
	public int degree()
	{
		return mDegree;
	}

	/**
	 * 根据传感器角度获取方向, 取最近的 90 度倍数
	 *
	 * @param degrees 传感器角度 (0 - 359)
	 */
	public static OrientationType getValue(int degrees)
	{
		int normalized = ((degrees % 360) + 360) % 360;
		// The final % 4 folds angles near 360 back to Portrait: 330 gives round(3.67) = 4, then 0.
		// An exact 45 rounds up to LandscapeRight.
		return values()[Math.round(normalized / 90f) % 4];
	}
}
