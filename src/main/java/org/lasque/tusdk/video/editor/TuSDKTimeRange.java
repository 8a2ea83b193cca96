/*
 * Builds a start/end pair in microseconds through a static factory and answers duration, validity
 * and membership from those two fields alone. Nothing is checked on creation, so a caller should
 * ask isValid before trusting a range.
 */
package org.lasque.tusdk.video.editor;
// A time span of a video in microseconds: start, end and duration.

/**
 * 时间范围 (单位: 微秒)
 * A range is valid when it starts at 0 or later and ends after its start.
 */
public class TuSDKTimeRange
{
    /** 开始时间 (微秒) */
    private long mStartTimeUS;
    /** 结束时间 (微秒) */
    private long mEndTimeUS;

    /**
     * 创建时间范围
     *
     * @param startTimeUS 开始时间 (微秒)
     * @param endTimeUS 结束时间 (微秒)
     * @return 时间范围
     */
    public static TuSDKTimeRange makeTimeUsRange(long startTimeUS, long endTimeUS)
    {
        TuSDKTimeRange range = new TuSDKTimeRange();
        range.mStartTimeUS = startTimeUS;
        range.mEndTimeUS = endTimeUS;
        return range;
    }

    public long getStartTimeUS()
    {
        return mStartTimeUS;
    }

    public long getEndTimeUS()
    {
        return mEndTimeUS;
    }

    /** 时长 (微秒) */
    public long duration()
    {
        // Not clamped: a range from 5000 to 2000 gives -3000, which isValid also rejects.
        return mEndTimeUS - mStartTimeUS;
    }

    /** 是否为有效的时间范围 */
    public boolean isValid()
    {
        return mStartTimeUS >= 0 && mEndTimeUS > mStartTimeUS;
    }

    /** 时间点是否在范围内 (含开始，不含结束) */
    public boolean contains(long timeUS)
    {
        // Half-open: for 1000 to 2000, 1999 is inside and 2000 is not, so two back-to-back ranges
        // never both hold one instant.
        return timeUS >= mStartTimeUS && timeUS < mEndTimeUS;
    }
}
