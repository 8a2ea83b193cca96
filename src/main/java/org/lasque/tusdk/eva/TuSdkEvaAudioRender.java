/*
 * Decodes an audio track, passes it through resample and pitch stages, and hands the resulting
 * buffers to a TuSdKEvaAudioDecodecCallback. A single worker thread, started in the constructor,
 * runs the Runnables in taskQueue in order. render re-posts itself after each decoded buffer, so
 * decoding advances one buffer per task, and seek, flush and resume can run between buffers. draw
 * builds the chain on its first unskipped call, records timing from the receiver, and loops the
 * track once the decoder passes its duration. Samples go from the decoder's target AudioRender to
 * the resampler, then to pitch, then to the callback.
 */
package org.lasque.tusdk.eva;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioPitch;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioPitchHardImpl;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResample;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResampleHardImpl;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetDataSource;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrack;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackCodecDecoder;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackOutputSouce;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackPipeMediaExtractor;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackSampleBufferOutput;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVMediaType;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVSampleBuffer;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioPitchSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.utils.TuSdkEvaErrorEnum;
import org.lasque.tusdk.utils.TuSdkEvaException;

public class TuSdkEvaAudioRender extends TuSdkEvaRender
{
    /**
     * Only the worker thread takes from this queue. Any thread calling clear() drops pending
     * render steps, which is how seek, asset updates and the end of the timeline stop the decode
     * loop.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<>();
    private AVAssetTrackCodecDecoder mCodecDecoder;
    private AVAssetTrackOutputSouce mOutputSource;
    private TuSdkAudioResample mAudioResample;
    private TuSdkAudioPitch mAudioPitch;
    private AudioRender mAudioRender;
    private boolean mAssetPrepared = false;
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean released = false;
    /**
     * Copied from the receiver on each unskipped draw. seek multiplies by it, so a seek made
     * before any such draw computes 0 and goes to the start.
     */
    private long mFrameDuration;
    private long mDurationNN;
    private float mProgress;
    private volatile boolean mPaused;
    private TuSdkAudioInfo mAudioInfo;
    private TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback mDecodecCallback;
    /**
     * Guards mCodecDecoder between render, on the worker or the drawing thread, and
     * releaseResources, which may run on yet another thread.
     */
    private Object decoderLock = new Object();
    private TuSdkEvaAudioEntity mAudioEntity;

    public TuSdkEvaAudioRender() {
        // 单线程依次执行队列中的任务，直到释放
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Catching InterruptedException clears the interrupt status, so
                // Thread.interrupted() alone would not end the loop after shutdownNow; the
                // released check is what does.
                while (!Thread.interrupted()) {
                    if (released) {
                        break;
                    }
                    try
                    {
                        taskQueue.take().run();
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            }
        });
    }

    private void postTask(Runnable runnable) {
        taskQueue.add(runnable);
    }

    /**
     * Builds the extractor, decoder, resample and pitch chain. Throws TuSdkEvaException when the
     * asset cannot be opened or the data source is invalid. Absolute paths are read as files; any
     * other path is opened from the app assets.
     */
    private void prepareDecoder() throws TuSdkEvaException {
        TuSdkMediaDataSource mediaDataSource = null;

        // 本地文件路径直接读取，否则从 assets 中读取
        if (mAudioEntity.getAudioPath().startsWith("/")){
            mediaDataSource = new TuSdkMediaDataSource(mAudioEntity.getAudioPath());
        } else {
            AssetFileDescriptor afd = null;
            try {
                afd = TuSdk.appContext().getContext().getAssets().openFd(mAudioEntity.getAudioPath());
            } catch (IOException e) {
                TLog.e(e);
                throw new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_INVALID, e.getMessage());
            }
            mediaDataSource = new TuSdkMediaDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        }

        if(!mediaDataSource.isValid()){
            TLog.e("%s audio data source is invalid !", TuSdkEvaAudioRender.class.getSimpleName());

            throw new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_INVALID,
                    String.format("%s audio data source is invalid !",
                            TuSdkEvaAudioRender.class.getSimpleName()));
        }
        List<AVAssetTrack> tracks = new AVAssetDataSource(mediaDataSource)
                .tracksWithMediaType(AVMediaType.AVMediaTypeAudio);

        mAudioRender = new AudioRender();

        mOutputSource = new AVAssetTrackPipeMediaExtractor(tracks);
        mCodecDecoder = new AVAssetTrackCodecDecoder(mOutputSource);
        mCodecDecoder.addTarget(mAudioRender);
        // The first mAudioInfo and the first format sent to the callback both come from the
        // extractor's input track; outputFormatChaned later replaces mAudioInfo with the decoder's
        // output format.
        mAudioInfo = new TuSdkAudioInfo(mOutputSource.inputTrack().mediaFormat());

        if (mDecodecCallback != null) mDecodecCallback.outputFormatChanged(mOutputSource.inputTrack().mediaFormat());

        // Resample and pitch both report to mAudioRender, which chains them: resample output is
        // queued into pitch, and pitch output goes to the callback.
        mAudioResample = new TuSdkAudioResampleHardImpl(mAudioInfo);

        mAudioResample.setMediaSync(mAudioRender);
        mAudioPitch = new TuSdkAudioPitchHardImpl(mAudioInfo);
        mAudioPitch.setMediaSync(mAudioRender);
    }

    public void setAudioDecodecCallback(TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback mDecodecCallback) {
        this.mDecodecCallback = mDecodecCallback;
    }

    public TuSdkAudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    @Override
    public void setUseSoftCodec(boolean useSoftCodec) {

    }

    @Override
    public void draw(final boolean isSkip, final TuSdkEvaReceiver receiver){
        // Skipped frames neither prepare the decoder nor update timing.
        if(isSkip) return;
        if(!mAssetPrepared){
            try {
                prepareDecoder();
                // Set only after prepareDecoder succeeds, so a failing asset is retried, and its
                // error reported again, on every later unskipped draw. The first render() runs on
                // this caller's thread; the steps it re-posts run on the worker.
                mAssetPrepared = true;
                mAudioRender.render();
            } catch (TuSdkEvaException e) {
                if (errorCallback != null)  errorCallback.onError(e);
            }
        }
        mFrameDuration = receiver.getFrameDuration();
        mDurationNN = receiver.getDurationNN();
        mProgress = receiver.getProgress();
        // The decoder has reached the track end, so audio loops from the start. The task checks
        // progress again when it runs, so it does nothing if the timeline finished in the
        // meantime.
        // Without a decoder (a failed prepare) there is nothing to loop.
        if (mCodecDecoder != null && mCodecDecoder.durationTimeUs() <= mCodecDecoder.outputTimeUs()) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    if (receiver.getProgress() >= 1f)
                        return;

                    mCodecDecoder.seekTo(0, false);
                }
            });
        }
        // Clearing removes the pending render step, which stops the decode loop at the end of the
        // timeline; a later resume posts render again.
        if (receiver.getProgress() >= 1f) {//说明到最后一帧了
            taskQueue.clear();
        }
    }
    public void seek(final long frameTime) {
        // Paused, so decoding stays stopped after the seek until resume() posts render again.
        pause();
        taskQueue.clear();
        postTask(new Runnable() {
            @Override
            public void run() {
                try {
                    AVAssetTrackCodecDecoder avAssetTrackCodecDecoder = mCodecDecoder;
                    if(avAssetTrackCodecDecoder == null) return;
                    // Scales the frame index by the frame duration, then divides by 1000; for
                    // example, frameTime 30 with mFrameDuration 40000 gives 1200000.
                    long seekTime = frameTime * mFrameDuration / 1000;

                    if (mOutputSource != null && seekTime > mOutputSource.durationTimeUs()) {
                        // A seek past the track end wraps: with a duration of 1000000, 1200000
                        // becomes 200000, matching the looping in draw.
                        seekTime = seekTime % mOutputSource.durationTimeUs();
                    }
                    avAssetTrackCodecDecoder.seekTo(seekTime, true);
                } catch (Exception e) {
                    TLog.e(e);
                }
            }
        });
    }

    @Override
    public int loadToTexture() {
        return 0;
    }

    public void setAudioEntity(TuSdkEvaAudioEntity audioEntity) {
        mAudioEntity = audioEntity;
        audioEntity.setEvaAssetPathUpdateCallback(this);
    }

    public TuSdkEvaAudioEntity getAudioEntity() {
        return mAudioEntity;
    }

    @Override
    public void release() {
        // A second call returns at once, so release is idempotent.
        if (released) return;
        pause();
        releaseResources();
        // Set before the interrupt, so the worker sees it once take() is interrupted.
        released = true;
        mExecutor.shutdownNow();
    }

    private void releaseResources() {
        // Holding decoderLock makes this wait for any render in progress, so the decoder is not
        // reset in the middle of a buffer.
        synchronized (decoderLock)
        {
            if(mCodecDecoder != null){
                mCodecDecoder.reset();
                mCodecDecoder = null;
            }
        }
        if(mAudioResample != null){
            mAudioResample.reset();
            mAudioResample.release();
            mAudioResample = null;
        }
        if(mAudioPitch != null){
            mAudioPitch.reset();
            mAudioPitch.release();
            mAudioPitch = null;
        }
        if(mAudioRender != null){
            mAudioRender.release();
            mAudioRender = null;
        }
    }

    public void pause() {
        mPaused = true;
    }

    public void flush() {
        postTask(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker, so it is ordered after the decode steps already queued.
                if (mAudioRender != null) mAudioRender.flushProcessors();
            }
        });
    }

    public void resume() {
        mPaused = false;
        postTask(new Runnable() {
            @Override
            public void run() {
                if (mAudioRender != null) mAudioRender.render();
            }
        });
    }

    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity entity) {
        // Stops decoding and drops the whole chain, and the next unskipped draw rebuilds it from
        // the entity's current path. mPaused stays true, so that draw's render() returns at once
        // until resume() is called.
        pause();
        taskQueue.clear();
        releaseResources();
        mAssetPrepared = false;
    }

    /**
     * Serves as the decoder's sample target and as the sync sink for both resample and pitch, and
     * reads the enclosing render's fields directly.
     */
    class AudioRender implements AVAssetTrackSampleBufferOutput.AVAssetTrackSampleBufferInput,
                                TuSdkAudioPitchSync,
                                TuSdkAudioResampleSync {

        private void flushProcessors(){
            if(mAudioResample != null){
                mAudioPitch.flush();
                mAudioResample.reset();
            }
            if (mAudioPitch != null) {
                mAudioPitch.flush();
                mAudioPitch.reset();
            }
        }
        public void reset() {
            // mCodecDecoder is null after releaseResources, and then this does nothing.
            if(mCodecDecoder == null) return;
            mCodecDecoder.reset();
        }
        public void render() {
            synchronized (decoderLock){
                AVAssetTrackCodecDecoder trackCodecDecoder = mCodecDecoder;
                if(trackCodecDecoder == null) {
                    TLog.w(" audio decodec is null ");
                    return;
                }
                // A paused render returns without re-posting, so the loop stays stopped until
                // resume posts render again.
                if(mPaused) return;
                // A false return is treated as the end of the data, and the loop is not re-posted.
                if(!trackCodecDecoder.renderOutputBuffer()) {
                    // The callback is told that the sound has ended, with an empty end-of-stream buffer.
                    MediaCodec.BufferInfo end = new MediaCodec.BufferInfo();
                    end.set(0, 0, trackCodecDecoder.outputTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    if (mDecodecCallback != null) mDecodecCallback.outputBuffer(ByteBuffer.allocate(0), end);
                    reset();
                    return;
                }

                // Posting a new task instead of looping lets seek, flush and queue clearing run
                // between buffers on the same worker.
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        render();
                    }
                });
            }
        }
        public void release() {
            reset();
        }

        /** 每一帧音频包可用  */
        @Override
        public void newFrameReady(AVSampleBuffer sampleBuffer) {
            if(sampleBuffer.isDecodeOnly()) return;
            // Decode-only samples are dropped. Each remaining sample's presentation time is
            // overwritten with its render time before resampling, so later buffers carry render
            // timestamps.
            sampleBuffer.info().presentationTimeUs = sampleBuffer.renderTimeUs();
            mAudioResample.queueInputBuffer(sampleBuffer.buffer(), sampleBuffer.info());
        }
        /** 格式转换 */
        @Override
        public void outputFormatChaned(MediaFormat newFormat, AVAssetTrack assetTrack) {
            // Replaces the stored info and reconfigures only the resampler; the pitch stage keeps
            // the format it was built with.
            mAudioInfo = new TuSdkAudioInfo(newFormat);
            mAudioResample.reset();
            mAudioResample.changeFormat(mAudioInfo);
            if (mDecodecCallback != null)
                mDecodecCallback.outputFormatChanged(newFormat);
        }
        /** RETURN : 变速后读取音频数据包  */
        @Override
        public void syncAudioPitchOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Position and limit mark the valid range, so the callback reads exactly info.size
            // bytes starting at info.offset.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            if (mDecodecCallback != null) {
                mDecodecCallback.outputBuffer(buffer, info);
            }
        }

        @Override
        public void syncAudioResampleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            mAudioPitch.queueInputBuffer(buffer, info);
        }
    }

}
