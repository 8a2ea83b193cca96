package org.lasque.tusdk.core.video;

// Capture settings of the video pipeline: the pixel formats a captured frame can be delivered in.

/**
 * 视频采集设置
 */
public class TuSDKVideoCaptureSetting
{
	/**
	 * 输出帧数据的色彩格式
	 */
	public enum ImageFormatType
	{
		/** RGBA, 每像素 4 字节 */
		RGBA,
		/** YUV420SP (Y 平面后接 VU 交错), 每像素 1.5 字节 */
		NV21,
		/** YUV420P (Y 平面后接 V 平面与 U 平面), 每像素 1.5 字节 */
		YV12
	}
}
