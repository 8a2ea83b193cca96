/*
 * Receives resampled audio buffers with their codec buffer info.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Takes the output of an audio resampler.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 音频重采样同步
 */
public interface TuSdkAudioResampleSync {
    void syncAudioResampleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
