/*
 * Renders an Eva asset frame by frame into a surface video encoder and feeds the asset's decoded
 * audio through a resampler into the encoder's audio input, producing one output file. The asset
 * manager and options must be set first; run checks them, builds the video and audio formats and
 * an optional watermark, starts playback and hands control to the base run, which calls _init to
 * build the receiver and wire the encoder. On each encoder draw callback the asset draws into the
 * receiver, and the sync paces timestamps before swapping buffers. Two volatile flags, set when a
 * frame or audio buffer reaches the save end or the receiver duration, stop further video and
 * audio input. Progress runs from 0 to 0.5 while assets load and from 0.5 to 1 while encoding, and
 * completion posts stop and onCompleted to ThreadHelper.
 */
package org.lasque.tusdk.eva;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResample;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResampleHardImpl;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkEncodeSurface;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkEncoderListener;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkMediaFileSuitEncoderBase;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkVideoSurfaceEncoderListener;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkVideoSurfaceEncoderListenerImpl;
import org.lasque.tusdk.core.media.codec.extend.TuSdkMediaFormat;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVTimeRange;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioEncodecSyncBase;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkMediaEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkVideoEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkVideoEncodecSyncBase;
import org.lasque.tusdk.core.media.codec.video.TuSdkVideoInfo;
import org.lasque.tusdk.core.media.record.TuSdkRecordSurface;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.sources.SelesWatermark;
import org.lasque.tusdk.core.seles.sources.SelesWatermarkImpl;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.utils.TuSdkEvaEmptyBufferCache;

/**
 * TuSdk Eva Saver Impl
 */
public class TuSdkEvaSaverImpl extends TuSdkMediaFileSuitEncoderBase implements TuSdkEvaSaver {

    private final SelesVerticeCoordinateCorpBuilder textureCropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
    // 输入流是否结束
    private volatile boolean inputEnded = false;
    // 音频是否完成
    private volatile boolean audioEnded = false;
    // 视频输出地址
    private String outputPath;
    // Eva上下文
    private TuSdkEvaAssetManagerImpl assetManager;
    /**
     * Registered as the asset manager's audio decode callback in setAssetManager and released
     * again in stop.
     */
    private AudioDecodecRender audioDecodecRender = new AudioDecodecRender();
    /**
     * Created in _buildEncodecEnvironment and set back to null by stop; audio buffers that arrive
     * while it is null are dropped.
     */
    private TuSdkEvaReceiver receiver;
    // 保存参数
    private TuSdkEvaSaver.TuSdkEvaSaverOptions saveOptions;
    // 保存时间范围
    private AVTimeRange saveTimeRange;
    // 第一帧
    private boolean firstFrame = true;
    // 输出视频参数
    private TuSdkVideoInfo videoInfo;
    /**
     * Handed to the encoder as its media sync; run gives its video sync the output video info
     * before encoding starts.
     */
    private TuSdkEvaSaverSync saverSync = new TuSdkEvaSaverSync();
    private long startTimeMillis = 0;

    /**
     * 设置Eva资源管理器
     *
     * @param assetManager Eva资源管理器
     */
    @Override public void setAssetManager(TuSdkEvaAssetManager assetManager) {
        // A null manager is ignored and the previous one is kept.
        if (null == assetManager) return;
        try {
            // The saver keeps the manager returned by createSelf, not the argument, and that copy
            // reports loading through assetLoadCallback; an argument of another implementation
            // fails the cast, which is not caught here.
            this.assetManager = ((TuSdkEvaAssetManagerImpl) assetManager).createSelf(assetLoadCallback);
            // Rewinds the copy so that rendering starts at time zero.
            this.assetManager.seek(0);
            this.assetManager.setAudioDecodecCallback(audioDecodecRender);
        } catch (CloneNotSupportedException e) {
            // On failure only the trace is printed, so assetManager keeps its old value and run
            // rejects a null one.
            e.printStackTrace();
        }
    }

    @Override public void setSaveOptions(TuSdkEvaSaverOptions saveOptions) {
        this.saveOptions = saveOptions;
    }

    /**
     * 设置保存时间范围
     *
     * @param saveTimeRange 保存时间范围
     */
    public void setSaveTimeRange(AVTimeRange saveTimeRange) {
        // Null means the whole receiver duration is encoded; microsecond units, as the end checks
        // multiply endUs by 1000 to compare with nanoseconds.
        this.saveTimeRange = saveTimeRange;
    }

    @Override public void setOutputFilePath(String path) {
        super.setOutputFilePath(path);
        // Kept to build the data source reported with each progress callback.
        this.outputPath = path;
    }

    /**
     * Returns false without starting anything when the manager or options are missing or the range
     * has no positive duration.
     */
    @Override public boolean run(TuSdkMediaProgress progress) {
        if (assetManager == null) {
            TLog.e("[error] eva saver asset manager is null !");
            return false;
        }
        if (saveOptions == null) {
            TLog.e("[error] eva saver options is null !");
            return false;
        }
        if (saveTimeRange != null && saveTimeRange.durationUs() <= 0) {
            TLog.e("[error] save time range is invalid !");
            return false;
        }
        // Surface color format because frames reach the encoder through a GL surface, not byte
        // buffers.
        MediaFormat videoFormat = TuSdkMediaFormat.buildSafeVideoEncodecFormat(
            saveOptions.getSize().width,
            saveOptions.getSize().height,
            saveOptions.getFps(),
            saveOptions.getBitrate(),
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            saveOptions.getRefer(),
            saveOptions.getIFrameInterval()
        );
        setOutputVideoFormat(videoFormat);
        videoInfo = new TuSdkVideoInfo(videoFormat);
        videoInfo.setEncodecInfo(videoFormat);
        // Must run before any frame is drawn: syncVideoEncodecDrawFrame uses the video sync field
        // directly, and this getter is what creates it.
        saverSync.getVideoEncodecSync().syncEncodecVideoInfo(videoInfo);
        // 输出音频格式
        setOutputAudioFormat(TuSdkMediaFormat.buildSafeAudioEncodecFormat());
        // 水印
        if (saveOptions.getWaterImage() != null) {
            SelesWatermark waterMark = new SelesWatermarkImpl(true);
            waterMark.setImage(saveOptions.getWaterImage(), false);
            waterMark.setWaterPostion(saveOptions.getWaterPosition());
            waterMark.setScale(saveOptions.getScale());
            setWatermark(waterMark);
        }
        startTimeMillis = System.currentTimeMillis();
        // Playback starts before the base run, whose result is returned as this method's result.
        assetManager.play();
        return super.run(progress);
    }

    /**
     * Also called from the completion callback, so it has to tolerate a second call.
     */
    @Override public void stop() {
        super.stop();
        TLog.e("%s stop()", "TuSdkEvaSaver");
        // Both are paused before release, then nulled, so callbacks that check receiver drop later
        // audio buffers. Either is null when stop() runs again or before run() built the receiver.
        if (assetManager != null) assetManager.pause();
        if (receiver != null) receiver.pause();
        if (assetManager != null) assetManager.release();
        if (receiver != null) receiver.release();
        // Drops the resampler as well.
        audioDecodecRender.release();
        assetManager = null;
        receiver = null;
    }

    /**
     * Builds the receiver and encoder wiring; failure is logged and reported as false.
     */
    @Keep @Override protected boolean _init() {
        if (!_buildEncodecEnvironment()) {
            TLog.w("%s init Encodec Enviroment failed.", "TuSdkEvaSaver");
            return false;
        }
        return true;
    }

    @Keep private boolean _buildEncodecEnvironment() {
        textureCropBuilder.setOutputSize(mEncoder.getOutputSize());
        // A separate builder with clipping turned off is the one the receiver gets for texture
        // coordinates.
        SelesVerticeCoordinateCorpBuilder coordinateBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        coordinateBuilder.setEnableClip(false);
        // ========== 处理画面数据 ==========
        receiver = new TuSdkEvaReceiver();
        receiver.setEvaAssetManager(assetManager);
        // 裁切
        receiver.setTextureCoordinateBuilder(coordinateBuilder);
        // 输出
        receiver.addTarget(mEncoder.getFilterBridge(), 0);
        // Timestamps here are nanoseconds; the frame that reaches the end is still rendered
        // because the render request comes before the check. Example: endUs 5,000,000 ends input
        // at a frame time of 5,000,000,000 ns.
        receiver.setOnFrameAvailableListener(new TuSdkEvaReceiver.OnFrameAvailableListener() {
            @Override public void onFrameAvailable(long timeNs) {
                if (inputEnded) return;
                mEncoder.requestVideoRender(timeNs);
                // 到达结束时间后结束视频输入流
                if (saveTimeRange != null) {
                    if (timeNs >= saveTimeRange.endUs() * 1000) {
                        inputEnded = true;
                        mEncoder.signalVideoEndOfInputStream();
                    }
                } else {
                    // With no save range, input ends once a frame reaches the receiver's duration,
                    // also in nanoseconds.
                    if (timeNs >= receiver.getDurationNN()) {
                        inputEnded = true;
                        mEncoder.signalVideoEndOfInputStream();
                    }
                }
            }
        });
        // Resources load after the listener is in place.
        receiver.loadResource();
        mEncoder.setSurfaceRender(mSurfaceRender);
        mEncoder.setAudioRender(mAudioRender);
        mEncoder.setMediaSync(saverSync);
        // 设置监听器与渲染器
        mEncoder.setListener(videoSurfaceListener, encoderListener);
        // 准备编码器
        return mEncoder.prepare(null);
    }

    /**
     * 资源加载回调
     */
    private TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback assetLoadCallback = new TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback() {
        @Override public void onPrepareLoad() {
        }

        // Loading fills the first half of the bar: a load progress of 0.6 is reported as 0.3, on
        // the ThreadHelper thread.
        @Override public void onLoadProgerssChanged(float progress) {
            ThreadHelper.post(new Runnable() {
                @Override public void run() {
                    if (mProgress != null) {
                        mProgress.onProgress(progress / 2.f, new TuSdkMediaDataSource(outputPath), 0, 1);
                    }
                }
            });
        }

        @Override public void onLoaded() {
        }
    };

    /**
     * 视频表面编码器监听器
     */
    private TuSdkVideoSurfaceEncoderListener videoSurfaceListener = new TuSdkVideoSurfaceEncoderListenerImpl() {
        // Receiver GL state must be created on the GL thread before the first draw; a key frame is
        // requested to start the stream.
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            receiver.initInGLThread();
            mEncoder.requestVideoKeyFrame();
        }

        @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Requests a render at time zero to start the draw cycle.
            mEncoder.requestVideoRender(0);
        }

        @Override public void onSurfaceDestory(GL10 gl) {

        }

        // Order matters: the asset draws into the receiver, the sync submits the frame at the
        // receiver's time, glFinish waits until the GL commands are done, and only then is the
        // receiver told it may prepare the next frame at timeUs.
        @Override public void onEncoderDrawFrame(long timeUs, boolean endOfStream) {
            // After input ends nothing more is drawn.
            if (inputEnded) return;
            // 渲染画面到receiver
            assetManager.draw(false, receiver);
            // 把图像传递给编码器
            saverSync.syncVideoEncodecDrawFrame(receiver.getCurrentTimeNN(), endOfStream, receiver, mEncoder.getVideoEncoder());
            // 强制刷新
            GLES20.glFinish();
            // 通知环境, 准备新的帧
            receiver.onNativeNewFrameReady(timeUs);
        }

        // Converts the presentation time from microseconds to nanoseconds, the unit
        // notifyEncodeProgress divides by the receiver duration.
        @Override public void onEncoderUpdated(MediaCodec.BufferInfo info) {
            // 状态通知
            long timeNs = info.presentationTimeUs * 1000;
            notifyEncodeProgress(timeNs);
        }

        @Override public void onEncoderCompleted(final Exception error) {
            // Logged at error level even when error is null.
            TLog.e("[error] onEncoderCompleted");
            // With or without an error the saver stops; onCompleted passes the error on.
            ThreadHelper.post(new Runnable() {
                @Override public void run() {
                    // Temporary files are cleaned before stop releases the manager and receiver.
                    mEncoder.cleanTemp();
                    stop();
                    if (mProgress == null) return;
                    TuSdkEvaEmptyBufferCache.clearCache();
                    // Reports the error or null with the encoder's output source as the final
                    // step.
                    mProgress.onCompleted(error, mEncoder.getOutputDataSource(), 1);
                }
            });
        }
    };

    /**
     * 转码进度通知
     *
     * @param timeNs 编码时间
     */
    private void notifyEncodeProgress(long timeNs) {
        // Ratio of encode time to receiver duration, both in nanoseconds, capped at 1 and mapped
        // into the second half. Example: 3,000,000,000 of 6,000,000,000 gives 0.5, reported as
        // 0.75.
        float progress = timeNs / (float) receiver.getDurationNN();
        progress = progress > 1.f ? 1.f : progress;
        // 导入进度为50%
        progress = 0.5f + progress / 2;
        final float finalProgress = progress;
        ThreadHelper.post(new Runnable() {
            @Override public void run() {
                if (mProgress != null) {
                    mProgress.onProgress(finalProgress, new TuSdkMediaDataSource(outputPath), 0, 1);
                }
            }
        });

    }

    /**
     * 编码器监听器
     */
    private TuSdkEncoderListener encoderListener = new TuSdkEncoderListener() {
        // Left empty; the surface listener handles encoder updates and completion.
        @Override public void onEncoderUpdated(MediaCodec.BufferInfo info) {
        }

        @Override public void onEncoderCompleted(Exception e) {
        }
    };

    /**
     * Eva 音频解码渲染
     */
    class AudioDecodecRender implements TuSdkAudioResampleSync, TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback {
        // 音频格式
        private TuSdkAudioInfo audioInfo;
        // 音频重采样器
        private TuSdkAudioResample resampler;

        /**
         * Only the first format change creates the resampler, converting from the decoded format
         * to the encoder's output audio format; later calls only replace audioInfo. This render is
         * the resampler's sync, so converted data comes back through
         * syncAudioResampleOutputBuffer.
         */
        @Override public void outputFormatChanged(MediaFormat mediaFormat) {
            audioInfo = new TuSdkAudioInfo(mediaFormat);
            if (resampler == null) {
                resampler = new TuSdkAudioResampleHardImpl(getOutputAudioInfo());
                resampler.setMediaSync(this);
                resampler.reset();
                resampler.changeFormat(audioInfo);
            }
        }

        /**
         * Buffers are dropped after stop nulls the receiver and before the first format change
         * creates the resampler.
         */
        @Override public void outputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (receiver == null) return;
            if (resampler == null) return;
            resampler.queueInputBuffer(buffer, info);
        }

        /**
         * Times are microseconds. Buffers before the range start are skipped, the first one past
         * the end sets audioEnded for good, and the rest are shifted so the start becomes zero.
         * Example: start 2,000,000, end 5,000,000, pts 2,500,000 is written at 500,000.
         */
        @Override public void syncAudioResampleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (audioEnded) return;
            if (saveTimeRange != null) {
                if (info.presentationTimeUs < saveTimeRange.startUs()) {
                    return;
                } else if (info.presentationTimeUs > saveTimeRange.endUs()) {
                    audioEnded = true;
                    return;
                }
                info.presentationTimeUs -= saveTimeRange.startUs();
            } else {
                // Without a range the limit is the receiver duration, compared in nanoseconds.
                if (info.presentationTimeUs * 1000 >= receiver.getDurationNN()) {
                    audioEnded = true;
                    return;
                }
            }
            // Limits the buffer to the bytes that info describes before writing.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            TLog.e("[debug] write audio %s", info.presentationTimeUs);
            // 写入直到成功或线程被中断
            if (mEncoder.getAudioOperation() != null) {
                // Retries while writeBuffer returns 0, until it takes the data or the thread is
                // interrupted; with no audio operation the buffer is dropped.
                while (!ThreadHelper.isInterrupted()) {
                    if (mEncoder.getAudioOperation().writeBuffer(buffer, info) != 0) {
                        break;
                    }
                }
            }
        }

        // 释放资源
        public void release() {
            // Nulling lets a later format change build a fresh resampler.
            if (resampler != null) {
                resampler.release();
                // A later run() builds a new one on its first format change.
                resampler = null;
            }
        }
    }


    /**
     * 转码时间同步插件
     */
    public class TuSdkEvaSaverSync implements TuSdkMediaEncodecSync {

        // 音频编码同步
        private _AudioEncodecSync audioSync;
        // 视频编码同步
        private _VideoEncodecSync videoSync;
        // 是否释放
        private boolean released = false;

        /**
         * Created lazily, on the first call.
         */
        @Override public TuSdkAudioEncodecSync getAudioEncodecSync() {
            if (audioSync == null) {
                audioSync = new _AudioEncodecSync();
            }
            return audioSync;
        }

        /**
         * Created lazily; run calls this before encoding, which creates the instance that
         * syncVideoEncodecDrawFrame below relies on.
         */
        @Override public TuSdkVideoEncodecSync getVideoEncodecSync() {
            if (videoSync == null) {
                videoSync = new _VideoEncodecSync();
            }
            return videoSync;
        }

        /**
         * 同步编码画面帧
         *
         * @param timeNs   写入时间(纳秒 1ns = 1/1,000,000,000s)
         * @param endOfStream 是否末尾
         * @param surface     录制表面
         * @param encodeSurface  渲染器
         */
        public void syncVideoEncodecDrawFrame(long timeNs, boolean endOfStream, TuSdkRecordSurface surface, TuSdkEncodeSurface encodeSurface) {
            // Uses the field directly, so getVideoEncodecSync must have been called first.
            videoSync.syncVideoEncodecDrawFrame(timeNs, endOfStream, surface, encodeSurface);
        }

        /**
         * The flag makes a second release do nothing.
         */
        @Override public void release() {
            if (this.released) return;
            this.released = true;
            if (audioSync != null) {
                audioSync.release();
                audioSync = null;
            }
            if (videoSync != null) {
                videoSync.release();
                videoSync = null;
            }
        }

    }

    /**
     * 视频编码同步
     */
    private class _VideoEncodecSync extends TuSdkVideoEncodecSyncBase {

        @Keep @Override protected boolean isLastDecodeFrame(long timeUs) {
            // Converts microseconds to nanoseconds to compare with the receiver duration.
            return timeUs * 1000 >= receiver.getDurationNN();
        }

        public void syncVideoEncodecDrawFrame(long timeNs, boolean endOfStream, TuSdkRecordSurface surface, TuSdkEncodeSurface encodeSurface) {
            // Nothing is submitted without both surfaces or after the sync is released.
            if (surface == null || encodeSurface == null || mReleased) return;
            // 输入流结束时，清理锁
            if(endOfStream) {
                // At end of stream waiting threads are released and no frame is submitted.
                clearLocker();
                return;
            }
            // 计算输入时间戳(微秒)
            long timeUs = timeNs / 1000;
            //判断是否需要跳过
            if(needSkip(timeUs)){
                // Skipped frames release their timestamp and reset the interval state, so the next
                // frame starts a new interval.
                unlockVideoTimestampUs(timeUs);
                mPreviousTimeUs = -1L;
                mFrameIntervalUs = 0;
                return;
            }
            // 计算输入时间间隔
            if (mPreviousTimeUs < 0) mPreviousTimeUs = timeUs;
            // 更新输入时间间隔
            mFrameIntervalUs = timeUs - mPreviousTimeUs;
            // 记录本次输入时间
            mPreviousTimeUs = timeUs;
            // 计算当前编码时间(微秒)
            final long encodeTimeUs = calculateEncodeTimestampUs(mFrameRates, mFrameCounts);
            // 如果是第一个帧，直接提交
            if (encodeTimeUs < 1) {
                // A computed encode time below 1 µs means the first frame, which goes out at once.
                submitFrame(encodeTimeUs, timeUs, surface, encodeSurface);
                return;
            }
            // 最后一帧直接提交
            if (isLastDecodeFrame(timeUs)) {
                // The last frame is submitted regardless of pacing.
                submitFrame(encodeTimeUs, timeUs, surface, encodeSurface);
                return;
            }
            // 如果不需要编码，或者编码时间戳小于等于输入时间戳,直接提交
            // 如果输入时间戳小于编码时间戳，则需要限制输入速度
            if (encodeTimeUs <= timeUs || getInputIntervalUs() < 1 || encodeTimeUs <= (timeUs + getInputIntervalUs())) {
                // Submits when the encode time has caught up with the input or falls within one
                // input interval of it. Example: encode 100,000, input 40,000, interval 33,333
                // gives 73,333, below 100,000, so the frame is held and only its timestamp is
                // unlocked.
                submitFrame(encodeTimeUs, timeUs, surface, encodeSurface);
                return;
            }
            // 解锁输入等待线程
            unlockVideoTimestampUs(timeUs);
        }

        /**
         * 提交帧
         *
         * @param encodeTimeUs 目标时间
         * @param timeUs       输入时间
         * @param surface      录制表面
         * @param encodeSurface     渲染器
         */
        protected void submitFrame(long encodeTimeUs, long timeUs, TuSdkRecordSurface surface, TuSdkEncodeSurface encodeSurface) {
            // When the encode and input times differ, the encode time is locked and the input time
            // unlocked.
            if (encodeTimeUs != timeUs) {
                lockVideoTimestampUs(encodeTimeUs);
                unlockVideoTimestampUs(timeUs);
            }
            // 编码时间戳(纳秒)
            final long encodeTimeNs = encodeTimeUs * 1000;
            // 使用队列切换画面帧
            surface.newFrameReadyInGLThread(encodeTimeNs);
            // 提交给编码绘制层等待swapBuffers()提交
            encodeSurface.newFrameReadyInGLThread(encodeTimeNs);
            // Every frame is counted, including those outside the save range, because the next
            // encode time is calculated from the frame count.
            mLastTimeUs = encodeTimeUs;
            // 帧率加数
            mFrameCounts++;

            // Frames outside the range are drawn and counted but not swapped into the encoder;
            // those inside are shifted by the range start. Example: start 1,000,000 and encode
            // 1,080,000 give pts 80,000, swapped at 80,000,000 ns.
            if (saveTimeRange != null) {
                long pts = encodeTimeUs - saveTimeRange.startUs();
                if (pts < 0) return;
                if (encodeTimeUs > saveTimeRange.endUs()) return;
                // 保存范围内的第一帧从0开始
                if (firstFrame) {
                    // The first frame inside the range is placed at zero, even when its shifted
                    // time is above zero.
                    pts = 0;
                }
                firstFrame = false;
                TLog.e("[debug] encode time : %s", pts);
                encodeSurface.swapBuffers(pts * 1000L);
            } else {
                // 提交物理编码器讲画面帧转换程视频
                encodeSurface.swapBuffers(encodeTimeNs);
            }
        }
    }

    /**
     * 音频编码同步
     */
    private class _AudioEncodecSync extends TuSdkAudioEncodecSyncBase {

        /**
         * Only delegates to the base class.
         */
        @Override public void syncAudioEncodecOutputBuffer(TuSdkMediaMuxer muxer, int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            super.syncAudioEncodecOutputBuffer(muxer, trackIndex, buffer, info);
        }

        /**
         * Only delegates to the base class.
         */
        @Override public void syncAudioEncodecInfo(TuSdkAudioInfo audioInfo) {
            super.syncAudioEncodecInfo(audioInfo);
        }

    }
}
