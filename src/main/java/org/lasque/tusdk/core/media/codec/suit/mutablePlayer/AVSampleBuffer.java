/*
 * Carries one decoder output buffer to the targets. It holds the bytes when decoding goes to
 * memory, the codec's buffer info, the play time, and whether the buffer served only to reach a
 * seek point.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// One decoded output buffer of a track decoder.

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 解码数据
 */
public class AVSampleBuffer {
    private final ByteBuffer mBuffer;
    private final MediaCodec.BufferInfo mInfo;
    private final long mRenderTimeUs;
    private final boolean mDecodeOnly;

    public AVSampleBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info, long renderTimeUs, boolean decodeOnly) {
        mBuffer = buffer;
        mInfo = info;
        mRenderTimeUs = renderTimeUs;
        mDecodeOnly = decodeOnly;
    }

    /** The data (null when the decoder renders to a surface). */
    public ByteBuffer buffer() {
        return mBuffer;
    }

    public MediaCodec.BufferInfo info() {
        return mInfo;
    }

    /** The time this buffer plays at on the track's timeline, in microseconds. */
    public long renderTimeUs() {
        // From a pipe source, this time already includes the durations of the tracks before it.
        return mRenderTimeUs;
    }

    /** Decoded only to reach a seek target: not to be played. */
    public boolean isDecodeOnly() {
        return mDecodeOnly;
    }
}
