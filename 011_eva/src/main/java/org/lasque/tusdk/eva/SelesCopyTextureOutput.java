/*
 * Copies the texture of the first input framebuffer into a texture whose id is supplied from
 * outside. newFrameReady does nothing when there is no input framebuffer. Otherwise
 * copyBoundTexture activates a lazily fetched output framebuffer and attaches the input texture to
 * it. It then copies that image into the bound texture, unlocks the input and blocks until GL
 * finishes.
 */
package org.lasque.tusdk.eva;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 将输入帧缓冲的纹理复制到绑定的纹理
 */

public class SelesCopyTextureOutput extends SelesFilter {

    /**
     * Stays -1 until setBindTextureId is called, and the copy targets whatever id is stored here.
     */
    private int bindTextureId = -1;

    public void setBindTextureId(int textureId){
        bindTextureId = textureId;
    }

    @Override
    public void newFrameReady(long frameTime, int textureIn){
        // 无输入帧缓冲时不处理
        if (mFirstInputFramebuffer == null) return;
        copyBoundTexture(null, null);
    }
    protected void copyBoundTexture(FloatBuffer vertices, FloatBuffer textureCoordinates){

        runPendingOnDrawTasks();
        // The input is still unlocked on this early return.
        if (isPreventRendering())
        {
            inputFramebufferUnlock();
            return;
        }

        TuSdkSize currentFBOSize = sizeOfFBO();

        // Fetched only on the first frame and reused afterwards.
        if (mOutputFramebuffer == null){
            mOutputFramebuffer = SelesContext.sharedFramebufferCache().
                    fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, currentFBOSize, getOutputTextureOptions());
            mOutputFramebuffer.disableReferenceCounting();
        }
        mOutputFramebuffer.activateFramebuffer();

        if (mUsingNextFrameForImageCapture) {
            {
                mOutputFramebuffer.lock();
            }
        }

        setUniformsForProgramAtIndex(0);

        // Attaching the input texture to the active framebuffer makes it the source read by
        // glCopyTexSubImage2D.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,mFirstInputFramebuffer == null ? 0 : mFirstInputFramebuffer.getTexture(), 0);


        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bindTextureId);
        // Copies a region from the origin, sized by mInputTextureSize, into level 0 of the bound
        // texture.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,0, 0,0, 0, 0, mInputTextureSize.width, mInputTextureSize.height) ;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);


        inputFramebufferUnlock();

        GLES20.glFinish();


    }

    public int getBindTextureId(){
        return bindTextureId;
    }
}
