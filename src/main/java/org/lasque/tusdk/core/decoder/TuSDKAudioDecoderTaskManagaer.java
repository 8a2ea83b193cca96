/*
 * decode(entry) opens the audio track chosen by selectTrack, drives a MediaCodec decoder with
 * compressed samples, and passes each decoded buffer through Resampler, which writes interleaved
 * little-endian 16-bit stereo frames. Output goes to a temp file that is renamed onto the cache
 * path only on success. As a result, a cache file that exists is always complete, and that file is
 * what later calls test. The list form stops at the first entry that fails.
 */
package org.lasque.tusdk.core.decoder;
// Decodes audio entries into their PCM cache files (44.1 kHz, stereo, 16 bit), once per source.

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 音频解码任务管理器
 * A source is decoded with MediaCodec and resampled to the mixer's format; an existing cache is reused.
 */
public class TuSDKAudioDecoderTaskManagaer
{
    /** 缓存采样率 */
    public static final int SAMPLE_RATE = 44100;
    /** 缓存声道数 */
    public static final int CHANNELS = 2;

    private static final long TIMEOUT_US = 10000;

    /**
     * 解码全部实体
     *
     * @return true when every entry has its cache
     */
    public boolean decode(List<TuSDKAudioEntry> entries)
    {
        for (TuSDKAudioEntry entry : entries)
        {
            // Stops at the first failure and leaves later entries undecoded; an empty list gives
            // true.
            if (!decode(entry)) return false;
        }
        return true;
    }

    /**
     * 解码一个实体 (已有缓存时跳过)
     *
     * @return true when the entry has its cache
     */
    public synchronized boolean decode(TuSDKAudioEntry entry)
    {
        // The method is synchronized, so two calls never write the same temp file at once.
        File cache = entry == null ? null : entry.getDecodeCacheFile();
        if (cache == null) return false;
        if (cache.isFile()) return true;

        MediaExtractor extractor = TuSDKMediaDecoder.createExtractor(entry.getDataSource());
        if (extractor == null) return false;
        File temp = new File(cache.getPath() + ".tmp");
        MediaCodec codec = null;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp)))
        {
            int track = TuSDKMediaDecoder.selectTrack(extractor, "audio/");
            // A negative index from selectTrack is taken as no audio track; the IOException joins
            // the common failure path.
            if (track < 0) throw new IOException("no audio track");
            MediaFormat format = extractor.getTrackFormat(track);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            decode(extractor, codec, format, out);
        }
        catch (IOException | RuntimeException e)
        {
            TLog.e(e, "TuSDKAudioDecoderTaskManagaer: %s", entry.getDataSource().getPath());
            temp.delete();
            return false;
        }
        finally
        {
            if (codec != null) codec.release();
            extractor.release();
        }
        // try-with-resources has already closed and flushed the stream here; if the rename fails,
        // the result is false and the temp file stays.
        return temp.renameTo(cache);
    }

    private void decode(MediaExtractor extractor, MediaCodec codec, MediaFormat format, OutputStream out) throws IOException
    {
        Resampler resampler = new Resampler(format);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Input and output share one loop: each pass queues at most one input sample, then waits
        // up to TIMEOUT_US for one output buffer.
        boolean inputDone = false;
        while (true)
        {
            if (!inputDone)
            {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0)
                {
                    int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                    if (size < 0)
                    {
                        // An empty buffer with END_OF_STREAM marks the end of input; the decoder's
                        // last output buffer then carries the same flag, which ends the loop.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                    else
                    {
                        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // The decoder's real output rate and channel count may differ from the track
                // format, so the resampler is rebuilt from them, which also restarts its frame
                // counters.
                resampler = new Resampler(codec.getOutputFormat());
                continue;
            }
            // Other negative values, such as INFO_TRY_AGAIN_LATER after the timeout, just start
            // the next pass.
            if (index < 0) continue;

            ByteBuffer buffer = codec.getOutputBuffer(index);
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            resampler.write(buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(), out);
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    /** 16 bit PCM of any rate and channel count to 44.1 kHz stereo, by nearest sample */
    private static class Resampler
    {
        private final int mRate;
        private final int mChannels;
        private long mInFrames;
        private long mOutFrames;

        Resampler(MediaFormat format)
        {
            mRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : SAMPLE_RATE;
            mChannels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? Math.max(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) : CHANNELS;
        }

        void write(ShortBuffer samples, OutputStream out) throws IOException
        {
            int frames = samples.remaining() / mChannels;
            while (true)
            {
                // The input frame for the next output frame is floor(out × rate / 44100);
                // subtracting the frames used by earlier buffers gives its index in this buffer.
                // That index is never negative, since the loop always leaves output ahead of them.
                // At 48000 Hz, output frames 11 and 12 take input frames 11 and 13, so 12 is
                // dropped; at 22050 Hz each input frame is written twice.
                long src = mOutFrames * mRate / SAMPLE_RATE - mInFrames;
                if (src >= frames) break;
                short left = samples.get((int) src * mChannels);
                // Mono input is copied to both channels; channels beyond the second are skipped.
                short right = mChannels > 1 ? samples.get((int) src * mChannels + 1) : left;
                // Each sample is written low byte first, left then right, matching the
                // little-endian stereo cache format.
                out.write(left & 0xff);
                out.write((left >> 8) & 0xff);
                out.write(right & 0xff);
                out.write((right >> 8) & 0xff);
                mOutFrames++;
            }
            // Counts the whole frames consumed, so the next buffer continues the same timeline.
            mInFrames += frames;
        }
    }
}
