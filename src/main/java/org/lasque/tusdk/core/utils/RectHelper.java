/*
 * Fits an aspect ratio inside an area: the ratio is scaled by the smaller of the two axis factors,
 * then centred.
 */
package org.lasque.tusdk.core.utils;
// Rectangle arithmetic for fitting one aspect ratio into an area.

import android.graphics.Rect;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 矩形帮助类
 */
public class RectHelper {
	/**
	 * The largest rectangle with the ratio of {@code aspectRatio} that fits inside {@code boundingRect},
	 * centred in it. An empty ratio or area gives a copy of the area.
	 */
	public static Rect makeRectWithAspectRatioInsideRect(TuSdkSize aspectRatio, Rect boundingRect) {
		if (boundingRect == null) return null;
		// Returns a new Rect, so callers may change the result without touching boundingRect.
		if (aspectRatio == null || !aspectRatio.isSize() || boundingRect.isEmpty()) return new Rect(boundingRect);

		int boundW = boundingRect.width();
		int boundH = boundingRect.height();
		// For a 4x3 ratio in a 1000x500 area at the origin, scale = min(250, 166.7) = 166.7,
		// giving 667x500.
		float scale = Math.min(boundW / (float) aspectRatio.width, boundH / (float) aspectRatio.height);
		int width = Math.round(aspectRatio.width * scale);
		int height = Math.round(aspectRatio.height * scale);
		// Integer division drops any odd pixel: (1000 - 667) / 2 = 166, so the example gives
		// Rect(166, 0, 833, 500).
		int left = boundingRect.left + (boundW - width) / 2;
		int top = boundingRect.top + (boundH - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
