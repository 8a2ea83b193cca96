/*
 * Receives the audio encoder's output format and each encoded buffer, together with the muxer and
 * the track index to write it to, plus a release call.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Sits between the audio encoder and the muxer.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;

/**
 * 音频编码同步
 */
public interface TuSdkAudioEncodecSync {
    /** The encoder's output audio format. */
    void syncAudioEncodecInfo(TuSdkAudioInfo audioInfo);

    /** One encoded audio buffer, to be written to the muxer track. */
    void syncAudioEncodecOutputBuffer(TuSdkMediaMuxer muxer, int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info);

    void release();
}
