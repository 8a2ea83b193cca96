package org.lasque.tusdk.core.media.codec.encoder;
// The video encoder's input surface as the GL thread sees it.

/**
 * 编码表面
 */
public interface TuSdkEncodeSurface {
    /** A frame of this time (nanoseconds) is being drawn to the surface. */
    void newFrameReadyInGLThread(long frameTimeNs);

    /** Hands the drawn frame to the encoder with this presentation time (nanoseconds). */
    boolean swapBuffers(long frameTimeNs);
}
