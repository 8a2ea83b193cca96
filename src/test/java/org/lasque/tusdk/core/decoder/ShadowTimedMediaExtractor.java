/*
 * Extends Robolectric's media extractor shadow so decoders under test see timed samples. The
 * parent keeps a byte read position per track in private fields, reached here by reflection.
 * getSampleTime turns that position into a time: divide by SAMPLE_SIZE, then multiply by one frame
 * duration. seekTo does the reverse. getSampleFlags always reports sync.
 */
package org.lasque.tusdk.core.decoder;
// Test shadow: Robolectric's ShadowMediaExtractor with sample times, sync flags and seeking added.

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * A track added with ShadowMediaExtractor.addTrack is read in samples of {@link #SAMPLE_SIZE} bytes (the
 * input buffer size the tests give the fake decoders). Sample k is at k frame durations: 1/KEY_FRAME_RATE
 * for video, SAMPLE_SIZE bytes of 16 bit PCM for audio. Every sample is a sync sample.
 * Use with @Config(shadows = ShadowTimedMediaExtractor.class).
 */
@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor
{
    /** 样本字节数 */
    public static final int SAMPLE_SIZE = 64;

    @Implementation
    protected long getSampleTime()
    {
        // Returns -1 when no track is selected or the position is past the track's data, the value
        // MediaExtractor gives at end of stream.
        int track = selected();
        if (track < 0) return -1;
        int position = positions()[track];
        if (position >= length(track)) return -1;
        // The integer division rounds down to the start of the current sample. At 30 fps one frame
        // is 33333 µs, so position 130 is sample 2 and the time is 66666.
        return position / SAMPLE_SIZE * frameDurationUs(track);
    }

    @Implementation
    protected int getSampleFlags()
    {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode)
    {
        int track = selected();
        if (track < 0) return;
        // Moves to the sample that starts at or before timeUs. Negative times count as 0,
        // positions are clamped to the track's end, and mode is ignored. At 30 fps, 70000 µs gives
        // sample 2, which is position 128.
        long sample = Math.max(0, timeUs) / frameDurationUs(track);
        positions()[track] = (int) Math.min(length(track), sample * SAMPLE_SIZE);
    }

    private long frameDurationUs(int track)
    {
        MediaFormat format = getTrackFormat(track);
        // A video track needs KEY_FRAME_RATE. Any other track must carry sample rate and channel
        // count, or getInteger throws. For 44100 Hz stereo, 16 bit PCM is 176400 bytes/s, so 64
        // bytes last 362 µs.
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) return 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        int bytesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
        return SAMPLE_SIZE * 1000000L / bytesPerSecond;
    }

    private int selected()
    {
        return (Integer) field("selectedTrackIndex", this);
    }

    private int[] positions()
    {
        return (int[]) field("trackSampleReadPositions", this);
    }

    private int length(int track)
    {
        Object info = ((List<?>) field("tracks", this)).get(track);
        return ((byte[]) field("sampleData", info)).length;
    }

    private static Object field(String name, Object owner)
    {
        try
        {
            // The shadow's fields are declared on ShadowMediaExtractor, not on this subclass, so
            // the lookup must use that class. Any other owner, such as a track info entry, is
            // searched in its own class.
            Class<?> type = owner instanceof ShadowMediaExtractor ? ShadowMediaExtractor.class : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
