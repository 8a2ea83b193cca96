/*
 * Drives a MediaCodec decoder from an AVAssetTrackOutputSouce. Each renderOutputBuffer call opens
 * the decoder if needed, then alternates between feeding one input sample and polling for one
 * output buffer, which it hands to the targets and renders to the surface when one is set. seekTo
 * and reset move the source and flush or close the codec. An accurate seek marks every buffer
 * before the target time as decode-only. The methods that touch the codec are synchronized, so a
 * seek and a render never run at once.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// Decodes a track with MediaCodec, one output buffer per call, to a Surface or to its targets.

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.utils.TLog;

/**
 * 轨道解码器
 */
public class AVAssetTrackCodecDecoder implements AVAssetTrackSampleBufferOutput {
    /**
     * Wait for each input or output dequeue, so a render call in which the codec yields nothing
     * can take about 20 × (10 + 10) ms.
     */
    private static final long TIMEOUT_US = 10000;
    /** Tries to get an output buffer per call before giving the turn back. */
    private static final int OUTPUT_TRIES = 20;
    private final AVAssetTrackOutputSouce mSource;
    private final List<AVAssetTrackSampleBufferInput> mTargets = new ArrayList<>();
    private Surface mSurface;
    private MediaCodec mCodec;
    private boolean mInputEnded;
    private long mOutputTimeUs;
    /** Buffers before this time only bring the decoder to a seek target (-1 = none). */
    private long mDecodeOnlyBeforeUs = -1;

    public AVAssetTrackCodecDecoder(AVAssetTrackOutputSouce source) {
        mSource = source;
    }

    @Override
    public void addTarget(AVAssetTrackSampleBufferInput target) {
        // Null and duplicate targets are ignored, so each target gets every buffer exactly once.
        if (target != null && !mTargets.contains(target)) mTargets.add(target);
    }

    /** Decoded video goes to this surface. */
    public void setOutputSurface(Surface surface) {
        // Read only when prepare configures the codec, so it must be set before the first render,
        // or after reset, to take effect.
        mSurface = surface;
    }

    private boolean prepare() {
        if (mCodec != null) return true;
        try {
            MediaFormat format = mSource.inputTrack().mediaFormat();
            mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, mSurface, null, 0);
            mCodec.start();
            mInputEnded = false;
            return true;
        } catch (Exception e) {
            TLog.e(e, "AVAssetTrackCodecDecoder: can't open a decoder");
            mCodec = null;
            return false;
        }
    }

    /**
     * Feeds the decoder and hands on one output buffer.
     *
     * @return false at the end of the track (or when no decoder opens)
     */
    public synchronized boolean renderOutputBuffer() {
        if (!prepare()) return false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < OUTPUT_TRIES; i++) {
            feedInput();
            int out = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change is not a buffer: the targets learn the new format and the loop
                // goes on, using up one try.
                for (AVAssetTrackSampleBufferInput target : mTargets) target.outputFormatChaned(mCodec.getOutputFormat(), mSource.inputTrack());
                continue;
            }
            if (out < 0) continue;
            // With no seek pending the bound is -1, and no real time falls below it. Example:
            // seekTo(5000000, true) lands on a sync sample at 4000000, so buffers from 4000000 to
            // just under 5000000 are decode-only, and the first buffer at or after 5000000 clears
            // the bound.
            boolean decodeOnly = info.presentationTimeUs < mDecodeOnlyBeforeUs;
            if (!decodeOnly) mDecodeOnlyBeforeUs = -1;
            mOutputTimeUs = info.presentationTimeUs;
            if (info.size > 0) {
                // Bytes are fetched only when there is no surface; with a surface, targets get a
                // null buffer plus the timing.
                ByteBuffer buffer = mSurface == null ? mCodec.getOutputBuffer(out) : null;
                if (buffer != null) {
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                }
                AVSampleBuffer sample = new AVSampleBuffer(buffer, info, info.presentationTimeUs, decodeOnly);
                // Targets must finish with the buffer inside newFrameReady, because the next line
                // returns it to the codec.
                for (AVAssetTrackSampleBufferInput target : mTargets) target.newFrameReady(sample);
            }
            // Only playable buffers with data are drawn to the surface; decode-only and empty
            // buffers are just given back.
            mCodec.releaseOutputBuffer(out, mSurface != null && !decodeOnly && info.size > 0);
            // An end-of-stream buffer ends the track even when it holds no data, and at size 0 it
            // never reaches the targets.
            return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
        }
        // No buffer came out within the tries; true tells the caller to try again.
        return true;
    }

    private void feedInput() {
        if (mInputEnded) return;
        int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (in < 0) return;
        ByteBuffer buffer = mCodec.getInputBuffer(in);
        int size = mSource.readSampleData(buffer);
        // A negative size means the source is used up, so an empty end-of-stream input is queued.
        // mInputEnded then stops feeding until a seek or until the codec is reopened.
        if (size < 0) {
            mCodec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mInputEnded = true;
            return;
        }
        // sampleTimeUs is read after readSampleData because reading may move a pipe source onto
        // its next track, and that changes the time offset.
        mCodec.queueInputBuffer(in, 0, size, mSource.sampleTimeUs(), 0);
        mSource.advance();
    }

    /**
     * Moves to a time.
     *
     * @param accurate whether buffers before the time are decoded only (not played)
     */
    public synchronized void seekTo(long timeUs, boolean accurate) {
        mSource.seekTo(timeUs);
        // flush drops the input and output still pending from before the seek, so no frames from
        // the old position come out.
        if (mCodec != null) mCodec.flush();
        mInputEnded = false;
        mDecodeOnlyBeforeUs = accurate ? timeUs : -1;
        mOutputTimeUs = timeUs;
    }

    /** Track duration in microseconds. */
    public long durationTimeUs() {
        return mSource.durationTimeUs();
    }

    /** Time of the latest output buffer in microseconds. */
    public long outputTimeUs() {
        return mOutputTimeUs;
    }

    /** Closes the decoder and goes back to the track start; the next render opens it again. */
    public synchronized void reset() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                // stop can throw when the codec is in a bad state; the codec is still released
                // after the warning.
                TLog.w("AVAssetTrackCodecDecoder: %s", e.getMessage());
            }
            mCodec.release();
            mCodec = null;
        }
        mSource.reset();
        mOutputTimeUs = 0;
        mDecodeOnlyBeforeUs = -1;
    }
}
