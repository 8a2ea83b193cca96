/*
 * Starts a named HandlerThread when built, and quit stops its looper; this class posts no work to
 * it.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// A worker thread for media processing, quit with its owner.

import android.os.HandlerThread;

/**
 * 媒体处理队列
 */
public class AVMediaProcessQueue {
    private final HandlerThread mThread = new HandlerThread("AVMediaProcessQueue");

    public AVMediaProcessQueue() {
        mThread.start();
    }

    public void quit() {
        mThread.quit();
    }
}
