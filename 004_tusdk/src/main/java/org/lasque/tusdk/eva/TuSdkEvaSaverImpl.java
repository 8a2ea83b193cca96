/*
 * Exports an animated asset to a media file by driving the shared file-suit encoder from a cloned
 * asset manager. setAssetManager and setSaveOptions must come before run, which refuses to start
 * without them, builds the video and audio formats, adds an optional watermark, starts playback
 * and hands over to the base run. Video frames flow from the asset manager into a
 * TuSdkEvaReceiver, whose frame callback asks the encoder to render. Audio decoded by the asset
 * manager passes through AudioDecodecRender into a hardware resampler and on to the encoder. The
 * volatile videoEnded and audioEnded flags, set from those callbacks, stop further input once the
 * receiver's duration is reached.
 */
package org.lasque.tusdk.eva;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.support.annotation.Keep;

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
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioEncodecSyncBase;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkMediaEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkVideoEncodecSync;
import org.lasque.tusdk.core.media.codec.sync.TuSdkVideoEncodecSyncBase;
import org.lasque.tusdk.core.media.record.TuSdkRecordSurface;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.sources.SelesWatermark;
import org.lasque.tusdk.core.seles.sources.SelesWatermarkImpl;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 动态效果导出实现
 */
public class TuSdkEvaSaverImpl extends TuSdkMediaFileSuitEncoderBase implements TuSdkEvaSaver {

    /**
     * Created once per saver; its audio and video parts are built lazily when the encoder asks for
     * them.
     */
    private TuSdkEvaSaverSync sync = new TuSdkEvaSaverSync();
    /**
     * Created in prepareEncoder and set back to null by stop.
     */
    private TuSdkEvaReceiver receiver;
    /**
     * Holds the instance returned by createSelf, not the one passed to setAssetManager; stop
     * releases it and sets it to null.
     */
    private TuSdkEvaAssetManagerImpl assetManager;

    /**
     * Only receives the encoder output size in prepareEncoder; the receiver is given a separate
     * builder with clipping turned off.
     */
    private final SelesVerticeCoordinateCorpBuilder cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);

    /**
     * Written from encoder and decoder callbacks and read on other threads, hence volatile; once a
     * flag is true, the matching callback drops every further frame or buffer.
     */
    private volatile boolean videoEnded = false, audioEnded = false;

    /**
     * Kept here so progress callbacks can wrap it in a TuSdkMediaDataSource.
     */
    private String outputPath;

    /**
     * Registered with the asset manager as its audio decode callback and released in stop.
     */
    private AudioDecodecRender audioRender = new AudioDecodecRender();

    private TuSdkEvaSaverOptions saveOptions;

    public TuSdkEvaSaverImpl() {
    }

    /** 设置动画管理者 */
    @Override
    public void setAssetManager(TuSdkEvaAssetManager assetManager) {
        // A null manager is ignored, leaving any earlier one in place.
        if (assetManager == null) return;
        try {
            // If createSelf throws CloneNotSupportedException, the stack trace is printed and the
            // field keeps its previous value, so run returns false when no manager was set before.
            this.assetManager = ((TuSdkEvaAssetManagerImpl)assetManager).createSelf(assetLoadCallback);
            // Rewinds to the start so the export begins at frame zero.
            this.assetManager.seek(0);
            this.assetManager.setAudioDecodecCallback(audioRender);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /** 设置保存参数 */
    @Override
    public void setSaveOptions(TuSdkEvaSaverOptions options) {
        this.saveOptions = options;
    }

    /** 设置输出文件路径 */
    @Override
    public void setOutputFilePath(String outputFilePath) {
        super.setOutputFilePath(outputFilePath);
        this.outputPath = outputFilePath;
    }

    /**
     * Returns false with an error log when no asset manager or no options were set; otherwise
     * returns the result of the base run.
     */
    @Override
    public boolean run(final TuSdkMediaProgress progress) {
        if (this.assetManager == null) {
            TLog.e("[error] eva saver asset manager is null !");
            return false;
        }

        if (saveOptions == null) {
            TLog.e("[error] eva saver options is null !");
            return false;
        }
        // 视频参数
        MediaFormat videoEncodecFormat = TuSdkMediaFormat.buildSafeVideoEncodecFormat(
                saveOptions.getSize().width,
                saveOptions.getSize().height,
                saveOptions.getFps(),
                saveOptions.getBitrate(),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                saveOptions.getRefer(),
                saveOptions.getIFrameInterval()
        );
        // COLOR_FormatSurface makes the encoder take frames drawn to its input surface rather than
        // raw buffers; size, fps, bitrate, refer and key-frame interval all come from saveOptions.
        setOutputVideoFormat(videoEncodecFormat);

        // 音频参数
        MediaFormat audioEncodecFormat = TuSdkMediaFormat.buildSafeAudioEncodecFormat();
        setOutputAudioFormat(audioEncodecFormat);

        // 设置水印
        if (saveOptions.getWaterImage() != null) {
            // Only added when the options hold a watermark image, which the options class stores
            // only if its permission check passed.
            SelesWatermark watermark = new SelesWatermarkImpl(false);
            watermark.setImage(saveOptions.getWaterImage(), false);
            watermark.setWaterPostion(saveOptions.getWaterPosition());
            watermark.setScale(saveOptions.getScale());
            setWatermark(watermark);
        }

        this.assetManager.play();

        return super.run(progress);
    }

    @Override
    public void stop() {
        // The base class stops first; then the asset manager, resampler and receiver are released
        // and the references set to null, so a second call only repeats super.stop and
        // audioRender.release.
        super.stop();
        // Completion has already stopped the saver and cleared both when the app stops it again.
        if (assetManager != null) assetManager.release();
        audioRender.release();
        if (receiver != null) {
            receiver.pause();
            receiver.destroy();
        }
        assetManager = null;
        receiver = null;
    }

    @Keep
    protected boolean _init() {
        // Returns false with a warning when the receiver and encoder cannot be prepared.
        if (!prepareEncoder()){
            TLog.w("%s init Encodec Enviroment failed.", "TuSdkEvaSaver");
            return false;
        }
        return true;
    }

    /** prepare encoder */
    private boolean prepareEncoder() {
        // Wires the receiver between the asset manager and the encoder's filter bridge, installs
        // the renders, sync and listeners, and returns the result of mEncoder.prepare(null);
        // mEncoder must exist and assetManager should already be set.
        cropBuilder.setOutputSize(this.mEncoder.getOutputSize());

        SelesVerticeCoordinateCorpBuilder builder = new SelesVerticeCoordinateCropBuilderImpl(false);
        builder.setEnableClip(false);
        this.receiver = new TuSdkEvaReceiver();
        this.receiver.setEvaAssetManager(this.assetManager);
        this.receiver.setTextureCoordinateBuilder(builder);
        this.receiver.addTarget(this.mEncoder.getFilterBridge(), 0);
        this.receiver.setOnFrameAvailableListener(new TuSdkEvaReceiver.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(long frameTimeUs) {
                // Frames arriving after the end was signalled are ignored, so end of stream is
                // signalled only once.
                if (videoEnded) return;
                mEncoder.requestVideoRender(frameTimeUs);
                // The first frame at or past the receiver's duration is still rendered, and then
                // the video input is closed.
                if (frameTimeUs >= receiver.getDurationNN()){
                    videoEnded = true;
                    mEncoder.signalVideoEndOfInputStream();
                }
            }
        });
        // Loading reports through assetLoadCallback, whose progress fills the first half of the
        // overall progress.
        this.receiver.loadResource();

        // output
        this.mEncoder.setSurfaceRender(this.mSurfaceRender);
        this.mEncoder.setAudioRender(this.mAudioRender);
        // The same sync object also supplies the video sync that onEncoderDrawFrame reaches
        // through sync.syncVideoEncodecDrawFrame.
        this.mEncoder.setMediaSync(sync);
        this.mEncoder.setListener(videoListener, audioListener);

        return this.mEncoder.prepare(null);
    };

    /**
     * Only load progress is used; the prepare and loaded events do nothing.
     */
    private TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback assetLoadCallback = new TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback() {
        @Override
        public void onPrepareLoad() {
        }

        @Override
        public void onLoaded() {
        }

        @Override
        public void onLoadProgerssChanged(final float progress) {
            ThreadHelper.post(new Runnable() {
                @Override
                public void run() {
                    // Loading covers the first half of the reported progress, so a load progress
                    // of 0.6 is reported as 0.3; the update is posted through ThreadHelper and
                    // skipped if no progress listener is set.
                    if (mProgress != null) mProgress.onProgress(progress / 2,
                            new TuSdkMediaDataSource(outputPath), 0, 1);
                }
            });
        }
    };

    private TuSdkVideoSurfaceEncoderListener videoListener = new TuSdkVideoSurfaceEncoderListenerImpl(){

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The receiver's GL resources are set up on the encoder's GL thread before any frame
            // is drawn, and a key frame is requested for the start of the output.
            receiver.initInGLThread();
            mEncoder.requestVideoKeyFrame();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Renders a first frame at time zero once the surface has a size.
            mEncoder.requestVideoRender(0);
        }

        @Override
        public void onSurfaceDestory(GL10 gl) {
        }

        @Override
        public void onEncoderDrawFrame(long drawTimeUs, boolean endStream) {
            if (videoEnded) return;
            // Order matters: the asset manager draws into the receiver, the sync step gets the
            // receiver time and the video encoder, glFinish blocks until the GL work has
            // completed, and only then is the receiver told a new frame is ready.
            assetManager.draw(false, receiver);
            sync.syncVideoEncodecDrawFrame(receiver.getCurrentTimeNN(), endStream, receiver, mEncoder.getVideoEncoder());
            GLES20.glFinish();
            receiver.onNativeNewFrameReady(drawTimeUs);
        }

        @Override
        public void onEncoderUpdated(MediaCodec.BufferInfo info) {
            // presentationTimeUs is multiplied by 1000 before being compared with getDurationNN
            // inside notifyProgress.
            notifyProgress(info.presentationTimeUs * 1000);
        }

        @Override
        public void onEncoderCompleted(final Exception e) {
            // Cleanup, stop and onCompleted run with or without an exception; onCompleted passes
            // it on to the caller.
            ThreadHelper.post(new Runnable() {
                @Override
                public void run() {
                    // Runs as a posted task: cleanTemp runs and the saver is stopped before the
                    // listener is told, so the result is reported after everything is released.
                    mEncoder.cleanTemp();
                    stop();
                    if (mProgress == null) return;
                    mProgress.onCompleted(e, mEncoder.getOutputDataSource(), 1);
                }
            });
        }
    };

    /**
     * Audio encoder events are ignored; progress and completion are reported from the video
     * listener only.
     */
    private TuSdkEncoderListener audioListener = new TuSdkEncoderListener(){
        @Override
        public void onEncoderUpdated(MediaCodec.BufferInfo info) {
        }

        @Override
        public void onEncoderCompleted(Exception e) {
        }
    };

    /**
     * Maps encoded time onto the second half of progress: the ratio to the receiver duration is
     * capped at 1, halved and offset by 0.5, so a ratio of 0.4 gives 0.7 and any time at or past
     * the end gives 1.
     */
    private void notifyProgress(long timeUs) {
        float progress = (float) timeUs / receiver.getDurationNN();
        progress = progress > 1 ? 1 : progress;
        progress = progress / 2 + 0.5f;
        final float finalProgress = progress;
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) mProgress.onProgress(finalProgress,
                        new TuSdkMediaDataSource(outputPath), 0, 1);
            }
        });
    }

    /**
     * Receives decoded audio from the asset manager, resamples it to the encoder's output audio
     * info and writes the result into the encoder's audio input.
     */
    class AudioDecodecRender implements TuSdkAudioResampleSync,
                                       TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback{

        private TuSdkAudioInfo audioInfo;
        private TuSdkAudioResample resampler;

        @Override
        public void outputFormatChanged(MediaFormat newFormat) {
            audioInfo = new TuSdkAudioInfo(newFormat);
            // The resampler is created on the first format change only; later changes update
            // audioInfo but are not passed to the existing resampler.
            if (resampler == null){
                TuSdkAudioInfo outputAudioInfo = getOutputAudioInfo();
                    resampler = new TuSdkAudioResampleHardImpl(outputAudioInfo); // 硬件重采样
                resampler.setMediaSync(this);
                resampler.reset();
                resampler.changeFormat(audioInfo);
            }
        }

        @Override
        public void outputBuffer(ByteBuffer native_buffer, MediaCodec.BufferInfo info) {
            // Buffers are dropped while there is no receiver, for example after stop, or before a
            // format change has created the resampler.
            if (receiver == null) return;
            if (resampler == null) return;

            resampler.queueInputBuffer(native_buffer, info);
        }

        @Override
        public void syncAudioResampleOutputBuffer(ByteBuffer native_buffer, MediaCodec.BufferInfo info) {
            if (audioEnded) return;
            // Reaching the receiver duration sets audioEnded and drops this buffer and every later
            // one.
            if (info.presentationTimeUs * 1000 >= receiver.getDurationNN()){
                audioEnded = true;
                return;
            }
            // Position and limit are narrowed to the region given by offset and size, so
            // writeBuffer sees only this chunk.
            native_buffer.position(info.offset);
            native_buffer.limit(info.offset + info.size);
            if (mEncoder.getAudioOperation() == null) return;
            // Spins until writeBuffer accepts the data with a non-zero result or the thread is
            // interrupted; a result of 0 is retried at once.
            while (!ThreadHelper.isInterrupted() && mEncoder.getAudioOperation().writeBuffer(native_buffer, info) == 0){}
        }

        /**
         * Does nothing when no format change ever created a resampler.
         */
        public void release(){
            if (resampler != null)
                resampler.release();
        }
    }

    /** 音频编码控制器 */
    private class _AudioEncodecSync extends TuSdkAudioEncodecSyncBase {

        @Override
        public void syncAudioEncodecOutputBuffer(TuSdkMediaMuxer muxer, int trackIndex, ByteBuffer encoderOutputBuffer, MediaCodec.BufferInfo bufferInfo) {
            super.syncAudioEncodecOutputBuffer(muxer, trackIndex, encoderOutputBuffer, bufferInfo);
        }

        @Override
        public void syncAudioEncodecInfo(TuSdkAudioInfo audioInfo) {
            super.syncAudioEncodecInfo(audioInfo);
        }
    }

    /** 视频编码控制器 */
    private class _VideoEncodecSync extends TuSdkVideoEncodecSyncBase {

        @Keep
        @Override
        protected boolean isLastDecodeFrame(long frameTimeUS) {
            // The last frame is the one whose time, multiplied by 1000, reaches the receiver
            // duration.
            return frameTimeUS * 1000 >= receiver.getDurationNN();
        }
    }

    /**
     * 音视频编码同步
     */
    public class TuSdkEvaSaverSync implements TuSdkMediaEncodecSync{

        /**
         * Created lazily on first request and reused afterwards.
         */
        private _AudioEncodecSync audioSync;
        private _VideoEncodecSync videoSync;
        private boolean released = false;

        @Override
        public TuSdkAudioEncodecSync getAudioEncodecSync() {
            if (audioSync == null)
                audioSync = new _AudioEncodecSync();
            return audioSync;
        }

        @Override
        public TuSdkVideoEncodecSync getVideoEncodecSync() {
            if (videoSync == null)
                videoSync = new _VideoEncodecSync();
            return videoSync;
        }

        /**
         * Delegates to the video sync, so getVideoEncodecSync must have been called before the
         * first draw, otherwise videoSync is still null.
         */
        public void syncVideoEncodecDrawFrame(long frameTimeUS, boolean endStream, TuSdkRecordSurface surface, TuSdkEncodeSurface encoder){
            videoSync.syncVideoEncodecDrawFrame(frameTimeUS, endStream, surface, encoder);
        }

        @Override
        public void release() {
            // The released flag makes repeated calls do nothing, so each part is released once.
            if (released) return;
            released = true;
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
}
