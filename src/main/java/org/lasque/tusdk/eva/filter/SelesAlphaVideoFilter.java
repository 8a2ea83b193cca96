/*
 * Turns video frames that pack colour in one half and a greyscale mask in the other into a single
 * RGBA image. The constructor picks a fragment shader by direction. HORIZONTAL reads colour where
 * x < 0.5 and takes the mask from x + 0.5; VERTICAL does the same along y. On each newFrameReady
 * the crop builder is pointed at the colour half, drawFrame renders into a cached framebuffer, and
 * targets are informed afterwards. getOutputSize reports the size from the last crop calculation.
 */
package org.lasque.tusdk.eva.filter;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesFramebufferCache;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 分离纯黑alpha视频
 *
 */
public class SelesAlphaVideoFilter extends SelesFilter
{
    /** 分离视频模式 */
    public enum Direction {
        /** 水平 */
        HORIZONTAL,
        /** 垂直 */
        VERTICAL
    }

    private Direction direction = Direction.HORIZONTAL;
    private SelesVerticeCoordinateCropBuilderImpl cropBuilder;
    private TuSdkSize outputSize = TuSdkSize.create(0, 0);

    /**
     * Both shaders keep RGB from the sampled pixel. For pixels in the first half they replace
     * alpha with the red channel of the matching pixel half a texture away; horizontally, x = 0.2
     * takes its alpha from x = 0.7. Pixels in the second half keep their own alpha.
     */
    public SelesAlphaVideoFilter(Direction direction)
    {
        super("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
                (direction == Direction.HORIZONTAL ?
                        " varying highp vec2 textureCoordinate;\n" +
                            " \n" +
                            " uniform sampler2D inputImageTexture;\n" +
                            " \n" +
                            " void main()\n" +
                            " {\n" +
                            "    lowp vec4 retColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "    if (textureCoordinate.x < 0.5)\n" +
                            "    {\n" +
                            "        retColor.a = texture2D(inputImageTexture, vec2(textureCoordinate.x + 0.5, textureCoordinate.y)).r;\n" +
                            "    }\n" +
                            "    gl_FragColor = retColor;\n" +
                            " }" :



                    "varying highp vec2 textureCoordinate;\n" +
                            " \n" +
                            " uniform sampler2D inputImageTexture;\n" +
                            " \n" +
                            " void main()\n" +
                            " {\n" +
                            "    lowp vec4 retColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "    if (textureCoordinate.y < 0.5)\n" +
                            "    {\n" +
                            "        retColor.a = texture2D(inputImageTexture, vec2(textureCoordinate.x, textureCoordinate.y + 0.5)).r;\n" +
                            "    }\n" +
                            "    gl_FragColor = retColor;\n" +
                            " }\n"));
        this.direction = direction;
        // One crop builder serves every frame. Clipping is enabled so the pre-crop rect set in
        // newFrameReady limits what gets drawn.
        cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        cropBuilder.setEnableClip(true);
    }

    @Override
    public void setInputSize(TuSdkSize newSize, int textureIndex)
    {
        super.setInputSize(newSize, textureIndex);
    }

    @Override
    public void newFrameReady(long frameTime, int textureIndex)
    {
        if (cropBuilder != null)
        {
            // The rect is rebuilt each frame in normalized coordinates: HORIZONTAL gives
            // (0,0)-(0.5,1) and VERTICAL gives (0,0)-(1,0.5), so only the colour half is covered.
            RectF preCropRect = new RectF();
            preCropRect.left = 0.0f;
            preCropRect.top = 0.0f;
            preCropRect.right = direction == Direction.HORIZONTAL ? 0.5f : 1.0f;
            preCropRect.bottom = direction == Direction.VERTICAL ? 0.5f : 1.0f;
            cropBuilder.setPreCropRect(preCropRect);
            // calculate fills mVerticesBuffer and mTextureBuffer for the current input size and
            // rotation. outputSize changes only when it reports success; otherwise the previous
            // value stays.
            if (cropBuilder.calculate(mInputTextureSize, mInputRotation, mVerticesBuffer, mTextureBuffer))
                outputSize = cropBuilder.outputSize();
        }
        else
        {
            // Without a crop builder the whole texture is used, with coordinates matching the
            // input rotation, and the output size equals the input size.
            mTextureBuffer.clear();
            mTextureBuffer.put(SelesFilter.textureCoordinates(mInputRotation)).position(0);
            outputSize = mInputTextureSize;
        }

        // Allocated on the first frame only, with one int per pixel of the framebuffer size at
        // that time; 640×720 gives 460800 ints.
        if (alphaPixels == null) {
            alphaPixels = IntBuffer.allocate(sizeOfFBO().width * sizeOfFBO().height);
        }

        // The frame is drawn before targets are informed, so they receive this frame's output
        // framebuffer.
        drawFrame(mVerticesBuffer, mTextureBuffer);
        informTargetsAboutNewFrame(frameTime);
    }

    /**
     * Pixel buffer handed to the output framebuffer's freshTextureRgba on every draw.
     */
    IntBuffer alphaPixels;
    protected void drawFrame(FloatBuffer vertexBuffer, FloatBuffer textureBuffer)
    {
        // Queued on-draw tasks run before the program is activated and its uniforms are set.
        runPendingOnDrawTasks();
        SelesContext.setActiveShaderProgram(mFilterProgram);
        // This local is the framebuffer size from sizeOfFBO, not the outputSize field computed by
        // the crop builder.
        TuSdkSize outputSize = sizeOfFBO();
        SelesFramebufferCache framebufferCache = SelesContext.sharedFramebufferCache();
        if (framebufferCache == null)
        {
            // Without a framebuffer cache nothing is drawn, yet newFrameReady still informs
            // targets afterwards.
            return;
        }
        mOutputFramebuffer = framebufferCache.fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, outputSize, getOutputTextureOptions());
        mOutputFramebuffer.freshTextureRgba(alphaPixels);
        mOutputFramebuffer.activateFramebuffer();
        // When the next frame is wanted for image capture, an extra lock is taken on the
        // framebuffer before cacaptureImageBuffer runs at the end of the draw.
        if (mUsingNextFrameForImageCapture)
        {
            mOutputFramebuffer.lock();
        }
        setUniformsForProgramAtIndex(0);
        /** 绑定纹理 */
        inputFramebufferBindTexture();
        /** 绘制 */
        GLES20.glClearColor(mBackgroundColorRed, mBackgroundColorGreen, mBackgroundColorBlue, mBackgroundColorAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnableVertexAttribArray(mFilterPositionAttribute);
        GLES20.glEnableVertexAttribArray(mFilterTextureCoordinateAttribute);
        GLES20.glVertexAttribPointer(mFilterPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(mFilterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Four vertices drawn as a triangle strip cover the quad produced by the crop builder.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glUseProgram(0);
        // glFinish blocks until the GPU has finished the draw, before textures are unbound, the
        // input framebuffer is unlocked and the capture step runs.
        GLES20.glFinish();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        inputFramebufferUnlock();
        cacaptureImageBuffer();
    }

    /**
     * Returns the size from the last successful crop calculation; before the first frame it is
     * 0×0.
     */
    public TuSdkSize getOutputSize()
    {
        return outputSize;
    }

}
