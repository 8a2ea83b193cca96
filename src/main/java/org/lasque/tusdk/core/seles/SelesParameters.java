/*
 * Declares the optional abilities a filter can add: following face marks, drawing live stickers on
 * a shown region with their own clock, and drawing text stickers. A caller checks a filter against
 * each interface and calls only the ones it implements.
 */
package org.lasque.tusdk.core.seles;

// The optional capabilities a filter may offer: face positions, live stickers, text stickers.

import android.graphics.RectF;

import java.util.List;

import org.lasque.tusdk.core.face.FaceAligment;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.video.editor.TuSDKTextStickerData;

/**
 * Seles filter parameter interfaces. Callers test a filter against them with instanceof.
 */
public class SelesParameters {
	/** A filter that follows faces */
	public interface FilterFacePositionInterface {
		/**
		 * @param faces face marks, normalised to the frame
		 * @param angle device angle in degrees
		 */
		void updateFaceFeatures(FaceAligment[] faces, float angle);
	}

	/** A filter that draws live stickers */
	public interface FilterStickerInterface {
		/**
		 * Replaces the stickers the filter draws with this list.
		 */
		void updateStickers(List<StickerData> stickers);

		/**
		 * @param rect the region of the frame shown
		 * @param displayRatio width / height of the output, 0 when unknown
		 */
		void setDisplayRect(RectF rect, float displayRatio);

		/**
		 * Hides or shows the stickers without dropping them.
		 */
		void setStickerVisibility(boolean visible);

		/** Shows the sticker frames of this time (microseconds) */
		void seekStickerToFrameTime(long timeUs);

		/** The time sticker animations count from */
		void setBenchmarkTime(long benchmarkTime);

		/** Stickers animate by themselves, or only follow the time given */
		void setEnableAutoplayMode(boolean autoplay);
	}

	/** A filter that draws text stickers */
	public interface TextStickerInterface {
		/**
		 * Replaces the text stickers the filter draws.
		 */
		void updateTextStickers(List<TuSDKTextStickerData> textStickers);
	}
}
