/*
 * Width and height are public and mutable, and equals and hashCode use both, so a size must not
 * change while it is a key in a hash-based collection. The helpers never change this object; each
 * returns a new size or a number.
 */
package org.lasque.tusdk.core.struct;
// Integer width and height of an image, view or frame.

import android.graphics.Bitmap;

import java.io.Serializable;

import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * 尺寸
 */
public class TuSdkSize implements Serializable {
	private static final long serialVersionUID = 2453621316434218521L;

	/** 宽度 */
	public int width;
	/** 高度 */
	public int height;

	public TuSdkSize() {
	}

	public TuSdkSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 创建尺寸 */
	public static TuSdkSize create(int width, int height) {
		return new TuSdkSize(width, height);
	}

	/** 创建正方形尺寸 */
	public static TuSdkSize create(int side) {
		return new TuSdkSize(side, side);
	}

	/** 复制尺寸 (null gives null) */
	public static TuSdkSize create(TuSdkSize size) {
		if (size == null) return null;
		return new TuSdkSize(size.width, size.height);
	}

	/** 图片尺寸 (null gives null) */
	public static TuSdkSize create(Bitmap bitmap) {
		if (bitmap == null) return null;
		return new TuSdkSize(bitmap.getWidth(), bitmap.getHeight());
	}

	/** 是否为有效尺寸 (both sides above zero) */
	public boolean isSize() {
		return width > 0 && height > 0;
	}

	/** 宽高比 (width / height; 0 for an empty size) */
	public float getRatioFloat() {
		// This guards the division: 1920×0 gives 0 rather than infinity.
		if (height == 0) return 0;
		return width / (float) height;
	}

	/** 最大边 */
	public int maxSide() {
		return Math.max(width, height);
	}

	/** 最小边 */
	public int minSide() {
		return Math.min(width, height);
	}

	/** 短边在前的尺寸 (width is the shorter side) */
	public TuSdkSize minSize() {
		// For example, 1920×1080 becomes 1080×1920, and 1080×1920 stays the same.
		return new TuSdkSize(minSide(), maxSide());
	}

	/** 短边与长边之比 (0 for an empty size) */
	public float minMaxRatio() {
		if (maxSide() == 0) return 0;
		// For example, 1920×1080 gives 1080 / 1920 = 0.5625, and the portrait size gives the same.
		return minSide() / (float) maxSide();
	}

	/** 复制 */
	public TuSdkSize copy() {
		return new TuSdkSize(width, height);
	}

	/** 按方向转换: a transposed orientation swaps the sides */
	public TuSdkSize transforOrientation(ImageOrientation orientation) {
		// A null or non-transposed orientation still returns a new copy, not this object.
		if (orientation != null && orientation.isTransposed()) return new TuSdkSize(height, width);
		return copy();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TuSdkSize)) return false;
		TuSdkSize s = (TuSdkSize) o;
		return width == s.width && height == s.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return "TuSdkSize(" + width + "x" + height + ")";
	}
}
