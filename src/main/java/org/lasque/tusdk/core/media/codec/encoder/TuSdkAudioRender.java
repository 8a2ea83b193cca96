/*
 * Called with each PCM slice just before it goes to the audio encoder; changes made in place are
 * what gets encoded.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// Sees (and may change in place) each PCM slice before it is encoded.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 音频编码扩展
 */
public interface TuSdkAudioRender {
    void onAudioSliceRender(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
