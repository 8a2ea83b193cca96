package org.lasque.codec.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.lasque.codec.warp.TuSdkCodecFrame;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResampleHardImpl;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): converts a
 * decoded audio frame's 16-bit PCM to another channel count and sample rate.
 */
public class TuSdkMediaAudioConvert {
    private int inChannels, inRate, outChannels, outRate;

    public void setInputFormat(int channelLayout, int channelCount, int sampleRate, int sampleFormat) {
        inChannels = channelCount;
        inRate = sampleRate;
    }

    public void setOutputFormat(int channelLayout, int channelCount, int sampleRate, int sampleFormat) {
        outChannels = channelCount;
        outRate = sampleRate;
    }

    public void initLoad() {
        if (inChannels < 1) inChannels = 1;
        if (outChannels < 1) outChannels = inChannels;
        if (inRate < 1) inRate = 44100;
        if (outRate < 1) outRate = inRate;
    }

    /** The frame's PCM in the output format (16-bit, native order), through the SDK's resampler. */
    public byte[] convertAudio(long frame) {
        byte[] pcm = TuSdkCodecFrame.get(frame).pcm;
        if (pcm == null) return new byte[0];
        final byte[][] out = {new byte[0]};
        TuSdkAudioResampleHardImpl resample = new TuSdkAudioResampleHardImpl(info(outChannels, outRate));
        resample.changeFormat(info(inChannels, inRate));
        resample.setMediaSync((buffer, info) -> buffer.get(out[0] = new byte[info.size]));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, pcm.length, 0, 0);
        resample.queueInputBuffer(ByteBuffer.wrap(pcm), info);
        return out[0];
    }

    private static TuSdkAudioInfo info(int channels, int rate) {
        return new TuSdkAudioInfo(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels));
    }

    public void destroy() {
        inChannels = outChannels = inRate = outRate = 0;
    }
}
