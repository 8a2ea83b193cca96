/*
 * Receives audio buffers, with their codec buffer info, after a pitch or speed change.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Takes the output of an audio pitch/speed changer.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 音频变调同步
 */
public interface TuSdkAudioPitchSync {
    void syncAudioPitchOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
