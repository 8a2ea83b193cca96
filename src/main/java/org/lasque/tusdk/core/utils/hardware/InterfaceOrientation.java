/*
 * Screen orientations in 90-degree steps. Note that the names pair with degrees opposite to
 * OrientationType: here LandscapeLeft is 90, while there LandscapeRight is. getWithDegrees depends
 * on declaration order matching 0, 90, 180, 270.
 */
package org.lasque.tusdk.core.utils.hardware;

// Screen (interface) orientation of the device, in steps of 90 degrees.

/**
 * 界面方向
 */
public enum InterfaceOrientation
{
	/** 竖屏 */
	Portrait(0),
	/** 横屏 (向左) */
	LandscapeLeft(90),
	/** 倒置竖屏 */
	PortraitUpsideDown(180),
	/** 横屏 (向右) */
	LandscapeRight(270);

	/** 旋转角度 */
	private final int mDegree;

	InterfaceOrientation(int degree)
	{
		mDegree = degree;
	}

	/**
	 * 旋转角度 (0, 90, 180, 270)
	 */
	public int getDegree()
	{
		return mDegree;
	}

	/**
	 * 根据角度获取界面方向, 角度取最近的 90 度倍数
	 *
	 * @param degrees 任意角度 (可为负数)
	 * @return 界面方向
	 */
	public static InterfaceOrientation getWithDegrees(int degrees)
	{
		int normalized = ((degrees % 360) + 360) % 360;
		// Any angle works: -100 normalises to 260, 260 / 90 = 2.89 rounds to 3, giving
		// LandscapeRight; 350 rounds to 4, and % 4 makes it Portrait.
		int index = Math.round(normalized / 90f) % 4;
		return values()[index];
	}
}
