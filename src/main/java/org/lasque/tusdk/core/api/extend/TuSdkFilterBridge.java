/*
 * Changes only where the filter draws: binding framebuffer 0 sends its output to whichever EGL
 * surface is current, with a viewport of mOutputSize or, failing that, the input texture size.
 */
package org.lasque.tusdk.core.api.extend;
// The end of a filter chain that draws its input onto the current EGL surface (an encoder's input surface).

import android.opengl.GLES20;

import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 滤镜桥: draws into the window surface (framebuffer 0) at the output size
 */
public class TuSdkFilterBridge extends SelesFilter {
    private TuSdkSize mOutputSize;

    /** The surface size (the input size when unset). */
    public void setOutputSize(TuSdkSize size) {
        mOutputSize = size;
    }

    /** Draws into the window surface instead of a framebuffer */
    @Override
    protected void bindOutputFramebuffer() {
        // A null size, or one whose isSize is false, falls back to the input texture size.
        TuSdkSize size = mOutputSize != null && mOutputSize.isSize() ? mOutputSize : mInputTextureSize;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, size.width, size.height);
    }
}
