/*
 * Gives the audio and video sync objects of one encoding, plus a release call.
 */
package org.lasque.tusdk.core.media.codec.sync;
// The audio and video syncs of one encoding.

/**
 * 编码同步
 */
public interface TuSdkMediaEncodecSync {
    TuSdkAudioEncodecSync getAudioEncodecSync();

    TuSdkVideoEncodecSync getVideoEncodecSync();

    void release();
}
