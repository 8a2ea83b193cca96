package org.lasque.tusdk.core.media.codec.encoder;
// Told of an encoding's progress and end.

import android.media.MediaCodec;

/**
 * 编码监听
 */
public interface TuSdkEncoderListener {
    /** A frame went to the encoder (presentation time in the info). */
    void onEncoderUpdated(MediaCodec.BufferInfo info);

    /** The file is written (error null) or the encoding failed. */
    void onEncoderCompleted(Exception e);
}
