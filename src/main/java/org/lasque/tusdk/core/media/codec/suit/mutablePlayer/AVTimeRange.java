/*
 * Immutable time range in microseconds, built through AVTimeRangeMake. Its end is start plus
 * duration: start 2000000 with duration 500000 ends at 2500000.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// A time range in microseconds: start and duration.

/**
 * 时间区间
 */
public class AVTimeRange {
    private final long mStartUs;
    private final long mDurationUs;

    private AVTimeRange(long startUs, long durationUs) {
        mStartUs = startUs;
        mDurationUs = durationUs;
    }

    public static AVTimeRange AVTimeRangeMake(long startUs, long durationUs) {
        return new AVTimeRange(startUs, durationUs);
    }

    public long startUs() {
        return mStartUs;
    }

    public long durationUs() {
        return mDurationUs;
    }

    public long endUs() {
        return mStartUs + mDurationUs;
    }
}
