package org.lasque.tusdk.core.utils;
// Watermark settings: where on the frame the mark is drawn.

/**
 * 水印选项
 */
public class TuSdkWaterMarkOption {
	/** 水印图片 (drawn on saved photos) */
	public android.graphics.Bitmap markImage;
	/** 水印图片位置 */
	public WaterMarkPosition markPosition = WaterMarkPosition.BottomRight;

	/** 水印位置 */
	public enum WaterMarkPosition {
		/** 左上角 */
		TopLeft,
		/** 右上角 */
		TopRight,
		/** 左下角 */
		BottomLeft,
		/** 右下角 */
		BottomRight,
		/** 居中 */
		Center
	}
}
