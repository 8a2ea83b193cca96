/*
 * Hook for drawing on each encoded video frame on the GL thread, given its time in nanoseconds and
 * the surface size.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// Draws extra content over each encoded video frame on the GL thread.

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 视频帧绘制扩展
 */
public interface TuSdkSurfaceRender {
    void onDrawFrameInGLThread(long frameTimeNs, TuSdkSize surfaceSize);
}
