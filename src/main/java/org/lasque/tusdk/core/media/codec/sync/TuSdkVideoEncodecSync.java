/*
 * Implementations receive the video encoder's format and a release call.
 */
package org.lasque.tusdk.core.media.codec.sync;
// Paces the frames drawn for the video encoder.

import org.lasque.tusdk.core.media.codec.video.TuSdkVideoInfo;

/**
 * 视频编码同步
 */
public interface TuSdkVideoEncodecSync {
    /** The encoder's output video format (its frame rate sets the encode timestamps). */
    void syncEncodecVideoInfo(TuSdkVideoInfo videoInfo);

    void release();
}
