/*
 * Decodes an audio file frame by frame on one background worker and passes each frame to a decode
 * callback, after conversion and copying into a direct buffer. The first non-seeking draw opens
 * the decoder and runs the first render step on the caller's thread. Each step then queues the
 * next one on the worker until the decoder reaches its end, where it seeks back to zero. Each draw
 * also queues a rewind once decode time passes the audio duration, and it clears the queue once
 * progress reaches 1. Pause, seek and asset updates halt the chain, and only resume restarts it.
 */
package org.lasque.tusdk.eva;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.codec.utils.TuSdkMediaAudioConvert;
import org.lasque.codec.warp.TuSdkCodecFrame;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.utils.TuSdkEvaException;

public class TuSdkEvaSoftAudioRender extends TuSdkEvaRender {

    private TuSdkEvaAudioEntity audioEntity;

    private TuSdkMediaAcqFrameDeCodec decoder;
    private TuSdkAudioInfo audioInfo;

    /**
     * Holds tasks for the single worker, which runs render steps, seeks, rewinds and flushes in
     * queue order. clear() also drops the waiting render step, which ends the decode chain until
     * resume() queues a new one.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<Runnable>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once the decoder has opened and the first render step has run. While it is false, each
     * non-seeking draw tries the open again, and onAssetUpdate sets it back to false.
     */
    private boolean started = false; // 是否已经开始
    private boolean released = false;

    /**
     * Nanoseconds per frame, copied from the receiver on each draw. seek multiplies a frame index
     * by it, so a seek before the first draw targets time zero.
     */
    private long frameDuration; // 一帧渲染时长
    private long duration;
    private float progress; // 进度

    private TuSdkMediaAudioConvert audioConvert;

    /**
     * pause() runs on other threads while the worker reads this flag in render. While it is true,
     * render returns without decoding or queueing another step.
     */
    private volatile boolean paused;
    private TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback decodecCallback;

    /**
     * Guards decoder and audioConvert between render on the worker and releaseResources on the
     * caller, so a step never uses objects that are being destroyed.
     */
    private Object lock = new Object();
    /**
     * onAssetUpdate clears this, so the next decoded frame rebuilds the output format, audioInfo
     * and converter for the new audio.
     */
    private boolean formatInitialized = false;

    /**
     * The worker takes tasks one at a time and blocks while the queue is empty. It stops once
     * released is true or it is interrupted (release() shuts the executor down).
     */
    public TuSdkEvaSoftAudioRender() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    if (released) return;
                    try {
                        taskQueue.take().run();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    private void enqueue(Runnable runnable) {
        taskQueue.add(runnable);
    }

    /**
     * The decoder is opened only for absolute paths (files). For any other path the
     * decoder object and converter are still created, but the stream is not opened. A non-zero
     * init result is thrown with that code.
     */
    private void openDecoder() throws TuSdkEvaException {
        decoder = new TuSdkMediaAcqFrameDeCodec();
        if (audioEntity.getAudioPath().startsWith("/")) {
            int result = decoder.initDeCodec(audioEntity.getAudioPath(), 0 , TuSdkCodecMediaEnums.AVStreamType.AV_AUDIO_STREAM);
            if(result != 0 ) {
                // The failed decoder is destroyed here, since the next draw opens a new one.
                releaseResources();
                throw new TuSdkEvaException(result);
            }
        }else {
            TLog.d("[debug] not suppor path ! : %s",this.audioEntity.getAudioPath());
        }

        audioConvert = new TuSdkMediaAudioConvert();
    }

    /**
     * The callback gets the output format each time the format is set up, then every converted
     * buffer. It runs on whichever thread runs render.
     */
    public void setAudioDecodecCallback(TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback decodecCallback) {
        this.decodecCallback = decodecCallback;
    }

    @Override
    public void setUseSoftCodec(boolean useSoftCodec) {

    }

    @Override
    public void draw(boolean seeking, final TuSdkEvaReceiver receiver) {
        // A seeking draw neither opens the decoder nor updates the frame timing.
        if (seeking) return;
        if (!started) {
            try {
                // openDecoder throws before render runs, so a failed open leaves started false and
                // the next draw tries again. The error goes to errorCallback.
                openDecoder();
                render();
                started = true;
            } catch ( TuSdkEvaException e) {
                started = false;
                if (errorCallback != null) {
                    errorCallback.onError(e);
                }
            }
        }
        // Copied on every draw, so a later seek uses the latest frame duration.
        this.frameDuration = receiver.getFrameDuration();
        this.duration = receiver.getDurationNN();
        this.progress = receiver.getProgress();

        // 解码到音频末尾时回到开头
        if (this.audioInfo != null && this.decoder != null
                && this.audioInfo.durationUs <= this.decoder.getTimeNN() / 1000f) {
            // The check repeats on every draw while it holds, so several rewinds can queue. The
            // task checks progress again when it runs, so finished playback is not rewound.
            // Example: durationUs 3,000,000 and decoder time 3,000,000,000 give 3,000,000 <=
            // 3,000,000, so a rewind is queued.
            enqueue(new Runnable() {
                @Override
                public void run() {
                    if (receiver.getProgress() >= 1f) {
                        return;
                    }
                    decoder.seek(true, 0, 1);
                }
            });
        }

        // 终止
        if (receiver.getProgress() >= 1f) {
            // Dropping the queue removes the pending render step, so no more frames are decoded
            // after playback ends.
            taskQueue.clear();
        }
    }

    /**
     * f is a frame index, so the target is f * frameDuration in nanoseconds. Past the decoder's
     * current time, it is taken to microseconds, wraps by durationUs and is scaled back by 1000.
     * Example: f=100 and frameDuration=40,000,000 give 4,000,000,000 ns, or 4,000,000 us. With
     * durationUs=3,000,000 that wraps to 1,000,000, and the seek goes to 1,000,000,000. Pausing
     * and clearing stop the render chain, so resume() must be called to
     * restart it.
     */
    public void seek(final long f) {
        pause();
        taskQueue.clear();
        enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    TuSdkMediaAcqFrameDeCodec localCodec = decoder;
                    if(localCodec == null) return;
                    long currentTime = f * frameDuration;; // 目标时间轴
                    if(currentTime > localCodec.getTimeNN()){
                        currentTime = (currentTime / 1000) % audioInfo.durationUs;
                        currentTime = currentTime * 1000;
                    }
                    localCodec.seek(true, currentTime, 1);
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
        this.audioEntity = audioEntity;
        audioEntity.setEvaAssetPathUpdateCallback(this);
    }

    public TuSdkEvaAudioEntity getAudioEntity() {
        return audioEntity;
    }

    @Override
    public void release() {
        // released is set last, after shutdownNow has interrupted the worker's take(), so a repeat
        // call returns at once.
        if (released) return;
        taskQueue.clear();
        // Pausing first makes any render step that still runs return without decoding.
        pause();
        releaseResources();
        executor.shutdownNow();
        released = true;
    }

    /**
     * Destroys the decoder and converter under the lock and sets both to null. After that, render
     * and the queued seek and flush tasks find null and do nothing.
     */
    private void releaseResources() {
        synchronized (lock) {
            TLog.e("[error] soft audio render _release");
            if (decoder != null) {
                decoder.destroy();
                decoder = null;
            }
            if (this.audioConvert != null) {
                this.audioConvert.destroy();
                this.audioConvert = null;
            }
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * One decode step: take a frame, set up formats on the first frame, convert and deliver it,
     * then queue the next step or rewind at the end. The first step runs on the draw caller's
     * thread and later steps run on the worker.
     */
    public void render() {
        synchronized (lock) {
            TuSdkMediaAcqFrameDeCodec localDecoderCodec = decoder;
            if (localDecoderCodec == null) {
                TLog.w(" audio decodec is null ");
                return;
            }
            if (paused) {
                return;
            }
            TuSdkMediaAudioConvert localConvert = this.audioConvert;
            if (localConvert == null) return;

            // A returned 0 means no frame this step; the step still queues the next one unless the
            // decoder is at its end.
            long frame = localDecoderCodec.takeOneFrame();
            if (!formatInitialized) {
                // The output format fixes a 96000 bit rate and 16-bit samples and takes channel
                // count and sample rate from the first frame. durationUs is the decoder's
                // aDuration divided by 1000, the same unit draw and seek compare it in.
                MediaFormat localFormat = new MediaFormat();
                localFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);

                localFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, TuSdkCodecFrame.getChannelCount(frame));
                localFormat.setInteger("bit-width", 16);
                localFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, TuSdkCodecFrame.getSampleRate(frame));

                audioInfo = new TuSdkAudioInfo(localFormat);
                audioInfo.durationUs = (long) (this.decoder.getMediaFormat().aDuration / 1000f);

                if (decodecCallback != null) decodecCallback.outputFormatChanged(localFormat);

                // Input layout, channel count, rate and sample format come from the frame. The
                // output keeps the frame's layout but uses audioInfo's channel count and sample
                // rate.
                localConvert.setInputFormat(TuSdkCodecFrame.getChannelLayout(frame),
                        TuSdkCodecFrame.getChannelCount(frame),
                        TuSdkCodecFrame.getSampleRate(frame),
                        TuSdkCodecFrame.getSampleFormat(frame));
                localConvert.setOutputFormat(TuSdkCodecFrame.getChannelLayout(frame),
                        audioInfo.channelCount,
                        audioInfo.sampleRate,
                        1);
                localConvert.initLoad();

                formatInitialized = true;
            }

            if (frame != 0L){
                byte[] outBufferBytes = localConvert.convertAudio(frame);

                // The bytes go into a direct buffer in native byte order, rewound to position 0 so
                // the callback reads from the start.
                ByteBuffer outBuffer = ByteBuffer.allocateDirect(outBufferBytes.length);
                outBuffer.order(ByteOrder.nativeOrder());
                outBuffer.put(outBufferBytes);
                outBuffer.position(0);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.size = outBufferBytes.length;
                // Presentation time is the decoder time divided by 1000, the same unit as
                // durationUs.
                bufferInfo.presentationTimeUs = (long) (localDecoderCodec.getTimeNN() / 1000f);
                if (decodecCallback != null) {
                    decodecCallback.outputBuffer(outBuffer, bufferInfo);
                }
            }


            // Queueing the next step instead of looping lets seek, flush and clear tasks run
            // between frames.
            if (!localDecoderCodec.isEndOfFrame()) {
                enqueue(new Runnable() {
                    @Override
                    public void run() {
                        render();
                    }
                });
            } else {
                // At the end the decoder rewinds to zero and no step is queued, so decoding goes
                // on only after resume() queues render again.
                localDecoderCodec.seek(true, 0, 1);
            }
        }
    }

    /**
     * Queued, so the flush runs between render steps on the worker.
     */
    public void flush() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // An asset update may have cleared the decoder before this runs.
                TuSdkMediaAcqFrameDeCodec localCodec = decoder;
                if (localCodec != null) localCodec.flush();
            }
        });
    }

    /**
     * This is the only place that clears paused, so it is the only way to restart decoding after
     * pause, seek or an asset update.
     */
    public void resume() {
        paused = false;
        enqueue(new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
    }

    /**
     * Null until the first frame is decoded. It keeps its old value across asset updates until the
     * next first frame replaces it.
     */
    public TuSdkAudioInfo getAudioInfo() {
        return audioInfo;
    }

    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity entity) {
        pause();
        taskQueue.clear();
        releaseResources();
        started = false;
        formatInitialized = false;
    }
}
