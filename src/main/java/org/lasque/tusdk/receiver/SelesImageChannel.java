/*
 * Wraps one GL texture name that holds a single plane of a YUV frame; initTexture must run on a
 * thread with a current GL context before textureId[0] is used.
 */
package org.lasque.tusdk.receiver;
// One plane texture (Y, U or V) of a decoded YUV frame.

import android.opengl.GLES20;

/**
 * 图像通道纹理
 */
public class SelesImageChannel {
    /** 纹理 ID */
    public int[] textureId = new int[1];

    /** Creates the texture (GL thread): linear filtering, clamped edges. */
    public void initTexture() {
        // Writes the new name into slot 0 of the one-element array, so textureId[0] stays 0 until
        // this runs.
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
