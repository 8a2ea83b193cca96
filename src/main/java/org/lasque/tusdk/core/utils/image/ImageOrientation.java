/*
 * Each constant pairs a clockwise angle with a mirror flag, which BitmapHelper.imageRotaing turns
 * into a matrix that flips before it turns. getValue maps an angle and flag back to a constant,
 * and isTransposed tells when width and height trade places.
 */
package org.lasque.tusdk.core.utils.image;
// Image orientation: how a stored image must be turned (and mirrored) to show upright.

/**
 * 图片方向
 * Up is upright; Right needs a 90° clockwise turn, Down 180°, Left 270°; the Mirrored values are
 * also flipped horizontally.
 */
public enum ImageOrientation {
	Up(0, false),
	Down(180, false),
	Left(270, false),
	Right(90, false),
	UpMirrored(0, true),
	DownMirrored(180, true),
	LeftMirrored(270, true),
	RightMirrored(90, true);

	/** 旋转角度 (clockwise) */
	private final int mDegree;
	/** 是否镜像 */
	private final boolean mMirrored;

	ImageOrientation(int degree, boolean mirrored) {
		mDegree = degree;
		mMirrored = mirrored;
	}

	/** 旋转角度 */
	public int getDegree() {
		return mDegree;
	}

	/** 是否镜像 */
	public boolean isMirrored() {
		return mMirrored;
	}

	/** 宽高是否互换 (a quarter turn) */
	public boolean isTransposed() {
		return mDegree == 90 || mDegree == 270;
	}

	/**
	 * 根据角度获取方向
	 *
	 * @param degree   clockwise turn, a multiple of 90 (negative or beyond 360 is wrapped)
	 * @param mirrored 是否镜像
	 */
	public static ImageOrientation getValue(int degree, boolean mirrored) {
		// Wraps any angle into 0 to 359: -90 gives (-90 + 360) % 360 = 270, so Left.
		int d = ((degree % 360) + 360) % 360;
		for (ImageOrientation o : values()) {
			if (o.mDegree == d && o.mMirrored == mirrored) return o;
		}
		// An angle that is no multiple of 90, such as 45, matches nothing and falls back to the
		// unturned value.
		return mirrored ? UpMirrored : Up;
	}
}
