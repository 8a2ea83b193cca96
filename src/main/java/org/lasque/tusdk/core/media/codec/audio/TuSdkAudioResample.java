/*
 * Converts PCM from an input format to an output format. Results are delivered to the sync set
 * with setMediaSync, and changeFormat must come before the PCM it describes.
 */
package org.lasque.tusdk.core.media.codec.audio;
// Converts PCM from an input format to an output format.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;

/**
 * 音频重采样
 */
public interface TuSdkAudioResample {
    void setMediaSync(TuSdkAudioResampleSync sync);

    /** The format of the PCM queued from now on. */
    void changeFormat(TuSdkAudioInfo inputInfo);

    void queueInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void reset();

    void release();
}
