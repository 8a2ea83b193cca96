/*
 * Base for video pacing. It keeps the encoder frame rate, works out each encoded frame's timestamp
 * from the frame count and that rate, and skips input times that do not move forward. It also
 * holds one locked timestamp that other threads can wait on through mLocker. release makes every
 * frame skip and wakes all waiters.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Encode timestamps at the encoder's frame rate, frame skipping, and the encode time a frame waits for.

import org.lasque.tusdk.core.media.codec.video.TuSdkVideoInfo;

/**
 * 视频编码同步
 */
public class TuSdkVideoEncodecSyncBase implements TuSdkVideoEncodecSync {
    protected boolean mReleased;
    /** 上一次输入时间 (微秒, -1 = none) */
    protected long mPreviousTimeUs = -1;
    /** 输入帧间隔 (微秒) */
    protected long mFrameIntervalUs;
    /** 最后编码时间 (微秒) */
    protected long mLastTimeUs = -1;
    /** 编码帧率 */
    protected int mFrameRates = 30;
    /** 已编码帧数 */
    protected long mFrameCounts;
    /** 锁定的时间 (微秒, -1 = none) */
    private long mLockedTimeUs = -1;
    private final Object mLocker = new Object();

    @Override
    public void syncEncodecVideoInfo(TuSdkVideoInfo videoInfo) {
        // A missing format or a rate of 0 keeps the current rate, which starts at 30.
        if (videoInfo != null && videoInfo.frameRates > 0) mFrameRates = videoInfo.frameRates;
    }

    /** Whether the frame of this input time is the source's last. */
    protected boolean isLastDecodeFrame(long timeUs) {
        return false;
    }

    /** A frame is skipped when its time repeats or goes back from the previous input. */
    protected boolean needSkip(long timeUs) {
        // The first frame, with no previous time (-1), is skipped only after release; after a
        // frame at 100000, another at 100000 or earlier is skipped.
        return mReleased || (mPreviousTimeUs >= 0 && timeUs <= mPreviousTimeUs);
    }

    /** Encode time of frame number count at rate frames per second. */
    protected long calculateEncodeTimestampUs(int rate, long count) {
        // Integer math in microseconds: at 30 fps, frame 1 is at 33333 and frame 45 at 1500000; a
        // rate of 0 or less counts as 1.
        return count * 1000000L / Math.max(rate, 1);
    }

    /** The interval between the last two input frames. */
    protected long getInputIntervalUs() {
        return mFrameIntervalUs;
    }

    /** Marks a time as waiting for its encode. */
    protected void lockVideoTimestampUs(long timeUs) {
        synchronized (mLocker) {
            mLockedTimeUs = timeUs;
        }
    }

    /** Releases the waiters up to this time. */
    protected void unlockVideoTimestampUs(long timeUs) {
        synchronized (mLocker) {
            // Only a time at or after the locked one clears it: with 200000 locked, unlock(150000)
            // keeps the lock and unlock(200000) clears it. Waiters are woken either way.
            if (mLockedTimeUs <= timeUs) mLockedTimeUs = -1;
            mLocker.notifyAll();
        }
    }

    /** Releases every waiter. */
    protected void clearLocker() {
        synchronized (mLocker) {
            mLockedTimeUs = -1;
            mLocker.notifyAll();
        }
    }

    @Override
    public void release() {
        mReleased = true;
        clearLocker();
    }
}
