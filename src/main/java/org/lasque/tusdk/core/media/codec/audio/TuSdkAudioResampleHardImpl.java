/*
 * Converts 16-bit native-order PCM from the input format to the fixed output format and passes
 * each result to the sync. When the rate and channels already match, the bytes are only copied.
 * Otherwise each output frame is interpolated linearly between the two nearest input frames, with
 * down-mixing to mono or channel duplication as needed. The input format is the output format
 * until changeFormat changes it, and again after reset.
 */
package org.lasque.tusdk.core.media.codec.audio;
// Resamples 16-bit PCM to the output channel count and sample rate (linear interpolation).

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;

/**
 * 音频重采样
 */
public class TuSdkAudioResampleHardImpl implements TuSdkAudioResample {
    private final TuSdkAudioInfo mOutputInfo;
    private TuSdkAudioInfo mInputInfo;
    private TuSdkAudioResampleSync mSync;

    public TuSdkAudioResampleHardImpl(TuSdkAudioInfo outputInfo) {
        mOutputInfo = outputInfo;
        // Until changeFormat is called, the input is assumed to match the output, so buffers are
        // passed through.
        mInputInfo = outputInfo;
    }

    @Override
    public void setMediaSync(TuSdkAudioResampleSync sync) {
        mSync = sync;
    }

    @Override
    public void changeFormat(TuSdkAudioInfo inputInfo) {
        if (inputInfo != null) mInputInfo = inputInfo;
    }

    @Override
    public void queueInputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mSync == null || buffer == null || info == null || info.size <= 0) return;
        // A duplicate is used so the caller's position and limit stay untouched. Only bytes from
        // offset to offset + size are read.
        ByteBuffer in = buffer.duplicate().order(ByteOrder.nativeOrder());
        in.position(info.offset);
        in.limit(info.offset + info.size);

        MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
        if (mInputInfo.sampleRate == mOutputInfo.sampleRate && mInputInfo.channelCount == mOutputInfo.channelCount) {
            // The passthrough still copies into a fresh buffer, so the sync gets a buffer
            // independent of the caller's.
            ByteBuffer out = ByteBuffer.allocate(info.size).order(ByteOrder.nativeOrder());
            out.put(in).flip();
            outInfo.set(0, out.limit(), info.presentationTimeUs, info.flags);
            mSync.syncAudioResampleOutputBuffer(out, outInfo);
            return;
        }

        ShortBuffer samples = in.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
        int inChannels = Math.max(mInputInfo.channelCount, 1), outChannels = Math.max(mOutputInfo.channelCount, 1);
        // A trailing odd sample that does not fill a whole frame is ignored.
        int inFrames = samples.remaining() / inChannels;
        // Example: 1024 input frames from 44100 to 48000 Hz give 1024 × 48000 / 44100 = 1114.56,
        // truncated to 1114 output frames. The long multiply avoids int overflow.
        int outFrames = (int) ((long) inFrames * mOutputInfo.sampleRate / Math.max(mInputInfo.sampleRate, 1));
        ByteBuffer out = ByteBuffer.allocate(outFrames * outChannels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < outFrames && inFrames > 0; i++) {
            // This is the fractional input frame that output frame i falls on; at 44100 to 48000,
            // output frame 10 sits at input 9.1875.
            double pos = (double) i * mInputInfo.sampleRate / mOutputInfo.sampleRate;
            // Both neighbours are clamped to the last input frame, so the end of the buffer
            // repeats its last frame instead of reading past it.
            int i0 = Math.min((int) pos, inFrames - 1), i1 = Math.min(i0 + 1, inFrames - 1);
            double t = pos - i0;
            for (int c = 0; c < outChannels; c++) {
                // -1 selects the mean of all input channels when many channels go to mono.
                // Otherwise output channel c reads input channel c, or the last input channel when
                // the output has more channels, so mono to stereo copies the one channel to both.
                int src = outChannels < inChannels && outChannels == 1 ? -1 : Math.min(c, inChannels - 1);
                // The weighted sum is cast to short by truncation toward zero.
                out.putShort((short) (sample(samples, i0, src, inChannels) * (1 - t) + sample(samples, i1, src, inChannels) * t));
            }
        }
        // flip sets the limit to the bytes actually written, which becomes the output size.
        out.flip();
        outInfo.set(0, out.limit(), info.presentationTimeUs, info.flags);
        mSync.syncAudioResampleOutputBuffer(out, outInfo);
    }

    /** One channel of a frame, or the mean of all channels when channel is -1 (down-mix). */
    private static double sample(ShortBuffer samples, int frame, int channel, int channels) {
        if (channel >= 0) return samples.get(frame * channels + channel);
        double sum = 0;
        for (int c = 0; c < channels; c++) sum += samples.get(frame * channels + c);
        return sum / channels;
    }

    @Override
    public void reset() {
        // Returns to passthrough until the next changeFormat.
        mInputInfo = mOutputInfo;
    }

    @Override
    public void release() {
        mSync = null;
    }
}
