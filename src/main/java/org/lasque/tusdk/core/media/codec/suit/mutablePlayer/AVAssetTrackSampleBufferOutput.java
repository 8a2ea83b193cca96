/*
 * Decoders pass each output buffer and every output format change to the targets registered with
 * addTarget, through the nested input interface.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// Something that hands decoded buffers to targets.

import android.media.MediaFormat;

/**
 * 解码输出
 */
public interface AVAssetTrackSampleBufferOutput {
    void addTarget(AVAssetTrackSampleBufferInput target);

    /** Takes decoded buffers. */
    interface AVAssetTrackSampleBufferInput {
        void newFrameReady(AVSampleBuffer sampleBuffer);

        void outputFormatChaned(MediaFormat format, AVAssetTrack track);
    }
}
