package org.lasque.tusdk.core.media.codec.encoder;
// Where PCM is written to an audio encoder.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 音频编码输入
 */
public interface TuSdkAudioEncodecOperation {
    /** Queues the buffer's remaining PCM: 0 when the encoder had no room (try again), else 1. */
    int writeBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
