/*
 * Builds MediaFormat objects for encoders. The H.264 video format has its size and rates forced
 * into ranges the encoder accepts, and the AAC audio format gets its bitrate, profile and sample
 * width. Each call returns a new format, so no state is shared between calls.
 */
package org.lasque.tusdk.core.media.codec.extend;
// Builds encoder formats (H.264 video, AAC audio) with sizes and values encoders accept.

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * 媒体格式
 */
public class TuSdkMediaFormat {
    /**
     * An H.264 encoder format; the size is rounded down to even sides.
     *
     * @param refer bitrate mode (MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_*)
     */
    public static MediaFormat buildSafeVideoEncodecFormat(int width, int height, int fps, int bitrate, int colorFormat, int refer, int iFrameInterval) {
        // width & ~1 clears the lowest bit, so an odd side drops by one, and Math.max keeps each
        // side at 2 or more: 1081x721 becomes 1080x720, and a side of 0 or 1 becomes 2.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, Math.max(width & ~1, 2), Math.max(height & ~1, 2));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Bitrate, frame rate and key-frame interval are each raised to at least 1, so a 0 or
        // negative argument never reaches the encoder as given.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(bitrate, 1));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(fps, 1));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(iFrameInterval, 1));
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, refer);
        return format;
    }

    /** The default AAC format: 44.1 kHz stereo, 96 kbps, LC. */
    public static MediaFormat buildSafeAudioEncodecFormat() {
        return buildSafeAudioEncodecFormat(44100, 2, 96000, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    }

    /** An AAC encoder format of 16-bit PCM input. */
    public static MediaFormat buildSafeAudioEncodecFormat(int sampleRate, int channelCount, int bitrate, int aacProfile) {
        // Unlike the video builder, none of these values is clamped.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger("bit-width", 16);
        return format;
    }
}
