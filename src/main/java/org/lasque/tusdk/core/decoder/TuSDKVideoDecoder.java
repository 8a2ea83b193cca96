/*
 * Decodes the source's first video track with MediaCodec straight onto a Surface, on a dedicated
 * thread that runs decodeLoop. prepare opens the extractor and codec and starts that thread.
 * start, pause, seekTo, setTimeRange, setLooping and release only change fields under mLock and
 * call notifyAll; the thread picks the changes up at the top of each loop pass. queueInput feeds
 * samples up to the range end. Each output frame is dropped while a seek catches up, shown at once
 * as a seek frame, or held back to real time while playing.
 */
package org.lasque.tusdk.core.decoder;
// Plays a video track onto a Surface in real time on its own thread: start, pause, seek, loop, a time range.

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 视频解码器 (预览)
 * Frames are released to the output surface at their presentation time; each one is reported to the
 * delegate. At the end of the range the delegate hears onDecoderComplete; a looping decoder then starts
 * again from the range start, otherwise it pauses there.
 */
public class TuSDKVideoDecoder extends TuSDKMediaDecoder
{
    /**
     * Timeout for dequeueInputBuffer and dequeueOutputBuffer (10 ms), so a loop pass never blocks
     * long on the codec and control changes are seen soon.
     */
    private static final long TIMEOUT_US = 10000;

    private final TuSdkMediaDataSource mDataSource;
    private final TuSDKMediaDecoderDelegate mDelegate;

    private MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private TuSDKVideoInfo mVideoInfo;
    private Thread mThread;

    /**
     * Guards the range, looping, playing, released and pending-seek fields. The control methods
     * write them on the caller's thread and decodeLoop reads them on the decoder thread; notifyAll
     * on this lock wakes a paused loop.
     */
    private final Object mLock = new Object();
    /** 解码范围 (微秒) */
    private long mStartTimeUs;
    /**
     * Long.MAX_VALUE means no end has been set, and getRangeEndUs then falls back to the track
     * duration.
     */
    private long mEndTimeUs = Long.MAX_VALUE;
    private boolean mLooping;
    private boolean mPlaying;
    private boolean mReleased;
    /** 待跳转的时间 (-1: 无) */
    private long mSeekTimeUs = -1;
    /** 当前帧时间 (-1: 尚无) */
    private volatile long mCurrentTimeUs = -1;

    public TuSDKVideoDecoder(TuSdkMediaDataSource dataSource, TuSDKMediaDecoderDelegate delegate)
    {
        mDataSource = dataSource;
        mDelegate = delegate;
    }

    /**
     * 准备解码并输出第一帧
     *
     * @param surface 输出表面
     * @return 视频信息, null on an error (the delegate hears it)
     */
    public TuSDKVideoInfo prepare(Surface surface)
    {
        // Each failure below reports to the delegate on the calling thread and returns null,
        // before any decoder thread exists.
        mExtractor = createExtractor(mDataSource);
        if (mExtractor == null)
        {
            mDelegate.onDecoderError(TuSDKMediaDecoderError.InvalidDataSource);
            return null;
        }
        // Opens the source a second time, through a separate extractor, to read its size, duration
        // and audio. A null result is handled the same way as a missing video track.
        mVideoInfo = TuSDKVideoInfo.create(mDataSource);
        int track = selectTrack(mExtractor, "video/");
        if (track < 0 || mVideoInfo == null)
        {
            // Frees the extractor opened above; mThread is still null here, so release does not
            // try to join.
            release();
            mDelegate.onDecoderError(TuSDKMediaDecoderError.NoTrack);
            return null;
        }
        try
        {
            MediaFormat format = mExtractor.getTrackFormat(track);
            mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // The codec is configured with the output surface, so a frame reaches the screen when
            // its buffer is released with render set to true.
            mCodec.configure(format, surface, null, 0);
            mCodec.start();
        }
        catch (Exception e)
        {
            TLog.e(e, "TuSDKVideoDecoder: cannot start the decoder");
            release();
            mDelegate.onDecoderError(TuSDKMediaDecoderError.DecoderFailed);
            return null;
        }

        synchronized (mLock)
        {
            // Queues a seek to the range start, so the loop shows the first frame at once even
            // though playback is still paused.
            mSeekTimeUs = mStartTimeUs;
        }
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                decodeLoop();
            }
        }, "TuSDKVideoDecoder");
        mThread.start();
        return mVideoInfo;
    }

    /** 解码范围 (null: 整个视频) */
    public void setTimeRange(long startTimeUs, long endTimeUs)
    {
        synchronized (mLock)
        {
            mStartTimeUs = Math.max(0, startTimeUs);
            // An end that is not after the start means no end; for example setTimeRange(3000000,
            // 0) keeps the start at 3 s and the end at Long.MAX_VALUE. Nothing seeks here: the new
            // end applies as queueInput checks samples, and the new start applies at the next seek
            // to it.
            mEndTimeUs = endTimeUs > startTimeUs ? endTimeUs : Long.MAX_VALUE;
        }
    }

    public void setLooping(boolean looping)
    {
        synchronized (mLock)
        {
            mLooping = looping;
        }
    }

    /** 开始 (或继续) 播放 */
    public void start()
    {
        synchronized (mLock)
        {
            mPlaying = true;
            // Wakes the decoder thread if it is waiting in decodeLoop with nothing to do.
            mLock.notifyAll();
        }
    }

    /** 暂停 */
    public void pause()
    {
        synchronized (mLock)
        {
            // The loop sees this on its next pass and then waits. Frames already inside the codec
            // stay there until playback resumes or a seek flushes them.
            mPlaying = false;
            mLock.notifyAll();
        }
    }

    /** 跳转到该时间并输出该帧 (时间在解码范围内取值) */
    public void seekTo(long timeUs)
    {
        synchronized (mLock)
        {
            // Clamps the target into the range. With start 2000000 and range end 5000000,
            // seekTo(9000000) stores 5000000 and seekTo(-1) stores 2000000. The stored value is
            // never negative, so the loop always treats it as pending. getRangeEndUs takes mLock
            // again, which works because Java monitors are reentrant.
            mSeekTimeUs = Math.max(mStartTimeUs, Math.min(timeUs, getRangeEndUs()));
            mLock.notifyAll();
        }
    }

    /** 当前帧时间 (微秒, -1: 尚无) */
    public long getCurrentTimeUs()
    {
        return mCurrentTimeUs;
    }

    public TuSDKVideoInfo getVideoInfo()
    {
        return mVideoInfo;
    }

    /** 解码范围的结束时间 (微秒) */
    public long getRangeEndUs()
    {
        synchronized (mLock)
        {
            // a track without a known duration plays to its last sample
            long duration = mVideoInfo == null || mVideoInfo.durationTimeUs <= 0 ? Long.MAX_VALUE : mVideoInfo.durationTimeUs;
            // For example, a 10 s track with no end set gives min(Long.MAX_VALUE, 10000000) =
            // 10000000, and an end of 4000000 gives 4000000.
            return Math.min(mEndTimeUs, duration);
        }
    }

    /**
     * 经过预处理的视频文件路径
     * This decoder plays its source as it is, so there is no processed file.
     */
    public String getProcessedFilePath()
    {
        return null;
    }

    /** 释放 */
    public void release()
    {
        synchronized (mLock)
        {
            // Setting mReleased under the lock makes decodeLoop return at its next check.
            mReleased = true;
            mPlaying = false;
            mLock.notifyAll();
        }
        // The join is skipped on the decoder thread itself, for example when a delegate callback
        // calls release, because a thread waiting for itself would only sit out the timeout.
        // Otherwise it waits up to one second for decodeLoop to exit.
        if (mThread != null && Thread.currentThread() != mThread)
        {
            try
            {
                mThread.join(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
        if (mCodec != null)
        {
            try
            {
                // stop can throw IllegalStateException in some codec states. It is logged so that
                // release and the extractor cleanup below still run.
                mCodec.stop();
            }
            catch (IllegalStateException e)
            {
                TLog.w("TuSDKVideoDecoder: %s", e);
            }
            mCodec.release();
            mCodec = null;
        }
        if (mExtractor != null)
        {
            mExtractor.release();
            mExtractor = null;
        }
    }

    private void decodeLoop()
    {
        // Runs on mThread until release or an error. Each pass takes control changes under the
        // lock, then feeds at most one input sample and handles at most one output buffer.
        // seekTarget and the pacing clock are local to this thread, and the control methods never
        // touch them.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        /** 跳转目标 (-1: 正常播放): frames before it are dropped, it is shown and not paced */
        long seekTarget = -1;
        /** 播放时钟: wall time (ns) and presentation time (us) of the first paced frame */
        long clockStartNs = -1, clockStartUs = 0;

        try
        {
            while (true)
            {
                synchronized (mLock)
                {
                    // Waits only when there is nothing to do: not playing, no seek waiting and no
                    // seek still catching up, so a paused decoder finishes showing its seek frame
                    // before it sleeps. Resetting the clock makes playback after a pause pace from
                    // the next frame shown, instead of rushing to make up the paused time.
                    while (!mReleased && mSeekTimeUs < 0 && !mPlaying && seekTarget < 0)
                    {
                        clockStartNs = -1;
                        mLock.wait();
                    }
                    if (mReleased) return;
                    if (mSeekTimeUs >= 0)
                    {
                        seekTarget = mSeekTimeUs;
                        mSeekTimeUs = -1;
                        // Seeks to the sync sample at or before the target so decoding can start
                        // there. The flush drops frames from the old position; frames decoded
                        // before the target are then discarded below.
                        mExtractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        mCodec.flush();
                        // After a flush the codec needs input again, even if end of stream had
                        // already been queued.
                        inputDone = false;
                        clockStartNs = -1;
                    }
                }

                // Once end of stream has been queued, no more input is sent until a seek resets
                // inputDone.
                if (!inputDone) inputDone = queueInput();

                int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative results, such as a timeout or a format change, carry no frame; the loop
                // goes round and rechecks the control fields.
                if (index < 0) continue;

                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                long pts = info.presentationTimeUs;
                // A frame is shown when it is not the end marker and either no seek is catching up
                // or it has reached the target. For example, with target 2000000 and a sync sample
                // at 1500000, every frame before 2000000 is decoded and dropped.
                boolean show = !end && (seekTarget < 0 || pts >= seekTarget);
                if (show && seekTarget < 0)
                {
                    // Real-time pacing of a playing decoder.
                    if (clockStartNs < 0)
                    {
                        clockStartNs = System.nanoTime();
                        clockStartUs = pts;
                    }
                    // Example: the first paced frame has pts 1000000. The next has pts 1033333 and
                    // arrives 20 ms later, so waitUs = 33333 - 20000 = 13333, and the thread
                    // sleeps 13 ms plus 333000 ns.
                    long waitUs = (pts - clockStartUs) - (System.nanoTime() - clockStartNs) / 1000;
                    if (waitUs > 0) Thread.sleep(waitUs / 1000, (int) (waitUs % 1000) * 1000);
                }
                // Every output buffer goes back to the codec, but only shown frames are rendered
                // to the surface.
                mCodec.releaseOutputBuffer(index, show);
                if (show)
                {
                    // Reaching the target ends the seek, so the frames after it are paced as
                    // normal playback.
                    seekTarget = -1;
                    mCurrentTimeUs = pts;
                    mDelegate.onFrameDecoded(pts);
                }
                if (end)
                {
                    boolean looping;
                    synchronized (mLock)
                    {
                        looping = mLooping;
                        // Without looping, playback stops, but the seek to the start below still
                        // runs and leaves the start frame on screen.
                        if (!looping) mPlaying = false;
                        // Back to the range start: shown at once when paused, played on when looping.
                        mSeekTimeUs = mStartTimeUs;
                    }
                    // Drops a seek that never reached its target, for example one at or past the
                    // last frame, so the pending seek to the start takes over.
                    seekTarget = -1;
                    // Called on the decoder thread, like onFrameDecoded.
                    mDelegate.onDecoderComplete();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Thread.sleep was interrupted; the loop ends and the interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
        catch (RuntimeException e)
        {
            TLog.e(e, "TuSDKVideoDecoder");
            // A codec or extractor failure ends the thread. The delegate hears DecoderFailed on
            // the decoder thread, and the codec stays allocated until release.
            mDelegate.onDecoderError(TuSDKMediaDecoderError.DecoderFailed);
        }
    }

    /** 送入一个样本; true once the end of the range has been queued */
    private boolean queueInput()
    {
        // Returns false when no input buffer frees up within the timeout, so the caller simply
        // tries again on its next pass.
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return false;

        long sampleTime = mExtractor.getSampleTime();
        // A negative sample time means the extractor has run out of samples. A sample at or past
        // the range end is not read either. Both cases, and a -1 from readSampleData, become an
        // empty end-of-stream buffer.
        int size = sampleTime < 0 || sampleTime >= getRangeEndUs() ? -1 : mExtractor.readSampleData(mCodec.getInputBuffer(index), 0);
        if (size < 0)
        {
            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        mCodec.queueInputBuffer(index, 0, size, sampleTime, 0);
        // The extractor advances only after a sample has been queued, so no sample is skipped.
        mExtractor.advance();
        return false;
    }
}
