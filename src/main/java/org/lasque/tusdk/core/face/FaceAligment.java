/*
 * Holds the landmark points of one face. The array passed in is stored and returned as the same
 * instance, so a change made through either reference is seen by both.
 */
package org.lasque.tusdk.core.face;

// One detected face: its landmark points, normalised to 0..1 of the image size.

import android.graphics.PointF;

/**
 * 人脸特征
 */
public class FaceAligment
{
	/** 特征点 (0..1 的相对坐标) */
	private PointF[] mMarks;

	/**
	 * @param marks 特征点 (0..1 的相对坐标)
	 */
	public FaceAligment(PointF[] marks)
	{
		mMarks = marks;
	}

	/**
	 * 获取特征点
	 *
	 * @return 特征点
	 */
	public PointF[] getMarks()
	{
		return mMarks;
	}
}
