package org.lasque.tusdk.core.media.codec.video;
// Video encoding presets: frame rate, bitrate and bitrate mode.

import android.media.MediaCodecInfo;

/**
 * 视频质量
 */
public enum TuSdkVideoQuality {
    LIVE_LOW1(15, 300 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
    LIVE_LOW2(24, 600 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
    LIVE_MEDIUM1(24, 1000 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
    LIVE_HIGH1(30, 1500 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
    RECORD_HIGH1(30, 4000 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

    private final int mFrameRates;
    private final int mBitrate;
    private final int mRefer;

    TuSdkVideoQuality(int frameRates, int bitrate, int refer) {
        mFrameRates = frameRates;
        mBitrate = bitrate;
        mRefer = refer;
    }

    public int getFrameRates() {
        return mFrameRates;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /** The encoder bitrate mode (MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_*). */
    public int getRefer() {
        return mRefer;
    }
}
