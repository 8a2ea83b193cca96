/*
 * Reads the PCM parameters of an audio stream from a MediaFormat; any key that is missing, or a
 * null format, keeps the default of 44100 Hz, mono, 16-bit, duration 0.
 */
package org.lasque.tusdk.core.media.codec.audio;
// The PCM parameters of an audio stream, read from its MediaFormat.

import android.media.MediaFormat;

/**
 * 音频信息
 */
public class TuSdkAudioInfo {
    /** 采样率 */
    public int sampleRate = 44100;
    /** 声道数 */
    public int channelCount = 1;
    /** 采样位宽 */
    public int bitWidth = 16;
    /** 时长 (微秒) */
    public long durationUs;

    public TuSdkAudioInfo(MediaFormat format) {
        if (format == null) return;
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (format.containsKey("bit-width")) bitWidth = format.getInteger("bit-width");
        if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = format.getLong(MediaFormat.KEY_DURATION);
    }

    /** Bytes of one sample frame (all channels). */
    public int frameBytes() {
        // For example, 2 channels at 16 bits give 2 × 16 / 8 = 4 bytes per frame.
        return channelCount * bitWidth / 8;
    }
}
