package org.lasque.tusdk.core.face;

// Stand-in for the device's native face detector (a native library that can't be had here).
// It takes the frame as the engine gives it and, having no detector, finds no face.

import java.nio.IntBuffer;

/**
 * 人脸检测 (替身: 不检测, 不返回人脸)
 */
public class TuSdkFaceDetector
{
	/**
	 * 检测一帧 RGBA 图像中的人脸
	 *
	 * @param rgba 帧数据 (RGBA)
	 * @param width 宽度
	 * @param height 高度
	 * @param deviceAngle 设备角度
	 * @return 检测到的人脸 (此替身总是空数组)
	 */
	public static FaceAligment[] markFace(IntBuffer rgba, int width, int height, float deviceAngle)
	{
		return new FaceAligment[0];
	}
}
