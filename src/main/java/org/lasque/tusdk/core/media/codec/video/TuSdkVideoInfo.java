/*
 * Reads a video format into codec size, frame rate, and a crop that covers the whole frame by
 * default. Missing keys give 0, and bitrate stays 0 until setEncodecInfo. Decoder crop keys can
 * narrow the crop to fractions of the size, and an encoder format can update rate and bitrate.
 */
package org.lasque.tusdk.core.media.codec.video;
// The frame size, crop and rate of a video stream, read from its MediaFormat.

import android.graphics.RectF;
import android.media.MediaFormat;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 视频信息
 */
public class TuSdkVideoInfo {
    /** 编解码尺寸 */
    public TuSdkSize codecSize;
    /** 有效区域 (0..1 of codecSize) */
    public RectF codecCrop;
    /** 帧率 */
    public int frameRates;
    /** 码率 */
    public int bitrate;

    public TuSdkVideoInfo(MediaFormat format) {
        codecSize = TuSdkSize.create(intOf(format, MediaFormat.KEY_WIDTH, 0), intOf(format, MediaFormat.KEY_HEIGHT, 0));
        codecCrop = new RectF(0, 0, 1, 1);
        frameRates = intOf(format, MediaFormat.KEY_FRAME_RATE, 0);
    }

    /** The visible part from the decoder's crop keys (when present), as fractions of the size. */
    public void setCorp(MediaFormat format) {
        if (format == null || !format.containsKey("crop-left") || !codecSize.isSize()) return;
        float w = codecSize.width, h = codecSize.height;
        // The right and bottom crop keys are inclusive, hence the +1: size 1920x1088 with crop
        // 0,0,1919,1079 gives (0, 0, 1.0, 0.9926).
        codecCrop = new RectF(format.getInteger("crop-left") / w, format.getInteger("crop-top") / h,
                (format.getInteger("crop-right") + 1) / w, (format.getInteger("crop-bottom") + 1) / h);
    }

    /** Takes the encoder settings (rate, bitrate) of an encoding format. */
    public void setEncodecInfo(MediaFormat format) {
        // Missing keys keep the current values.
        frameRates = intOf(format, MediaFormat.KEY_FRAME_RATE, frameRates);
        bitrate = intOf(format, MediaFormat.KEY_BIT_RATE, bitrate);
    }

    private static int intOf(MediaFormat format, String key, int def) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : def;
    }
}
