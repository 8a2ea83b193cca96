/*
 * Takes PCM buffers in and hands the pitch-changed result to the sync given to setMediaSync.
 */
package org.lasque.tusdk.core.media.codec.audio;
// Changes the speed/pitch of PCM.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioPitchSync;

/**
 * 音频变调
 */
public interface TuSdkAudioPitch {
    void setMediaSync(TuSdkAudioPitchSync sync);

    void queueInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void flush();

    void reset();

    void release();
}
