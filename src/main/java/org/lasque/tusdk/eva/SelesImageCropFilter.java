/*
 * Uploads a bitmap into a private framebuffer and draws a cropped region of it into a framebuffer
 * taken from the shared cache. Callers on other threads only queue work or set fields. subBitmap
 * queues the upload with runOnDraw, and setCropRecrF hands the rectangle to the crop builder and
 * raises needsCrop. newFrameReady runs the queued work, draws only while a crop is pending, and
 * then informs its targets.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesFramebufferCache;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.utils.TuSdkEvaEmptyBufferCache;

public class SelesImageCropFilter extends SelesFilter
{
    private SelesVerticeCoordinateCropBuilderImpl cropBuilder;
    /**
     * Volatile because callers set it from their own threads while the draw thread reads and
     * clears it.
     */
    private volatile boolean needsCrop = false;

    /**
     * Holds the uploaded source image; it is created once with reference counting disabled and
     * reused for every later bitmap.
     */
    private SelesFramebuffer cropFramebuffer;
    private TuSdkSize outputSize;

    public SelesImageCropFilter()
    {
        cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        cropBuilder.setEnableClip(true);
    }

    protected void initFilterOnGLThread()
    {
        super.onInitOnGLThread();
    }

    public void subBitmap(final Bitmap bitmap)
    {
        runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                // A null bitmap uses the current output size as the input size and fills the
                // texture from the empty-buffer cache.
                TuSdkSize inputSize = bitmap == null ? outputSize : TuSdkSize.create(bitmap);
                mInputTextureSize = inputSize;

                // Created only on the first upload and sized by that first input; later bitmaps
                // are bound into the same framebuffer.
                if (cropFramebuffer == null)
                {
                    cropFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(
                            SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE,inputSize,new SelesFramebuffer.SelesTextureOptions());
                    cropFramebuffer.disableReferenceCounting();
                }

                if (bitmap != null)
                {
                    // Only a real bitmap marks a crop as pending; the empty-buffer branch leaves
                    // needsCrop unchanged.
                    cropFramebuffer.bindTexture(bitmap,true);
                    needsCrop = true;
                }
                else
                    cropFramebuffer.freshTextureRgba(TuSdkEvaEmptyBufferCache.getInstance().getEmptyBufferForCache(inputSize.width*inputSize.height));
            }
        });
    }

    public void setOutputSize(TuSdkSize size)
    {
        this.outputSize = size;
        cropBuilder.setOutputSize(size);
    }

    public void setCropRecrF(RectF rectF)
    {
        cropBuilder.setCropRect(rectF);
        needsCrop = true;
    }

    @Override
    public void newFrameReady(long frameTime, int textureIndex)
    {
        // Texture coordinates are reset for the current rotation before each draw; the crop
        // builder may overwrite them.
        mTextureBuffer.clear();
        mTextureBuffer.put(textureCoordinates(mInputRotation)).position(0);

        drawCropped(mVerticesBuffer,mTextureBuffer);
        // Targets are informed even when drawCropped returned early, and then they receive the
        // output framebuffer left by the last successful crop.
        informTargetsAboutNewFrame(frameTime);
    }

    protected void drawCropped(FloatBuffer verticsBuffer, FloatBuffer textureBuffer)
    {
        // Uploads queued by subBitmap run first, so a new bitmap and the needsCrop it raises take
        // effect in this same frame.
        runPendingOnDrawTasks();

        if (!needsCrop) return;
        // Cleared before the crop is read, so a crop set meanwhile from another thread is drawn on
        // the next frame.
        needsCrop = false;

        // On success the builder has written crop vertices and texture coordinates into the passed
        // buffers and supplies the output size. Otherwise the whole texture is drawn at the input
        // size.
        if(cropBuilder != null && cropBuilder.calculate(mInputTextureSize, mInputRotation, verticsBuffer, textureBuffer))
        {
            outputSize = cropBuilder.outputSize();
        }
        else
        {
            textureBuffer.clear();
            textureBuffer.put(textureCoordinates(mInputRotation)).position(0);
            outputSize = mInputTextureSize;
        }

        SelesContext.setActiveShaderProgram(mFilterProgram);
        SelesFramebufferCache frameCache = SelesContext.sharedFramebufferCache();
        // Returning here sets needsCrop again, so the next frame retries.
        if (frameCache == null) {
            needsCrop = true;
            return;
        }

        // A fresh output framebuffer is fetched for each crop and cleared from the empty-buffer
        // cache before drawing.
        mOutputFramebuffer = frameCache.fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE,outputSize,getOutputTextureOptions());
        mOutputFramebuffer.activateFramebuffer();
        mOutputFramebuffer.freshTextureRgba(TuSdkEvaEmptyBufferCache.getInstance().getEmptyBufferForCache(outputSize.width*outputSize.height));

        setUniformsForProgramAtIndex(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The source is bound on texture unit 2, and the sampler uniform is set to 2 to match;
        // without a source framebuffer, texture 0 is bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,cropFramebuffer == null ? 0 : cropFramebuffer.getTexture());
        GLES20.glUniform1i(mFilterInputTextureUniform,2);
        GLES20.glEnableVertexAttribArray(mFilterPositionAttribute);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(mFilterPositionAttribute,2,GLES20.GL_FLOAT,false,0,verticsBuffer);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttribute,2,GLES20.GL_FLOAT,false,0,textureBuffer);
        // Four vertices drawn as a triangle strip cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
        GLES20.glFlush();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
    }

    /**
     * Returns the source framebuffer holding the uploaded bitmap, not the cropped result in
     * mOutputFramebuffer.
     */
    public SelesFramebuffer getOutputFrameBuffer()
    {
        return cropFramebuffer;
    }
}
