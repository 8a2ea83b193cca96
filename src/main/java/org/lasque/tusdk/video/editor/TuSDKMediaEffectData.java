/*
 * Keeps the time range and applied flag that every editor effect shares. Subclasses add their
 * payload and narrow isVaild, while the effects adapter reads isAtTime and isApplied to decide
 * what to apply or undo.
 */
package org.lasque.tusdk.video.editor;
// Base of the editor's media effects: the time range an effect covers and whether it is applied.

/**
 * 媒体特效数据
 * An effect without a time range covers the whole video.
 */
public abstract class TuSDKMediaEffectData
{
    /** 特效作用的时间范围 */
    private TuSDKTimeRange mAtTimeRange;
    /** 是否已应用 */
    private boolean mIsApplied;

    /** 特效作用的时间范围 (null: 整个视频) */
    public void setAtTimeRange(TuSDKTimeRange atTimeRange)
    {
        mAtTimeRange = atTimeRange;
    }

    /** 特效是否作用于该时间点 */
    public boolean isAtTime(long timeUS)
    {
        // With no range the effect matches every time, so isAtTime is then always true.
        return mAtTimeRange == null || mAtTimeRange.contains(timeUS);
    }

    /** 数据是否有效: 时间范围为空或有效 */
    public boolean isVaild()
    {
        return mAtTimeRange == null || mAtTimeRange.isValid();
    }

    public boolean isApplied()
    {
        return mIsApplied;
    }

    public void setIsApplied(boolean isApplied)
    {
        mIsApplied = isApplied;
    }
}
