/*
 * Callbacks from a surface encoder: creation, resizing and destruction of its GL surface, one draw
 * per requested frame with a microsecond time and an end-of-stream flag, and the encoder updates
 * inherited from TuSdkEncoderListener.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// Draws the frames of a surface encoder on its GL thread.

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频表面编码监听
 */
public interface TuSdkVideoSurfaceEncoderListener extends TuSdkEncoderListener {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceDestory(GL10 gl);

    /** Draw the frame asked for with requestVideoRender. */
    void onEncoderDrawFrame(long timeUs, boolean endOfStream);
}
