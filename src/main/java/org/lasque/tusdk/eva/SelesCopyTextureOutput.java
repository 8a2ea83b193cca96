/*
 * Draws the first input texture unchanged into a framebuffer the caller supplies, so a texture can
 * be extracted even when this filter has no downstream target. setOutputFrameBuffer must be called
 * first. Each newFrameReady resets the texture coordinates from the input rotation and calls
 * renderCopy, which clears the target, draws the input quad and unlocks the input framebuffer.
 * Targets are not informed, and the copy stays in the supplied framebuffer.
 */
package org.lasque.tusdk.eva;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.utils.TuSdkEvaEmptyBufferCache;

/**
 * 直接将上一个环节的提取出的纹理送出给到后面的接收者，
 * 不做任何多余的渲染修改和操作
 *
 */
public class SelesCopyTextureOutput extends SelesFilter {

    protected void renderCopy(FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();

        // Without a supplied framebuffer nothing is drawn, though the queued tasks above have
        // already run.
        if (mOutputFramebuffer == null) {
            TLog.e("%s The output fbo is invalid", this);
            return;
        }

        // The target texture is refilled from the empty-buffer cache, sized as width*height of
        // that framebuffer, e.g. 921600 for 1280x720.
        mOutputFramebuffer.activateFramebuffer();
        // 先清理一下纹理的缓存池
        mOutputFramebuffer.freshTextureRgba(TuSdkEvaEmptyBufferCache.getInstance().
                getEmptyBufferForCache(mOutputFramebuffer.getSize().width * mOutputFramebuffer.getSize().height));

        SelesContext.setActiveShaderProgram(this.mFilterProgram);

        setUniformsForProgramAtIndex(0);

        GLES20.glClearColor(mBackgroundColorRed, mBackgroundColorGreen, mBackgroundColorBlue, mBackgroundColorAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        // Texture unit 2 holds the input, matching the sampler value set on the next line.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (mFirstInputFramebuffer == null) ? 0 : mFirstInputFramebuffer.getTexture());
        GLES20.glUniform1i(mFilterInputTextureUniform, 2);

        GLES20.glEnableVertexAttribArray(mFilterPositionAttribute);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(mFilterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Releases the input framebuffer once the draw is issued, so the upstream stage can reuse
        // it.
        inputFramebufferUnlock();
    }

    /**
     * 设置 Render output 防止继承 SelesFilter 时候提取纹理失败
     * SelesFilter 的实现有默认的情况，
     * 若是没有 next target （也就是没有后去接收处理的 filter）的话，
     * filter 不会进行任何的绘制渲染工作，
     * 因此为了补救这个情况，设置一个 output 用于接受输出
     * 防止调用 filter 提取纹理时候出问题
     *
     * @param outputFrameBuffer 提取时需要渲染纹理的 Render output fbo
     */
    public void setOutputFrameBuffer(SelesFramebuffer outputFrameBuffer){
        mOutputFramebuffer = outputFrameBuffer;
    }

    @Override
    public void newFrameReady(long frameTime, int textureIndex) {
        // With no input framebuffer yet there is nothing to copy, so the frame is dropped.
        if(mFirstInputFramebuffer == null){
            return;
        }

        mTextureBuffer.clear();
        mTextureBuffer.put(textureCoordinates(mInputRotation)).position(0);

        renderCopy(mVerticesBuffer, mTextureBuffer);
    }
}
