/*
 * Runs a background thread that takes rendered frames from a shared queue, redraws each texture
 * with a pass-through shader into its own offscreen framebuffer, and then asks the video encoder
 * to swap with that frame's timestamp. Call setSize first, because it builds the queue and
 * getShareContext sizes its surface from it. Call getShareContext before start. Producers take a
 * free buffer with takeEncodeFrameBuffer, render into it and hand it back with pushEncodeQueue.
 * stopEncode ends the main loop. run then encodes the frames still queued, signals end of input,
 * and frees its GL objects.
 */
package org.lasque.tusdk.receiver;

import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.lasque.tusdk.core.media.codec.encoder.TuSdkMediaFileEncoder;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.egl.SelesEGLCore;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.eva.TuSdkEvaReceiver;
import org.lasque.tusdk.eva.TuSdkEvaSaverImpl;

/**
 * @ClassName TuSdkEvaEncodeVideoThread
 * @Description 视频编码线程
 */
public class TuSdkEvaEncodeVideoThread extends Thread{

    public TuSdkEvaEncodeVideoThread() {
        setName("EncodeVideoThread");
    }

    // 处理编码的队列
    private TuSdkEvaEncodeQueue queue;
    /**
     * Each call replaces the queue, so call it before start and before any producer takes buffers.
     */
    public void setSize(TuSdkSize size) {
        this.size = size;
        this.queue = new TuSdkEvaEncodeQueue(size);
    }
    private TuSdkSize size;
    //接收数据回调的封装对象，由调用端定义 可为空
    private TuSdkEvaSaverImpl.TuSdkEvaSaverSync saverSync;
    public void setSaverSync(TuSdkEvaSaverImpl.TuSdkEvaSaverSync saverSync) {
        this.saverSync = saverSync;
    }
    // 编码器
    private TuSdkMediaFileEncoder mediaEncoder;
    public void setMediaEncoder(TuSdkMediaFileEncoder mediaEncoder) {
        this.mediaEncoder = mediaEncoder;
    }
    // 回调引擎
    private TuSdkEvaReceiver evaReceiver;
    public void setEvaReceiver(TuSdkEvaReceiver evaReceiver) {
        this.evaReceiver = evaReceiver;
    }

    // eglCore
    private SelesEGLCore eglCore;
    // EGL渲染表面
    private EGLSurface eglSurface;
    private EGL10 egl;
    private EGLDisplay eglDisplay;

    /**
     * Needs setSize first, because the offscreen surface uses size. The core is made current and
     * then released on the calling thread, so that run can make it current on the encoder thread,
     * since an EGL context is current on one thread at a time.
     */
    public SelesEGLCore getShareContext() {
        eglCore = new SelesEGLCore(null);
        eglSurface = eglCore.createOffscreenSurface(size.width, size.height);
        eglCore.makeCurrent(eglSurface);

        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        return eglCore;
    }

    public TuSdkEvaFrameBuffer takeEncodeFrameBuffer(){
        return queue.takeOneAvailableFBO();
    }

    public void pushEncodeQueue(TuSdkEvaFrameBuffer frameBuffer){
        queue.pushEncodeQueue(frameBuffer);
    }

    /**
     * Set from another thread by stopEncode and read once per loop pass in run.
     */
    private boolean stopRequested = false;


    public void stopEncode() {
        stopRequested = true;
        // Ends the queue's wait for a rendered frame, so the loop sees the stop.
        queue.stop();
    }

    @Override
    public void run() {
        super.run();

        // All later GL calls need the context current on this thread. If that fails, nothing is
        // encoded, and end of input is never signalled.
        if(!eglCore.makeCurrent(eglSurface)) {
            TLog.e("[error] makeCurrentContext is error !");
            return;
        }

        // build glprogram
        if(setupProgram()) return;


        // Nearest filtering copies texels one to one, because source and output have the same
        // size.
        SelesFramebuffer.SelesTextureOptions option = new SelesFramebuffer.SelesTextureOptions();
        option.minFilter = GLES20.GL_NEAREST;
        option.magFilter = GLES20.GL_NEAREST;
        outputFramebuffer = new SelesFramebuffer(
                SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE_AND_RENDER,
                size,
                0,
                option
        );
        // The buffer is destroyed explicitly at the end of run, not through reference counting.
        outputFramebuffer.disableReferenceCounting();

        GLES20.glViewport(0, 0, size.width, size.height);

        textureCoordBuffer.clear();
        // Replaces the no-rotation coordinates that setupProgram loaded with the Down orientation
        // set. position(0) rewinds the buffer so glVertexAttribPointer reads from the first
        // coordinate.
        textureCoordBuffer.put(SelesFilter.textureCoordinates(ImageOrientation.Down)).position(0);

        while(!stopRequested) {
            encodeOneFrame();
        }

        // The count is read once, so frames pushed during the drain are not waited for. For
        // example, three queued frames give three calls, each taking at most one frame.
        for(int i=0, count=queue.getQueueSize();i<count;i++){
            encodeOneFrame();
        }

        // Sent only after the loop and the drain, so no frame follows the end-of-stream signal.
        mediaEncoder.signalVideoEndOfInputStream();

        outputFramebuffer.destroy();
        eglCore.destroy();
    }

    private SelesFramebuffer outputFramebuffer;
    private FloatBuffer imageVertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private SelesGLProgram program;
    private int positionAttribute;
    private int textureCoordAttribute;
    private int inputTextureUniform;

    /**
     * Clears the current target, then takes one prepared frame. A null frame returns at once, so
     * the loop keeps spinning until a frame or the stop arrives.
     */
    private void encodeOneFrame(){
        GLES20.glClearColor(1, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        TuSdkEvaFrameBuffer fbo = queue.takeOnePrepareEncodeFBO();

        if(fbo == null) return;


        // The frame's texture is sampled on unit 2, and the sampler uniform is set to the same
        // index. The four-vertex triangle strip covers the full viewport.
        outputFramebuffer.activateFramebuffer();
        program.use();
        GLES20.glClearColor(1, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // 上屏
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fbo.getTexture());
        GLES20.glUniform1i(inputTextureUniform, 2);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordAttribute);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, imageVertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Waits until the GPU finishes drawing before the encoder swaps with the frame's
        // timestamp.
        GLES20.glFinish();
        // A swap happens only when the saver sync, the receiver and the encoder are all set.
        // Otherwise the frame is drawn and recycled without being encoded.
        if(saverSync != null && evaReceiver != null && mediaEncoder != null) {
            boolean sw = mediaEncoder.getVideoEncoder().swapBuffers(fbo.getEncodeTimeNS());
            TLog.e("[debug] sw : %s", sw);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Gives the buffer back to the pool that takeEncodeFrameBuffer draws from.
        queue.recycleFBO(fbo);
    }

    /**
     * Returns true on failure, which is why run returns when it is true. SelesContext.program may
     * return a program that is already initialized, and then linking is skipped. On a failed link
     * the logs are written and program is set to null.
     */
    private boolean setupProgram(){
        imageVertexBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
        textureCoordBuffer = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);

        String vertext = "attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}";
        String fragment = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}";

        program = SelesContext.program(vertext, fragment);
        if (!program.isInitialized())
        {
            // Attribute names must be registered before linking so that attributeIndex can resolve
            // them afterwards.
            addShaderAttributes();
            if(!program.link()){
                TLog.i("Program link log: %s", program.getProgramLog());
                TLog.i("Fragment shader compile log: %s", program.getFragmentShaderLog());
                TLog.i("Vertex link log: %s", program.getVertexShaderLog());

                program = null;
                TLog.e("Filter shader link failed: %s", this.getClass());
                return true;
            }
        }

        positionAttribute = program.attributeIndex("position");
        textureCoordAttribute = program.attributeIndex("inputTextureCoordinate");
        inputTextureUniform = program.uniformIndex("inputImageTexture");
        SelesContext.setActiveShaderProgram(program);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordAttribute);

        return false;
    }

    /**
     * Subclasses can override this to register more attributes before the link.
     */
    protected void addShaderAttributes(){
        program.addAttribute("position");
        program.addAttribute("inputTextureCoordinate");
    }
}
