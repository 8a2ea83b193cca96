package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// Where a track decoder reads its samples from.

import java.nio.ByteBuffer;

/**
 * 轨道数据源
 */
public interface AVAssetTrackOutputSouce {
    /** The track being read. */
    AVAssetTrack inputTrack();

    /** Total duration in microseconds. */
    long durationTimeUs();

    /** Reads the current sample into buffer: its size, or -1 at the end. */
    int readSampleData(ByteBuffer buffer);

    /** Presentation time of the current sample in microseconds. */
    long sampleTimeUs();

    /** Moves to the next sample. */
    boolean advance();

    /** Moves to the sync sample at or before timeUs. */
    void seekTo(long timeUs);

    /** Back to the start. */
    void reset();
}
