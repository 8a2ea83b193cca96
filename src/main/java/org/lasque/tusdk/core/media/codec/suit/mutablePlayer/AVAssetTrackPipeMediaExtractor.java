/*
 * Presents several tracks as one sample stream for a decoder. Only one extractor is open at a
 * time. When it runs dry, the next track is opened, and its sample times are shifted by the summed
 * durations of the tracks before it. A seek first finds the track that holds the time, then seeks
 * inside that track.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// Reads a list of tracks one after another as one stream, through MediaExtractor.

import android.media.MediaExtractor;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 多轨道顺序读取
 */
public class AVAssetTrackPipeMediaExtractor implements AVAssetTrackOutputSouce {
    private final List<AVAssetTrack> mTracks;
    private int mCurrent = -1;
    private long mOffsetUs;
    private MediaExtractor mExtractor;

    public AVAssetTrackPipeMediaExtractor(List<AVAssetTrack> tracks) {
        mTracks = tracks;
        open(0);
    }

    private synchronized void open(int index) {
        if (mExtractor != null) mExtractor.release();
        mExtractor = null;
        mCurrent = index;
        // Past the last track no extractor is open, which readSampleData and sampleTimeUs report
        // as the end (-1).
        if (index >= mTracks.size()) return;
        mOffsetUs = 0;
        // Example: with tracks of 3000000 and 2000000 µs, track 1 gets an offset of 3000000, so
        // its sample at 500000 reports 3500000. A track with no duration key adds nothing.
        for (int i = 0; i < index; i++) mOffsetUs += mTracks.get(i).durationTimeUs();
        AVAssetTrack track = mTracks.get(index);
        mExtractor = track.asset().createExtractor();
        if (mExtractor != null) mExtractor.selectTrack(track.trackIndex());
    }

    @Override
    public AVAssetTrack inputTrack() {
        return mTracks.get(Math.min(Math.max(mCurrent, 0), mTracks.size() - 1));
    }

    @Override
    public long durationTimeUs() {
        long duration = 0;
        for (AVAssetTrack track : mTracks) duration += track.durationTimeUs();
        return duration;
    }

    @Override
    public synchronized int readSampleData(ByteBuffer buffer) {
        while (mExtractor != null) {
            int size = mExtractor.readSampleData(buffer, 0);
            if (size >= 0) return size;
            // The current track is used up, so the next one is opened and read. The loop ends when
            // the list is done or an extractor can't be opened.
            open(mCurrent + 1);
        }
        return -1;
    }

    @Override
    public synchronized long sampleTimeUs() {
        return mExtractor == null ? -1 : mOffsetUs + mExtractor.getSampleTime();
    }

    @Override
    public synchronized boolean advance() {
        return mExtractor != null && mExtractor.advance();
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        int index = 0;
        long start = 0;
        // The last track takes any time past the end. With the same tracks, seekTo(4000000) passes
        // track 0 (since 4000000 ≥ 3000000) and seeks to 1000000 inside track 1.
        while (index < mTracks.size() - 1 && timeUs >= start + mTracks.get(index).durationTimeUs()) {
            start += mTracks.get(index).durationTimeUs();
            index++;
        }
        // The extractor is reopened only when the track changes or none is open.
        if (index != mCurrent || mExtractor == null) open(index);
        if (mExtractor != null) mExtractor.seekTo(Math.max(timeUs - start, 0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    @Override
    public synchronized void reset() {
        open(0);
    }
}
