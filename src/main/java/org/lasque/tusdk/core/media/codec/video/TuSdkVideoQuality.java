/*
 * Named encoder presets, each holding a frame rate, a bitrate in bits per second and a
 * MediaCodecInfo bitrate mode.
 */
package org.lasque.tusdk.core.media.codec.video;
// Video encoding presets (the one the eva saver names): frame rate, bitrate and bitrate mode.

import android.media.MediaCodecInfo;

/**
 * 视频质量
 */
public enum TuSdkVideoQuality {
    /**
     * 24 fps at 600000 bits per second, with variable bitrate.
     */
    LIVE_LOW2(24, 600 * 1000, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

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
