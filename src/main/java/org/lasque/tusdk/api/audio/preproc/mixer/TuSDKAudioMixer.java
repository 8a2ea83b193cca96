package org.lasque.tusdk.api.audio.preproc.mixer;
// Mixes the decoded PCM of several audio entries, each over its time range and at its volume.

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.decoder.TuSDKAudioDecoderTaskManagaer;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 音频混合器
 * Reads 44.1 kHz stereo 16 bit PCM. With a trunk entry the mix ends with it; without one it ends with
 * the longest entry, or never when looping. Entries other than the trunk start over at their end
 * when looping.
 */
public class TuSDKAudioMixer
{
    /** 每帧字节数 */
    private static final int FRAME_BYTES = TuSDKAudioDecoderTaskManagaer.CHANNELS * 2;

    private final List<Track> mTracks = new ArrayList<>();
    private final boolean mLooping;
    private byte[] mBuffer = new byte[0];

    /**
     * @param entries 已解码的音频实体
     * @param looping 非主音轨是否循环
     */
    public TuSDKAudioMixer(List<TuSDKAudioEntry> entries, boolean looping) throws IOException
    {
        mLooping = looping;
        for (TuSDKAudioEntry entry : entries)
        {
            if (entry == null || entry.getDecodeCacheFile() == null || !entry.getDecodeCacheFile().isFile()) continue;
            mTracks.add(new Track(entry));
        }
    }

    /**
     * 读取混合后的数据
     *
     * @return 字节数, -1 at the end of the mix
     */
    public int read(byte[] out) throws IOException
    {
        int frames = out.length / FRAME_BYTES;
        int[] mix = new int[frames * 2];
        if (mBuffer.length < out.length) mBuffer = new byte[out.length];

        boolean hasTrunk = false, trunkEnded = false, anyData = false;
        int trunkFrames = frames;
        for (Track track : mTracks)
        {
            int read = track.read(mBuffer, frames, mLooping && !track.entry.isTrunk());
            if (track.entry.isTrunk())
            {
                hasTrunk = true;
                trunkFrames = Math.min(trunkFrames, read);
                if (read < frames) trunkEnded = true;
            }
            if (read > 0) anyData = true;
            float volume = track.entry.getVolume();
            for (int i = 0; i < read * 2; i++)
            {
                short s = (short) ((mBuffer[i * 2] & 0xff) | (mBuffer[i * 2 + 1] << 8));
                mix[i] += (int) (s * volume);
            }
        }

        if (hasTrunk && trunkEnded) frames = trunkFrames;
        if ((hasTrunk && trunkEnded && frames == 0) || (!hasTrunk && !anyData)) return -1;

        for (int i = 0; i < frames * 2; i++)
        {
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
            out[i * 2] = (byte) v;
            out[i * 2 + 1] = (byte) (v >> 8);
        }
        return frames * FRAME_BYTES;
    }

    /** 关闭 */
    public void close()
    {
        for (Track track : mTracks)
        {
            try
            {
                track.file.close();
            }
            catch (IOException e)
            {
                TLog.w("TuSDKAudioMixer: %s", e);
            }
        }
        mTracks.clear();
    }

    /** 一个实体的数据: its cache file between the byte positions of its time range */
    private static class Track
    {
        final TuSDKAudioEntry entry;
        final RandomAccessFile file;
        final long start;
        final long end;

        Track(TuSDKAudioEntry entry) throws IOException
        {
            this.entry = entry;
            file = new RandomAccessFile(entry.getDecodeCacheFile(), "r");
            long length = file.length() / FRAME_BYTES * FRAME_BYTES;
            long s = 0, e = length;
            if (entry.getTimeRange() != null && entry.getTimeRange().isValid())
            {
                s = Math.min(length, toBytes(entry.getTimeRange().getStartTimeUS()));
                e = Math.min(length, toBytes(entry.getTimeRange().getEndTimeUS()));
            }
            start = s;
            end = e;
            file.seek(start);
        }

        private static long toBytes(long timeUs)
        {
            return timeUs * TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE / 1000000 * FRAME_BYTES;
        }

        /** 读取帧, starting over at the end when looping; returns the frames read */
        int read(byte[] buffer, int frames, boolean looping) throws IOException
        {
            int done = 0;
            while (done < frames)
            {
                long left = end - file.getFilePointer();
                if (left <= 0)
                {
                    if (!looping || end <= start) break;
                    file.seek(start);
                    continue;
                }
                int bytes = (int) Math.min(left, (long) (frames - done) * FRAME_BYTES);
                file.readFully(buffer, done * FRAME_BYTES, bytes);
                done += bytes / FRAME_BYTES;
            }
            return done;
        }
    }
}
