package org.lasque.codec.decodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.codec.warp.TuSdkCodecFrame;
import org.lasque.tusdk.core.decoder.TuSDKMediaDecoder;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): a frame
 * decoder over the platform's MediaExtractor and MediaCodec. It decodes one stream of a file
 * and hands out each decoded frame as a TuSdkCodecFrame handle. Times are in nanoseconds.
 */
public class TuSdkMediaAcqFrameDeCodec {
    private static final long TIMEOUT_US = 10000;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat trackFormat;
    private MediaFormat outputFormat;
    private final TuSdkCodecMediaFormat mediaFormat = new TuSdkCodecMediaFormat();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean video;
    private boolean inputEnded;
    private volatile boolean endOfFrame;
    private long timeNN;
    private long lastFrame;

    /**
     * Opens the first stream of the given kind in the file at path.
     *
     * @param mode 0 software, 1 hardware (both decode through the platform here)
     * @return 0 when opened, -1 when the file has no such stream or the decoder fails
     */
    public int initDeCodec(String path, int mode, TuSdkCodecMediaEnums.AVStreamType type) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            String prefix = type == TuSdkCodecMediaEnums.AVStreamType.AV_AUDIO_STREAM ? "audio/" : "video/";
            int track = TuSDKMediaDecoder.selectTrack(extractor, prefix);
            if (track < 0) return -1;
            trackFormat = extractor.getTrackFormat(track);
            video = prefix.equals("video/");
            long durationNN = trackFormat.containsKey(MediaFormat.KEY_DURATION) ? trackFormat.getLong(MediaFormat.KEY_DURATION) * 1000 : 0;
            if (video) {
                mediaFormat.width = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                mediaFormat.height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                mediaFormat.vDuration = durationNN;
            } else {
                mediaFormat.sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mediaFormat.channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mediaFormat.aDuration = durationNN;
            }
            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(trackFormat, null, null, 0);
            codec.start();
            outputFormat = trackFormat;
            return 0;
        } catch (Exception e) {
            destroy();
            return -1;
        }
    }

    public TuSdkCodecMediaFormat getMediaFormat() {
        return mediaFormat;
    }

    /** Feeds the decoder and takes the next decoded frame: its handle, or 0 when none is ready. */
    public long takeOneFrame() {
        if (codec == null || endOfFrame) return 0;
        if (!inputEnded) {
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                } else {
                    codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }
        int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        while (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = codec.getOutputFormat();
            out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        }
        if (out < 0) return 0;
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) endOfFrame = true;
        long handle = 0;
        if (info.size > 0) {
            ByteBuffer buffer = codec.getOutputBuffer(out);
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(data, 0, info.size);
            timeNN = info.presentationTimeUs * 1000;
            TuSdkCodecFrame.unregister(lastFrame);
            handle = lastFrame = TuSdkCodecFrame.register(video ? videoFrame(data) : audioFrame(data));
        }
        codec.releaseOutputBuffer(out, false);
        return handle;
    }

    private TuSdkCodecFrame videoFrame(byte[] data) {
        TuSdkCodecFrame frame = new TuSdkCodecFrame();
        frame.width = intOf(MediaFormat.KEY_WIDTH, mediaFormat.width);
        frame.height = intOf(MediaFormat.KEY_HEIGHT, mediaFormat.height);
        int color = intOf(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        frame.pixelFormat = color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ? 1 : 0;
        int ySize = frame.width * frame.height;
        int cSize = ySize / 4;
        byte[] planes = new byte[ySize + cSize * 2];
        System.arraycopy(data, 0, planes, 0, Math.min(data.length, planes.length));
        frame.y = slice(planes, 0, ySize);
        if (frame.pixelFormat == 1) {
            frame.uv = slice(planes, ySize, cSize * 2);
        } else {
            frame.u = slice(planes, ySize, cSize);
            frame.v = slice(planes, ySize + cSize, cSize);
        }
        frame.timeNN = timeNN;
        return frame;
    }

    private TuSdkCodecFrame audioFrame(byte[] data) {
        TuSdkCodecFrame frame = new TuSdkCodecFrame();
        frame.channelCount = intOf(MediaFormat.KEY_CHANNEL_COUNT, mediaFormat.channelCount);
        frame.sampleRate = intOf(MediaFormat.KEY_SAMPLE_RATE, mediaFormat.sampleRate);
        frame.channelLayout = frame.channelCount == 1 ? 4 : 3;
        frame.sampleFormat = 1;
        frame.pcm = data;
        frame.timeNN = timeNN;
        return frame;
    }

    private int intOf(String key, int def) {
        return outputFormat != null && outputFormat.containsKey(key) ? outputFormat.getInteger(key) : def;
    }

    private static byte[] slice(byte[] src, int from, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, from, out, 0, len);
        return out;
    }

    public boolean isEndOfFrame() {
        return endOfFrame;
    }

    /** Time of the latest decoded frame in nanoseconds. */
    public long getTimeNN() {
        return timeNN;
    }

    /**
     * Moves to a time (nanoseconds) and drops what the decoder holds.
     *
     * @param accurate whether to land on the time rather than the sync frame before it
     * @param mode     seek mode of the codec library (the platform seeks to the previous sync frame)
     */
    public void seek(boolean accurate, long timeNN, int mode) {
        if (codec == null) return;
        extractor.seekTo(timeNN / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        flush();
        this.timeNN = timeNN;
    }

    public void flush() {
        if (codec == null) return;
        codec.flush();
        inputEnded = false;
        endOfFrame = false;
    }

    public void destroy() {
        TuSdkCodecFrame.unregister(lastFrame);
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
