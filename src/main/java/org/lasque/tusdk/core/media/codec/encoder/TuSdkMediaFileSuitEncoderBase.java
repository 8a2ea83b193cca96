/*
 * Base of a job that encodes a drawn video, with optional audio, into a file. The caller sets the
 * output path and formats, then calls run, which builds a TuSdkMediaFileEncoder with the watermark
 * and leaves wiring and prepare to the subclass's _init. mEncoder, mSurfaceRender, mAudioRender
 * and mProgress are shared with the subclass.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// Base of a job that encodes a drawn video with audio to a file: output settings, the encoder, progress.

import android.media.MediaFormat;

import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.seles.sources.SelesWatermark;

/**
 * 媒体文件编码套件
 */
public abstract class TuSdkMediaFileSuitEncoderBase {
    /** 编码器 (made by run) */
    protected TuSdkMediaFileEncoder mEncoder;
    /** 视频帧绘制扩展 */
    protected TuSdkSurfaceRender mSurfaceRender;
    /** 音频编码扩展 */
    protected TuSdkAudioRender mAudioRender;
    /** 进度 */
    protected TuSdkMediaProgress mProgress;

    private String mOutputFilePath;
    private MediaFormat mOutputVideoFormat;
    private MediaFormat mOutputAudioFormat;
    private SelesWatermark mWatermark;

    public void setOutputFilePath(String path) {
        mOutputFilePath = path;
    }

    public void setOutputVideoFormat(MediaFormat format) {
        mOutputVideoFormat = format;
    }

    public void setOutputAudioFormat(MediaFormat format) {
        mOutputAudioFormat = format;
    }

    public void setWatermark(SelesWatermark watermark) {
        mWatermark = watermark;
    }

    /** The PCM format the audio encoder takes. */
    public TuSdkAudioInfo getOutputAudioInfo() {
        // Without an audio format this gives the defaults: 44100 Hz, mono, 16-bit.
        return new TuSdkAudioInfo(mOutputAudioFormat);
    }

    /** Builds the encoder and starts the job: false when it can't start. */
    public boolean run(TuSdkMediaProgress progress) {
        // A path and a video format are required. A null audio format gives a file with no audio
        // track.
        if (mOutputFilePath == null || mOutputVideoFormat == null) return false;
        mProgress = progress;
        mEncoder = new TuSdkMediaFileEncoder(mOutputFilePath, mOutputVideoFormat, mOutputAudioFormat);
        mEncoder.setWatermark(mWatermark);
        // _init runs after mEncoder exists, and its result is what run returns.
        return _init();
    }

    /** Wires the sources to mEncoder and prepares it. */
    protected abstract boolean _init();

    public void stop() {
        // Before run there is no encoder and this does nothing. Otherwise it waits for the
        // encoder's thread to end.
        if (mEncoder != null) mEncoder.stop();
    }
}
