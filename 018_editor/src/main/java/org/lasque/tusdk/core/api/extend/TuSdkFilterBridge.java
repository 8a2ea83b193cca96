package org.lasque.tusdk.core.api.extend;
// The end of a filter chain that draws its input onto the current EGL surface (an encoder's input surface).

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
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

    @Override
    protected void renderToTexture(FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (mFirstInputFramebuffer == null) return;
        TuSdkSize size = mOutputSize != null && mOutputSize.isSize() ? mOutputSize : mInputTextureSize;

        SelesContext.setActiveShaderProgram(mFilterProgram);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, size.width, size.height);
        GLES20.glClearColor(mBackgroundColorRed, mBackgroundColorGreen, mBackgroundColorBlue, mBackgroundColorAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        inputFramebufferBindTexture();
        GLES20.glVertexAttribPointer(mFilterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        inputFramebufferUnlock();
    }
}
