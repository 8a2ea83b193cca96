/*
 * Writes each encoded audio buffer straight to the given muxer track until release; the format
 * callback does nothing here.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Writes encoded audio to the muxer (the encoder's audio format needs nothing more here).

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;

/**
 * 音频编码同步
 */
public class TuSdkAudioEncodecSyncBase implements TuSdkAudioEncodecSync {
    protected boolean mReleased;

    @Override
    public void syncAudioEncodecInfo(TuSdkAudioInfo audioInfo) {
    }

    @Override
    public void syncAudioEncodecOutputBuffer(TuSdkMediaMuxer muxer, int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // After release, or when there is no muxer, buffers are dropped without being written.
        if (mReleased || muxer == null) return;
        muxer.writeSampleData(trackIndex, buffer, info);
    }

    @Override
    public void release() {
        mReleased = true;
    }
}
