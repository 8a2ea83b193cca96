/*
 * Implements every surface encoder callback with an empty body, including the inherited
 * onEncoderUpdated and onEncoderCompleted. A subclass overrides only the callbacks it needs, and
 * every callback it leaves alone is ignored.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// A surface encoder listener that does nothing: override what you need.

import android.media.MediaCodec;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频表面编码监听
 */
public class TuSdkVideoSurfaceEncoderListenerImpl implements TuSdkVideoSurfaceEncoderListener {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceDestory(GL10 gl) {
    }

    @Override
    public void onEncoderDrawFrame(long timeUs, boolean endOfStream) {
    }

    @Override
    public void onEncoderUpdated(MediaCodec.BufferInfo info) {
    }

    @Override
    public void onEncoderCompleted(Exception e) {
    }
}
