package org.lasque.codec.encodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): writes RGBA
 * frames and 16-bit PCM to an MP4 file through the platform's MediaCodec encoders (H.264, AAC)
 * and the SDK's muxer.
 */
public class TuSdkCodecFileEnCoder {
    private static final long TIMEOUT_US = 10000;
    private TuSdkMediaMuxer muxer;
    private Track videoTrack, audioTrack;
    private final List<Track> tracks = new ArrayList<>();
    private boolean stopped;
    private int frameRate = 30;
    private int inChannels = 1, inRate = 44100;
    private long audioFrames;

    /** One encoder and its muxer track. */
    private class Track {
        MediaCodec codec;
        int index = -1;
        boolean ended;
    }

    /** Opens the encoders the stream type asks for and the file at path: 0 when ready, -1 else. */
    public synchronized int initFileEnCodec(TuSdkCodecMediaEnums.AVStreamType type, TuSdkCodecMediaFormat format, String path) {
        try {
            format.syncParams();
            frameRate = format.frameRate;
            if (type != TuSdkCodecMediaEnums.AVStreamType.AV_AUDIO_STREAM) {
                MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, format.width, format.height);
                video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                video.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(format.vBitRate, 1));
                video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, format.gopSize / Math.max(frameRate, 1)));
                videoTrack = open(video);
            }
            if (type != TuSdkCodecMediaEnums.AVStreamType.AV_VIDEO_STREAM) {
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, format.channelCount);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(format.aBitRate, 1));
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioTrack = open(audio);
            }
            muxer = new TuSdkMediaMuxer(path, tracks.size());
            return 0;
        } catch (Exception e) {
            destroy();
            return -1;
        }
    }

    private Track open(MediaFormat format) throws Exception {
        Track track = new Track();
        track.codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        track.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        track.codec.start();
        tracks.add(track);
        return track;
    }

    /** The format of the PCM written later: channels, rate and sample format (1 = 16-bit). */
    public synchronized void setInputAudioFormat(int channelCount, int sampleRate, int sampleFormat) {
        inChannels = Math.max(channelCount, 1);
        inRate = Math.max(sampleRate, 1);
    }

    /** Encodes one frame of RGBA pixels (as glReadPixels gives them, bottom row first). */
    public synchronized int writeVideoFrameByIntBuff(int[] rgba, int width, int height, int index) {
        if (videoTrack == null || videoTrack.ended) return -1;
        byte[] yuv = toI420(rgba, width, height);
        long ptsUs = index * 1000000L / Math.max(frameRate, 1);
        return queue(videoTrack, yuv, 0, yuv.length, ptsUs, 0) ? 0 : -1;
    }

    /** Encodes 16-bit PCM: size bytes from off. */
    public synchronized int writeAudioFrameByByteBuff(byte[] data, int sampleRate, int off, int size, int bitWidth) {
        if (audioTrack == null || audioTrack.ended || size <= 0) return -1;
        long ptsUs = audioFrames * 1000000L / inRate;
        audioFrames += size / (2 * inChannels);
        return queue(audioTrack, data, off, size, ptsUs, 0) ? 0 : -1;
    }

    public synchronized void flushVideo() {
        end(videoTrack);
    }

    public synchronized void flushAudio() {
        end(audioTrack);
    }

    private void end(Track track) {
        if (track == null || track.ended) return;
        queue(track, new byte[0], 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        track.ended = true;
        drain(track);
    }

    private boolean queue(Track track, byte[] data, int off, int size, long ptsUs, int flags) {
        int written = 0;
        do {
            int in = track.codec.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                drain(track);
                continue;
            }
            ByteBuffer buffer = track.codec.getInputBuffer(in);
            buffer.clear();
            int n = Math.min(buffer.remaining(), size - written);
            buffer.put(data, off + written, n);
            track.codec.queueInputBuffer(in, 0, n, ptsUs, size - written - n == 0 ? flags : 0);
            written += n;
            drain(track);
        } while (written < size);
        return true;
    }

    private void drain(Track track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int out = track.codec.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track.index = muxer.addTrack(track.codec.getOutputFormat());
                continue;
            }
            if (out < 0) return;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) muxer.writeSampleData(track.index, track.codec.getOutputBuffer(out), info);
            track.codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    /** Ends every stream and closes the file (with the video alone when no sound was written). */
    public synchronized void stop() {
        if (stopped || muxer == null) return;
        stopped = true;
        end(videoTrack);
        if (audioFrames > 0) end(audioTrack);
        muxer.stop();
    }

    public synchronized void destroy() {
        for (Track t : tracks) {
            try {
                t.codec.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            t.codec.release();
        }
        tracks.clear();
        videoTrack = audioTrack = null;
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                // nothing written
            }
            muxer = null;
        }
    }

    /** RGBA ints (R in the low byte), bottom row first, to planar Y, U, V (BT.601). */
    private static byte[] toI420(int[] rgba, int w, int h) {
        int ySize = w * h;
        byte[] out = new byte[ySize * 3 / 2];
        int uOff = ySize, vOff = ySize + ySize / 4;
        for (int row = 0; row < h; row++) {
            int src = (h - 1 - row) * w;
            for (int col = 0; col < w; col++) {
                int p = rgba[src + col];
                int r = p & 0xff, g = (p >> 8) & 0xff, b = (p >> 16) & 0xff;
                out[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * (w / 2) + col / 2;
                    if (c < ySize / 4) {
                        out[uOff + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        out[vOff + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }
        return out;
    }
}
