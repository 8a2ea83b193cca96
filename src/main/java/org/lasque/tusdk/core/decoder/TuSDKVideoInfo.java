/*
 * Reads the properties of a source's video track into a plain value object. create(dataSource)
 * opens its own extractor, takes the first video track's format and notes whether any audio track
 * exists. create(format) fills the fields from that format, with defaults for missing keys.
 * TuSDKVideoDecoder uses the result both to check for a video track and to cap its range by
 * durationTimeUs, and getVideoInfoValues turns it into MediaStore columns.
 */
package org.lasque.tusdk.core.decoder;
// What a video file holds: size, rotation, duration, frame rate, bitrate, key frame interval, audio or not.

import android.content.ContentValues;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.provider.MediaStore;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 视频信息
 */
public class TuSDKVideoInfo implements Cloneable
{
    /** 宽度 */
    public int width;
    /** 高度 */
    public int height;
    /** 旋转角度 */
    public int orientation;
    /** 时长 (微秒) */
    public long durationTimeUs;
    /** 帧率 */
    public int fps;
    /** 码率 (bps) */
    public int bitrate;
    /** 关键帧间隔 (秒) */
    public int iFrameInterval;
    /** 是否有音轨 */
    public boolean existAudioTrack;

    /**
     * 读取视频信息
     *
     * @param dataSource 数据源
     * @return 视频信息, null when the source has no video track or cannot be read
     */
    public static TuSDKVideoInfo create(TuSdkMediaDataSource dataSource)
    {
        // A null from createExtractor covers a missing, invalid or unreadable source.
        MediaExtractor extractor = TuSDKMediaDecoder.createExtractor(dataSource);
        if (extractor == null) return null;
        try
        {
            TuSDKVideoInfo info = null;
            boolean audio = false;
            for (int i = 0; i < extractor.getTrackCount(); i++)
            {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // Any audio track counts wherever it sits, but only the first video track is read;
                // later video tracks are ignored.
                if (mime.startsWith("audio/")) audio = true;
                else if (mime.startsWith("video/") && info == null) info = create(format);
            }
            if (info != null) info.existAudioTrack = audio;
            return info;
        }
        finally
        {
            // The extractor is released whether reading succeeds or throws, so the caller never
            // owns it.
            extractor.release();
        }
    }

    /** 由视频轨道格式读取信息 */
    static TuSDKVideoInfo create(MediaFormat format)
    {
        TuSDKVideoInfo info = new TuSDKVideoInfo();
        // Width and height are read without a default, unlike the keys below.
        info.width = format.getInteger(MediaFormat.KEY_WIDTH);
        info.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        info.orientation = getInteger(format, MediaFormat.KEY_ROTATION, 0);
        // A missing duration is stored as 0, which TuSDKVideoDecoder.getRangeEndUs treats as
        // unknown, so playback runs to the last sample.
        info.durationTimeUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
        info.fps = getInteger(format, MediaFormat.KEY_FRAME_RATE, 30);
        info.bitrate = getInteger(format, MediaFormat.KEY_BIT_RATE, 0);
        info.iFrameInterval = getInteger(format, MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        TLog.d("TuSDKVideoInfo: %dx%d %dus %dfps", info.width, info.height, info.durationTimeUs, info.fps);
        return info;
    }

    private static int getInteger(MediaFormat format, String key, int defaultValue)
    {
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }

    /** 副本 */
    public TuSDKVideoInfo copy()
    {
        try
        {
            // All fields are primitives, so the shallow clone is a fully separate copy. The
            // exception cannot occur because the class implements Cloneable.
            return (TuSDKVideoInfo) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** 写入相册的视频字段 (路径由调用者加入) */
    public ContentValues getVideoInfoValues()
    {
        // One timestamp feeds both dates: DATE_TAKEN stays in milliseconds and DATE_ADDED is in
        // seconds. DURATION goes from microseconds to milliseconds, so 12500000 us becomes 12500.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The MIME type is always video/mp4, whatever the source was.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, durationTimeUs / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        return values;
    }
}
