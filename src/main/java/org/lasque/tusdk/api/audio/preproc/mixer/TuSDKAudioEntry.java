package org.lasque.tusdk.api.audio.preproc.mixer;
// One audio source to play or mix: its data source, the part of it used, its volume, and its decoded cache.

import java.io.File;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.video.editor.TuSDKTimeRange;

/**
 * 音频实体
 * The trunk entry (the video's own sound) sets how long a mix lasts. The decoded sound is cached as PCM
 * (44.1 kHz, stereo, 16 bit) in the app's temp folder until clearDecodeCahceInfo().
 */
public class TuSDKAudioEntry
{
    /** 数据源 */
    private final TuSDKMediaDataSource mDataSource;
    /** 使用的时间范围 (null: 全部) */
    private TuSDKTimeRange mTimeRange;
    /** 是否为主音轨 */
    private boolean mTrunk;
    /** 音量 (0-1) */
    private float mVolume = 1;

    public TuSDKAudioEntry(TuSDKMediaDataSource dataSource)
    {
        mDataSource = dataSource;
    }

    public TuSDKMediaDataSource getDataSource()
    {
        return mDataSource;
    }

    public boolean isValid()
    {
        return mDataSource != null && mDataSource.isValid();
    }

    public TuSDKTimeRange getTimeRange()
    {
        return mTimeRange;
    }

    public void setTimeRange(TuSDKTimeRange timeRange)
    {
        mTimeRange = timeRange;
    }

    public boolean isTrunk()
    {
        return mTrunk;
    }

    public void setTrunk(boolean trunk)
    {
        mTrunk = trunk;
    }

    public float getVolume()
    {
        return mVolume;
    }

    public void setVolume(float volume)
    {
        mVolume = volume;
    }

    /** 解码缓存文件 (null without a temp folder) */
    public File getDecodeCacheFile()
    {
        File dir = TuSdk.getAppTempPath();
        if (dir == null || mDataSource == null) return null;
        String key = mDataSource.getPath() != null ? mDataSource.getPath()
                : mDataSource.getFileDescriptor() + "@" + mDataSource.getFileDescriptorOffset();
        return new File(dir, String.format("lsq_audio_%08x.pcm", key.hashCode()));
    }

    /** 清除解码缓存 */
    public void clearDecodeCahceInfo()
    {
        File cache = getDecodeCacheFile();
        if (cache != null) cache.delete();
    }
}
