/*
 * Carries the encoder's output size, quality and key frame interval as plain fields. VideoQuality
 * is an immutable pair of frame rate and bitrate, so a shared preset such as RECORD_MEDIUM2 cannot
 * be changed by one caller for all the others.
 */
package org.lasque.tusdk.core.encoder.video;
// Settings of the video encoder: output size, quality (bitrate, fps) and key frame interval.

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 视频编码设置
 */
public class TuSDKVideoEncoderSetting
{
    /** 视频尺寸 (null: 由编辑器决定) */
    public TuSdkSize videoSize;
    /** 视频质量 (null: 由编辑器决定) */
    public VideoQuality videoQuality;
    /** 关键帧间隔 (秒) */
    public int mediacodecAVCIFrameInterval = 1;

    /**
     * 视频质量: 码率与帧率
     * The setters return a changed copy, so a preset stays as it is.
     */
    public static class VideoQuality
    {
        /** 中等画质 (录制) */
        public static final VideoQuality RECORD_MEDIUM2 = new VideoQuality(30, 1500 * 1000);

        /** 帧率 */
        private final int mFps;
        /** 码率 (bps) */
        private final int mBitrate;

        public VideoQuality(int fps, int bitrate)
        {
            mFps = fps;
            mBitrate = bitrate;
        }

        public int getFps()
        {
            return mFps;
        }

        public int getBitrate()
        {
            return mBitrate;
        }

        /** 设置码率 (返回新的质量设置; 0 或更小时不变) */
        public VideoQuality setBitrate(int bitrate)
        {
            // For example, RECORD_MEDIUM2.setBitrate(2000000) gives a new 30 fps quality at
            // 2000000 bps and leaves the preset at 1500000. A bitrate of 0 or less returns this
            // same instance.
            return bitrate > 0 ? new VideoQuality(mFps, bitrate) : this;
        }

        /** 设置帧率 (返回新的质量设置; 0 或更小时不变) */
        public VideoQuality setFps(int fps)
        {
            return fps > 0 ? new VideoQuality(fps, mBitrate) : this;
        }
    }

}
