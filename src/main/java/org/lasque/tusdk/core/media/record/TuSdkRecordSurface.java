package org.lasque.tusdk.core.media.record;
// A surface that renders a frame into the recording pipeline on the GL thread.

/**
 * 录制表面
 */
public interface TuSdkRecordSurface {
    /** Renders the frame of the given time (nanoseconds) on the GL thread. */
    void newFrameReadyInGLThread(long frameTimeNs);
}
