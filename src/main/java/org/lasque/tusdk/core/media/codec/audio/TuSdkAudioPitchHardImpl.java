/*
 * The pitch stage passes PCM through unchanged. Each queued buffer is forwarded to the sync at
 * once, with no buffering, so flush and reset have nothing to clear.
 */
package org.lasque.tusdk.core.media.codec.audio;
// The audio pitch stage of the decode chain at its only speed used here, 1: the PCM passes on unchanged.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioPitchSync;

/**
 * 音频变调 (normal speed)
 */
public class TuSdkAudioPitchHardImpl implements TuSdkAudioPitch {
    private TuSdkAudioPitchSync mSync;

    /** @param info the PCM format (unchanged at normal speed) */
    public TuSdkAudioPitchHardImpl(TuSdkAudioInfo info) {
    }

    @Override
    public void setMediaSync(TuSdkAudioPitchSync sync) {
        mSync = sync;
    }

    @Override
    public void queueInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mSync == null || buffer == null || info == null) return;
        // The same buffer and info objects are handed on, so the sync sees the caller's position,
        // offset and time as they are.
        mSync.syncAudioPitchOutputBuffer(buffer, info);
    }

    @Override
    public void flush() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        // After release, queued buffers are dropped because the sync is null.
        mSync = null;
    }
}
