/*
 * Converts decoded YUV video frames to RGB inside an OpenGL framebuffer and passes that
 * framebuffer on to downstream targets. initReceiver must run first. It stores the plane layout,
 * VU order, colour range and input size, fills the colour-matrix buffer and creates the crop
 * builder. renderYUVDataInGLThread, on the GL thread, builds the shader program once and computes
 * crop vertices and output size. It then has the codec bridge feed the plane textures, draws a
 * full quad through the conversion shader and notifies targets. release recycles the framebuffer
 * and deletes the plane textures, which the next render creates again.
 */
package org.lasque.tusdk.receiver;

import android.opengl.GLES20;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lasque.codec.warp.TuSdkCodecFrame;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * YUV视频数据接收器。 YUV 默认为 BT 601
 */
public class SelesYUVFrameReceiver extends SelesOutput
{

    /** 顶点坐标 */
    private static float vertexCoords[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };
    /** 纹理坐标 */
    private static float textureCoords[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

    /** 顶点shader */
    private static String vertexShader = " attribute vec2 position;\n"
            + " attribute vec2 inputTextureCoordinate;\n"
            + " varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{"
            + "gl_Position = vec4(position,0.0,1.0);\n"
            + "textureCoordinate = inputTextureCoordinate.xy;\n" + "}";
    /** yuv420prgbfragment */
    private static String yuv420pFragmentShader = "precision mediump float;\n" +
            "varying highp  vec2 textureCoordinate;\n"
            + "uniform sampler2D yPlaneTex;\n"
            + "uniform sampler2D uPlaneTex;\n"
            + "uniform sampler2D vPlaneTex;\n"
            + "uniform mat3 uConversionMatrix;\n"
            + "uniform float uLumaOffset;\n"
            + "void main()\n"
            + "{" 
            + "vec3 yuv;\n"
            + "yuv.x = (texture2D(yPlaneTex, textureCoordinate).r- uLumaOffset);\n"

            //u and v are shifted into the range -0.5 ~ 0.5.
            + "yuv.y = texture2D(uPlaneTex, textureCoordinate).r - 0.5;\n"
            + "yuv.z = texture2D(vPlaneTex, textureCoordinate).r - 0.5;\n"
            //bt.601 / bt.709 conversion
            + "gl_FragColor = vec4(uConversionMatrix * yuv, 1.0);\n" 
            + "}\n";
    /** yuv420sprgbfragment */
    private static String yuv420spFragmentShader = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D yPlaneTex;\n"
            + "uniform sampler2D uPlaneTex;\n"
            + "uniform mat3 uConversionMatrix;\n"
            + "uniform float uVUSort;\n"
            + "uniform float uLumaOffset;\n"
            + "void main()\n"
            + "{\n"
            + "   vec3 yuv;\n"
            + "	yuv.x = texture2D(yPlaneTex, textureCoordinate).r- uLumaOffset;\n"
            + "	if(uVUSort > 0.0){\n"
            + "		yuv.zy = texture2D(uPlaneTex, textureCoordinate).rg - vec2(0.5, 0.5);\n"
            + "	}else{\n"
            + "		yuv.yz = texture2D(uPlaneTex, textureCoordinate).rg - vec2(0.5, 0.5);\n"
            + "	}\n"
            //bt.601 / bt.709 conversion
            + "	gl_FragColor = vec4(uConversionMatrix * yuv, 1.0);\n"
            + "}";

    /**
     * YUV颜色空间
     */

    public enum YuvColorRange {
        YuvColor_601, //601有限范围
        YuvColor_601_full,//601全范围
        YuvColor_709, //709有限范围
        YuvColor_709_full //709全范围
    }

    /** yuv 编码存储格式 */
    public enum PixRange {
        /**
         * Planar 4:2:0: Y, U and V each arrive in their own texture, sampled by
         * yuv420pFragmentShader.
         */
        YUV_420P,
        /**
         * Semi-planar 4:2:0: Y sits in one texture, and U and V are interleaved in a second
         * texture read through its r and g channels; vuSwapped decides which channel is which.
         */
        YUV_420SP
    }
    /** 图片的方向 */
    private ImageOrientation orientation = ImageOrientation.Up;
    /** yuv corlor range */
    private YuvColorRange colorRange = YuvColorRange.YuvColor_601;
    /** yuv 编码存储格式 */
    private PixRange pixRange;
    /** 视频渲染真实size */
    private TuSdkSize inputSize;
    /** 着色程序 */
    private SelesGLProgram program;
    /** 顶点attribute */
    private int positionAttribute;
    /** 纹理attribute */
    private int texCoordAttribute;
    /** 顶点buffer */
    private FloatBuffer vertexBuffer;
    /** 纹理buffer */
    private FloatBuffer textureBuffer;
    /** 色彩转换矩阵buffer */
    private FloatBuffer conversionMatrixBuffer;
    /** 是否是VUSwapped yuv420p不存在该属性 */
    private boolean vuSwapped;
    /** y 通道 */
    private SelesImageChannel yChannel;
    /** u 通道 */
    private SelesImageChannel uChannel;
    /** v 通道 */
    private SelesImageChannel vChannel;
    /** 裁剪辅助 */
    private SelesVerticeCoordinateCropBuilderImpl cropBuilder;
    /** 图片输出的size */
    private TuSdkSize outputSize;
    /** 本帧需要通知的目标及其纹理索引 */
    private final Map<SelesContext.SelesInput, Integer> targetTextureIndexMap = new LinkedHashMap<>();

    /**
     * Returns the 3×3 YUV-to-RGB matrix for the range, laid out column-major as glUniformMatrix3fv
     * reads it with transpose false: the first three values scale Y for R, G and B, the next three
     * scale U and the last three scale V. Traced for 601 limited: Y = 235/255 with U = V = 0.5
     * gives yuv = (0.859, 0, 0) after offset and shift, so R = G = B ≈ 0.859 × 1.164 ≈ 1.0.
     */
    private float[] conversionMatrixFor(YuvColorRange colorRange)
    {
        // In every matrix the zero entries mean U never feeds red and V never feeds blue.
        float default_601[] = new float[]{ 1.164f, 1.164f, 1.164f,
                0.0f, -0.392f, 2.017f,
                1.596f, -0.813f, 0.0f,
        };

        float full_601[] = new float[]{ 1.0f, 1.0f, 1.0f,
                0.0f, -.343f, 1.765f,
                1.400f, -.711f, 0.0f,
        };

        float default_709[] = new float[]{ 1.164f, 1.164f, 1.164f,
                0.0f, -.213f, 2.112f,
                1.793f, -.533f, 0.0f,
        };

        float full_709[] = new float[]{ 1.0f, 1.0f, 1.0f,
                0.0f, -.21482f, 2.12798f,
                1.28033f, -.38059f, 0.0f,
        };

        // Each of the four constants has its own case, and the trailing return only satisfies the
        // compiler. A null range would throw NullPointerException at the switch.
        switch (colorRange)
        {
            case YuvColor_601 : {
                return default_601;
            }
            case YuvColor_601_full: {
                return full_601;
            }
            case YuvColor_709: {
                return default_709;
            }
            case YuvColor_709_full: {
                return full_709;
            }
        }

        return default_601;
    }

    /**
     * Undoes the disableReferenceCounting applied in checkOutputFramebuffer, then unlocks and
     * drops the reference, so the next check fetches another framebuffer.
     */
    private void releaseOutputFramebuffer()
    {
        if (mOutputFramebuffer != null)
        {
            mOutputFramebuffer.enableReferenceCounting();
            mOutputFramebuffer.unlock();
            mOutputFramebuffer = null;
        }
    }

    /**
     * 设置视频输出size
     *
     * @param size
     */
    public void setOutputSize(TuSdkSize size)
    {
        // Reaches the crop builder only if called before initReceiver; every render then
        // overwrites this field with the computed size.
        outputSize = size;
    }

    /**
     * 准备Framebuffer
     *
     * @param outputSize {@link TuSdkSize} 输出的size
     */
    public void checkOutputFramebuffer(TuSdkSize outputSize)
    {
        /** 准备resource */
        if (mOutputFramebuffer == null || !mOutputFramebuffer.getSize().equals(outputSize))
        {
            // The framebuffer held so far is handed back before a new one is fetched, also when
            // only the size changed, such as 720×1280 to 1080×1920.
            releaseOutputFramebuffer();
            // Fetched again whenever outputSize differs from the held framebuffer's size.
            mOutputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE,outputSize);
            // Reference counting stays off while this receiver holds the framebuffer across
            // frames; releaseOutputFramebuffer turns it back on.
            mOutputFramebuffer.disableReferenceCounting();
            /** fresh in OpenGl, and read from gpu */
            mOutputFramebuffer.bindTextureRgbaHolder(false);
        }

        // Activated on every call, whether held or new, so the clear and draw that follow land in
        // it.
        mOutputFramebuffer.activateFramebuffer();
    }

    /**
     * 初始化视频接收器
     *
     * @param pixRange yuv编码存储格式
     * @param vuSwapped 是否VU交换，仅用于YUV_420SP
     * @param colorRange yuv颜色空间
     * @param inputSize 接收的视频size
     */
    public void initReceiver(PixRange pixRange, boolean vuSwapped, YuvColorRange colorRange, TuSdkSize inputSize)
    {
        // Must precede the first render: setupProgram picks the shader from pixRange, and every
        // render reads inputSize.
        this.pixRange = pixRange;
        this.inputSize = inputSize;
        this.colorRange = colorRange;
        this.vuSwapped = vuSwapped;

        /** 准备颜色色彩空间转换矩阵*/
        ByteBuffer matrixBuffer = ByteBuffer.allocateDirect(conversionMatrixFor(this.colorRange).length * 4);
        // Native byte order is needed because GL reads the direct buffer's raw bytes; the 9 floats
        // take 36 bytes.
        matrixBuffer.order(ByteOrder.nativeOrder());
        conversionMatrixBuffer = matrixBuffer.asFloatBuffer();
        conversionMatrixBuffer.put(conversionMatrixFor(this.colorRange));
        // Rewound to 0 so each glUniformMatrix3fv reads from the first value.
        conversionMatrixBuffer.position(0);

        /** 准备resource */
        cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        // A new builder with clipping enabled is made on each init. With no size from an earlier
        // setOutputSize, the input size becomes its target output size.
        cropBuilder.setEnableClip(true);
        if (outputSize == null)
        {
            cropBuilder.setOutputSize(inputSize);
        } else
        {
            cropBuilder.setOutputSize(outputSize);
        }

        // Runs the on-draw tasks queued so far, on the calling thread.
        runPendingOnDrawTasks();
    }

    /**
     * 渲染视频数据，必须在provider GLThread 线程调用
     *
     */
    public void renderYUVDataInGLThread(long time)
    {
        /** 准备GLProgram 以及Buffer*/
        setupProgram();

        /** 准备输出size以及顶点坐标*/
        if (cropBuilder != null && cropBuilder.calculate(this.inputSize, orientation, vertexBuffer, textureBuffer))
        {
            // A successful calculate has filled vertexBuffer and textureBuffer for the
            // orientation, and its output size becomes this frame's framebuffer size.
            outputSize = cropBuilder.outputSize();
        } else
        {
            // Otherwise texture coordinates are reset to match the orientation, vertexBuffer is
            // left as it is, and the framebuffer takes the input size.
            textureBuffer.clear();
            textureBuffer.put(SelesFilter.textureCoordinates(orientation)).position(0);
            outputSize = this.inputSize;
        }

        /** 渲染 */
        if (pixRange == PixRange.YUV_420P) {
            renderYuv420p(this.inputSize.width, this.inputSize.height, time);
        } else if (pixRange == PixRange.YUV_420SP) {
            renderYuv420sp(this.inputSize.width, this.inputSize.height, time);
        } else {
            // A null or unknown pixRange only logs: nothing is drawn and targets are not notified
            // this frame.
            TLog.e("[error] unKown Pixel range.");
        }
    }

    /**
     * The program and the two direct coordinate buffers are built only while program is null, so
     * normally once. The attribute locations are looked up again on every call.
     */
    private void setupProgram()
    {
        if (program == null)
        {
            // Any pixRange other than YUV_420P, null included, gets the semi-planar shader.
            if (pixRange == PixRange.YUV_420P) {
                TLog.e("[error]  PixRange.YUV_420P");
                program = SelesContext.program(vertexShader, yuv420pFragmentShader);
            } else
            {
                TLog.e("[error]  PixRange.YUV_420SP");
                program = SelesContext.program(vertexShader,yuv420spFragmentShader);
            }

            // A program returned by SelesContext may already be linked; attributes are added and
            // linking attempted only when it is not.
            if (!program.isInitialized())
            {
                program.addAttribute("position");
                program.addAttribute("inputTextureCoordinate");
                // Link the program
                if (!program.link())
                {
                    TLog.i("Program link log: %s", program.getProgramLog());
                    TLog.i("Fragment shader compile log: %s", program.getFragmentShaderLog());
                    TLog.i("Vertex link log: %s", program.getVertexShaderLog());
                    // On link failure program is cleared, so the next render tries to build it
                    // again.
                    program = null;
                    TLog.e("Filter shader link failed: %s", getClass());
                    return;
                }
            }
            // Initialize the vertexBuffer
            ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCoords.length * 4);
            // Each of the 8 floats takes 4 bytes, and native order matches what
            // glVertexAttribPointer reads; the texture buffer below follows the same steps.
            vbb.order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
            vertexBuffer.put(vertexCoords);
            vertexBuffer.position(0);
            // Initialize the textureBuffer
            ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4);
            tbb.order(ByteOrder.nativeOrder());
            textureBuffer = tbb.asFloatBuffer();
            textureBuffer.put(textureCoords);
            textureBuffer.position(0);
        }
        positionAttribute = program.attributeIndex("position");
        texCoordAttribute = program.attributeIndex("inputTextureCoordinate");
    }

    /**
     * Draws one planar frame. It creates the three plane textures on first use and prepares the
     * framebuffer at outputSize. It then sets the matrix and luma-offset uniforms, lets the codec
     * bridge feed the textures, draws and notifies targets.
     */
    private synchronized void renderYuv420p(int w, int h, long time)
    {
        runPendingOnDrawTasks();
        if (null == yChannel)
        {
            yChannel = new SelesImageChannel();
            yChannel.initTexture();
        }
        if (null == uChannel)
        {
            uChannel = new SelesImageChannel();
            uChannel.initTexture();
        }
        if (null == vChannel)
        {
            vChannel = new SelesImageChannel();
            vChannel.initTexture();
        }

        TuSdkSize currentFBOSize = outputSize;
        // mInputTextureSize is what notifyTargets passes to each target as its input size.
        mInputTextureSize = inputSize;

        // The framebuffer must be bound before clearing and drawing so that both go into it.
        checkOutputFramebuffer(currentFBOSize);

        /** 使用program */
        SelesContext.setActiveShaderProgram(program);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 1f);

        // Position and texture coordinate each take two floats per vertex, matching the 8-value
        // buffers that hold 4 vertices.
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        int indexConversionMatrixUniform = program.uniformIndex("uConversionMatrix");
        //upload the conversion matrix.
        GLES20.glUniformMatrix3fv(indexConversionMatrixUniform, 1, false, conversionMatrixBuffer);
        // With an offset of 16/255 ≈ 0.063, a limited-range black sample Y = 16/255 becomes 0
        // before the matrix, so black maps to RGB 0.
        GLES20.glUniform1f(program.uniformIndex("uLumaOffset"), lumaOffset());

        // The frame is picked by time. The bridge receives the three texture ids and the sampler
        // uniform locations, and the draw below samples whatever it leaves in those textures.
        TuSdkCodecFrame.upLoadToGL(time, yChannel.textureId[0], uChannel.textureId[0], vChannel.textureId[0],
                program.uniformIndex("yPlaneTex"),
                program.uniformIndex("uPlaneTex"),
                program.uniformIndex("vPlaneTex"));

        // Four vertices drawn as a triangle strip fill the quad from vertexBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        // Targets get the current wall-clock time in milliseconds rather than the time argument.
        notifyTargets(System.currentTimeMillis());
    }

    /**
     * Semi-planar counterpart of renderYuv420p: it uses only the Y and chroma textures, and the
     * uVUSort uniform sets the chroma order.
     */
    private void renderYuv420sp(int w, int h, long time)
    {
        TuSdkSize currentFBOSize = outputSize;
        mInputTextureSize = inputSize;

        if (null == yChannel)
        {
            yChannel = new SelesImageChannel();
            yChannel.initTexture();
        }
        if (null == uChannel)
        {
            uChannel = new SelesImageChannel();
            uChannel.initTexture();
        }

        checkOutputFramebuffer(currentFBOSize);
        /** 使用program */
        SelesContext.setActiveShaderProgram(program);


        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0f, 0f, 0f, 1f);

        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        int indexConversionMatrixUniform = program.uniformIndex("uConversionMatrix");
        //upload the conversion matrix.
        GLES20.glUniformMatrix3fv(indexConversionMatrixUniform, 1, false, conversionMatrixBuffer);
        GLES20.glUniform1f(program.uniformIndex("uLumaOffset"), lumaOffset());
        // With uVUSort at 1.0 the shader assigns the chroma texture's r to V and g to U; at 0.0, r
        // is U and g is V.
        GLES20.glUniform1f(program.uniformIndex("uVUSort"),vuSwapped ? 1.0f : 0.0f);

        // Only the Y and interleaved chroma texture ids, with their two sampler locations, are
        // handed to the bridge.
        TuSdkCodecFrame.upLoadYUV420SPToGL(time, yChannel.textureId[0], uChannel.textureId[0],
                program.uniformIndex("yPlaneTex"),
                program.uniformIndex("uPlaneTex"));

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        notifyTargets(System.currentTimeMillis());
    }

    /** Limited range puts black at Y=16; full range at 0. */
    private float lumaOffset()
    {
        // Both full-range constants give 0; the two limited ranges give 16/255 ≈ 0.0627.
        return colorRange == YuvColorRange.YuvColor_601_full || colorRange == YuvColorRange.YuvColor_709_full ? 0.0f : 16.0f / 255.0f;
    }

    /**
     * Works in two passes. Every enabled target except the one from getTargetToIgnoreForUpdates
     * first receives this framebuffer, the orientation and the input size. Only then does any
     * target get newFrameReady.
     */
    private void notifyTargets(long time)
    {
        int targetIndex = 0;
        // Cleared every frame. The LinkedHashMap keeps mTargets order for the second pass, and a
        // target listed twice ends up with a single entry.
        targetTextureIndexMap.clear();
        for (final SelesContext.SelesInput target : mTargets)
        {
            if (!target.isEnabled())
                continue;

            if (target != getTargetToIgnoreForUpdates())
            {
                // indexOf finds the target's first position, which indexes the matching entry in
                // mTargetTextureIndices.
                targetIndex = mTargets.indexOf(target);
                int textureIndex = mTargetTextureIndices.get(targetIndex);

                targetTextureIndexMap.put(target, textureIndex);
                setInputFramebufferForTarget(target, textureIndex);
                target.setInputRotation(orientation, textureIndex);
                target.setInputSize(mInputTextureSize, textureIndex);
            }
        }

        for (Map.Entry<SelesContext.SelesInput, Integer> entry : targetTextureIndexMap.entrySet())
        {
            SelesContext.SelesInput item = entry.getKey();
            Integer inputTextureIndex = entry.getValue();

            item.newFrameReady(time, inputTextureIndex);
        }
    }

    @Keep
    protected void onDestroy()
    {

    }

    /**
     * Makes GL calls, so it needs the GL thread. The framebuffer goes back to SelesContext and
     * each non-null plane texture is deleted.
     */
    public void release()
    {
        if (null != mOutputFramebuffer)
        {
            SelesContext.recycleFramebuffer(mOutputFramebuffer);
            mOutputFramebuffer = null;
        }
        // The plane textures go with the receiver; a later render makes new ones.
        for (SelesImageChannel channel : new SelesImageChannel[]{ yChannel, uChannel, vChannel })
        {
            if (channel != null) GLES20.glDeleteTextures(1, channel.textureId, 0);
        }
        // Clearing the channels lets the lazy null checks in the render methods create new
        // textures.
        yChannel = uChannel = vChannel = null;
    }
}
