/*
 * Wraps a platform MediaMuxer writing MPEG-4 so that encoders may deliver samples before all
 * tracks exist. addTrack counts tracks and starts the muxer when the expected count is reached.
 * Samples arriving earlier are copied into mPending and flushed in arrival order at start. All
 * public methods are synchronized because video and audio encoders call in from different threads.
 */
package org.lasque.tusdk.core.media.codec;
// The output file of an encoder: a MediaMuxer that starts once every expected track is added, holding samples until then.

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体封装
 */
public class TuSdkMediaMuxer {
    private final MediaMuxer mMuxer;
    private final int mTrackCount;
    private int mAddedTracks;
    private boolean mStarted;
    private boolean mStopped;
    /**
     * Each entry holds the track index, a copy of the sample bytes and a BufferInfo whose offset
     * is 0.
     */
    private final List<Object[]> mPending = new ArrayList<>();

    /**
     * @param path       output file (MP4)
     * @param trackCount tracks to add before writing starts
     */
    public TuSdkMediaMuxer(String path, int trackCount) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackCount = trackCount;
    }

    public synchronized int addTrack(MediaFormat format) {
        int index = mMuxer.addTrack(format);
        // With trackCount 2, the first addTrack only records its track; the second one starts the
        // muxer and flushes what was held.
        if (++mAddedTracks >= mTrackCount) start();
        return index;
    }

    private void start() {
        mMuxer.start();
        mStarted = true;
        for (Object[] p : mPending) mMuxer.writeSampleData((Integer) p[0], ByteBuffer.wrap((byte[]) p[1]), (MediaCodec.BufferInfo) p[2]);
        mPending.clear();
    }

    /** Writes a sample (held until every track is added). */
    public synchronized void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // After stop, and for empty samples, nothing is written or held.
        if (mStopped || info.size <= 0) return;
        if (mStarted) {
            mMuxer.writeSampleData(trackIndex, buffer, info);
            return;
        }
        // The sample is copied because the caller's codec buffer is handed back to the encoder
        // once this returns, and a held sample must outlive that.
        byte[] data = new byte[info.size];
        ByteBuffer src = buffer.duplicate();
        src.position(info.offset);
        src.get(data);
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The offset becomes 0 because the copy begins at the first sample byte.
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        mPending.add(new Object[]{trackIndex, data, copy});
    }

    /** Finishes the file; a muxer with tracks missing starts with the ones it has. */
    public synchronized void stop() {
        if (mStopped) return;
        mStopped = true;
        // A muxer that has at least one track starts with what it has, so held samples are still
        // written. With no track at all it is only released.
        if (!mStarted && mAddedTracks > 0) start();
        try {
            // The release in finally runs even when stop throws.
            if (mStarted) mMuxer.stop();
        } finally {
            mMuxer.release();
        }
    }
}
