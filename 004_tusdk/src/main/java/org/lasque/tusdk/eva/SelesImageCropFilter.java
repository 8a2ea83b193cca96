/*
 * Crops a loaded bitmap on the GL thread and draws the cropped region into a framebuffer taken
 * from the shared cache. subBitmap queues an upload of the bitmap into a long-lived input
 * framebuffer, and setCropRecrF and setOutputSize configure the crop builder. Each newFrameReady
 * resets the texture coordinates and calls renderCropped, which first runs the queued uploads. A
 * volatile needsUpdate flag, raised by a new bitmap or crop rectangle, decides whether a frame is
 * redrawn; frames without a change skip drawing but targets are still informed.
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

/**
 * 图片裁剪渲染管线
 *
 */
public class SelesImageCropFilter extends SelesFilter {

    /**
     * Builds the vertex and texture coordinates for the crop with clipping enabled, and also
     * reports the resulting output size.
     */
    private SelesVerticeCoordinateCropBuilderImpl cropBuilder;
    private TuSdkSize cropSize;
    private SelesFramebuffer cropFramebuffer;
    /**
     * Raised by subBitmap and setCropRecrF and cleared by renderCropped on the GL thread, which is
     * why it is volatile.
     */
    private volatile boolean needsUpdate = false;

    public SelesImageCropFilter(){
        this.cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        this.cropBuilder.setEnableClip(true);
    }

    protected void initGlResources()
    {
        super.onInitOnGLThread();
    }

    /**
     * 将图片载入裁剪输入纹理，图片为空时清空该纹理
     * @param bitmap
     */
    public void subBitmap(final Bitmap bitmap){
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // A null bitmap reuses cropSize, so setOutputSize must have been called before
                // clearing; a real bitmap sets the input size that the crop calculation reads.
                TuSdkSize bSize = bitmap == null?cropSize:TuSdkSize.create(bitmap);
                mInputTextureSize = bSize;

                // The input framebuffer is fetched once, at the size of the first call; later
                // bitmaps are bound into that same framebuffer, and it is taken out of the cache's
                // reference counting.
                if(cropFramebuffer == null){
                    cropFramebuffer = SelesContext.sharedFramebufferCache()
                            .fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, bSize, new SelesFramebuffer.SelesTextureOptions());
                    cropFramebuffer.disableReferenceCounting();
                }

                // Only a new bitmap marks the filter dirty; clearing the texture does not, so the
                // cleared texture appears only when another change triggers a redraw.
                if(bitmap != null){
                    cropFramebuffer.bindTexture(bitmap, true);
                    needsUpdate = true;
                }else{
                    // 先清理一下纹理的缓存池
                    cropFramebuffer.freshTextureRgba(TuSdkEvaEmptyBufferCache.getInstance().getEmptyBufferForCache(bSize.width * bSize.height));
                }
            }
        });
    }

    /**
     * Stores the size as the builder's target and as the fallback for null bitmaps; it does not
     * mark the filter dirty, so the new size applies with the next bitmap or crop rectangle.
     */
    public void setOutputSize(TuSdkSize size){
        cropSize = size;
        cropBuilder.setOutputSize(size);
    }

    public void setCropRecrF(RectF rectF){
        cropBuilder.setCropRect(rectF);
        needsUpdate = true;
    }

    @Override
    public void newFrameReady(long frameTime, int textureIndex) {
        // 设置纹理坐标
        mTextureBuffer.clear();
        // Rebuilt from the input rotation every frame because renderCropped lets the crop builder
        // overwrite this buffer.
        mTextureBuffer.put(textureCoordinates(mInputRotation)).position(0);

        // 裁剪绘图
        renderCropped(mVerticesBuffer, mTextureBuffer);

        // Targets are informed even when renderCropped returned early without drawing.
        informTargetsAboutNewFrame(frameTime);
    }

    /***
     * 纹理裁剪
     */
    protected void renderCropped(FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Runs the queued subBitmap uploads first, so a bitmap set before this frame is bound and
        // has raised needsUpdate before the flag is tested.
        runPendingOnDrawTasks();

        if(!needsUpdate) {
            return;
        }
        // Cleared before the crop is read, so a crop set meanwhile from another thread is drawn
        // on the next frame.
        needsUpdate = false;

        // When the builder accepts the input size and rotation, the output takes the builder's
        // size; otherwise the full uncropped coordinates are restored and the output keeps the
        // input size, e.g. 1080x1920 in gives 1080x1920 out.
        if (cropBuilder != null && cropBuilder.calculate(mInputTextureSize, mInputRotation, vertexBuffer, textureBuffer)){
            cropSize = cropBuilder.outputSize();
        }else{
            textureBuffer.clear();
            textureBuffer.put(textureCoordinates(mInputRotation)).position(0);
            cropSize = mInputTextureSize;
        }

        SelesContext.setActiveShaderProgram(this.mFilterProgram);

        SelesFramebufferCache framebufferCache = SelesContext.sharedFramebufferCache();
        if(framebufferCache != null){
            // A fresh output framebuffer of the crop size is fetched on each redraw, and its
            // texture is refilled from the empty-buffer cache with width*height elements, e.g.
            // 921600 for 720x1280.
            mOutputFramebuffer = framebufferCache.fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, cropSize, getOutputTextureOptions());
            mOutputFramebuffer.activateFramebuffer();
            // 先清理一下纹理的缓存池
            mOutputFramebuffer.freshTextureRgba(TuSdkEvaEmptyBufferCache.getInstance().getEmptyBufferForCache(cropSize.width * cropSize.height));
        }else{
            // Without a framebuffer cache the flag is raised again, so the next frame retries the
            // draw.
            needsUpdate = true;
            return;
        }

        setUniformsForProgramAtIndex(0);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Texture unit 2 carries the input, matching the sampler value set below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cropFramebuffer == null? 0 : cropFramebuffer.getTexture());

        GLES20.glUniform1i(mFilterInputTextureUniform, 2);

        GLES20.glEnableVertexAttribArray(mFilterPositionAttribute);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(mFilterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        // Four vertices drawn as a triangle strip cover the quad described by the crop-built
        // vertex buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Returns the framebuffer holding the uploaded bitmap, not mOutputFramebuffer where the crop
     * is drawn; it is null until the first subBitmap task has run.
     */
    public SelesFramebuffer getOutputFrameBuffer(){
        return cropFramebuffer;
    }

}
