package org.lasque.codec.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.lasque.codec.warp.TuSdkCodecFrame;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): converts a
 * decoded audio frame's 16-bit PCM to another channel count and sample rate (linear
 * interpolation).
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

    /** The frame's PCM in the output format (16-bit, native order). */
    public byte[] convertAudio(long frame) {
        byte[] pcm = TuSdkCodecFrame.get(frame).pcm;
        if (pcm == null) return new byte[0];
        ShortBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer();
        int inFrames = in.remaining() / inChannels;
        int outFrames = (int) ((long) inFrames * outRate / inRate);
        ByteBuffer out = ByteBuffer.allocate(outFrames * outChannels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * inRate / outRate;
            int i0 = Math.min((int) pos, inFrames - 1);
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double t = pos - i0;
            for (int c = 0; c < outChannels; c++) {
                int src = Math.min(c, inChannels - 1);
                double s = in.get(i0 * inChannels + src) * (1 - t) + in.get(i1 * inChannels + src) * t;
                out.putShort((short) s);
            }
        }
        return out.array();
    }

    public void destroy() {
        inChannels = outChannels = inRate = outRate = 0;
    }
}
