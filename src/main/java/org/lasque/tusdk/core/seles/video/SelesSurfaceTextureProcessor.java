/*
 * Takes an external OES texture each frame, copies it into an owned framebuffer with a passthrough
 * shader, and pushes that framebuffer into a filter chain whose result texture drawFrame returns.
 * Shader compilation and filter swaps are queued as runnables and run at the start of the next
 * drawFrame on the GL thread. The expected call order is therefore onSurfaceCreated, then
 * onSurfaceChanged, then drawFrame once per frame. The current FilterWrap's filter is added as a
 * target and feeds a SelesSurfaceTextureOutput. With hardware acceleration off it also feeds a
 * SelesOffscreen, whose read-back RGBA buffer convertFrameData turns into YUV.
 */
package org.lasque.tusdk.core.seles.video;

import android.annotation.TargetApi;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.secret.TuSdkNativeLibrary;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.output.SelesOffscreen;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

public class SelesSurfaceTextureProcessor extends SelesOutput {

    private VideoFilterDelegate delegate;

    /**
     * Full clip-space quad in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right. With four vertices, glDrawArrays draws two triangles that cover the whole
     * viewport.
     */
    private static final float[] vertexCoords = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates paired index by index with vertexCoords, so the whole input texture maps
     * onto the quad with no flip or rotation.
     */
    private static final float[] textureCoords = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    SelesGLProgram program;
    int positionAttribute, textureCoordAttribute;
    int textureUniform;
    private int inputTexture; // android.graphics.SurfaceTexture's Id
    protected ImageOrientation mOutputRotation = ImageOrientation.Up;

    /**
     * Filled from any thread through runOnDraw and drained by drawFrame before it draws. Access is
     * synchronized on the queue itself.
     */
    private final Queue<Runnable> onDrawTasks = new LinkedList<Runnable>();
    private final Queue<Runnable> onDrawEndTasks = new LinkedList<Runnable>();
    /**
     * Set by init and onSurfaceChanged so the next draw recreates mOutputFramebuffer at the
     * current input size.
     */
    private boolean framebufferPending;

    /**
     * Latest RGBA readback from the offscreen delegate. It stays null while hardware acceleration
     * is on, and convertFrameData does nothing until it is set.
     */
    private IntBuffer renderedBuffer;

    private int viewWidth;
    private int viewHeight;

    private FilterWrap filterWrap;
    private SelesSurfaceTextureOutput surfaceOutput;
    private SelesOffscreen offscreen;
    /**
     * Guards against overlapping switches. It is set before the swap is queued and cleared only
     * after the swap has run and posted back through ThreadHelper; release also clears it.
     */
    private boolean switchingFilter = false;
    private Boolean hardwareAccelerated = true;

    /**
     * @param hardwareAccelerated if false, the filter output is also rendered offscreen
     *                            so that frame data can be read back
     */
    public SelesSurfaceTextureProcessor(boolean hardwareAccelerated){
        this.hardwareAccelerated = hardwareAccelerated;
    }

    public VideoFilterDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(VideoFilterDelegate delegate) {
        this.delegate = delegate;
    }

    public Boolean isHardwareAccelerationSupported(){
        return this.hardwareAccelerated;
    }

    /**
     * Initializes the program, the surface output and the filter chain.
     */
    public void init() {
        // Re-initializing first tears down the program, offscreen, surface output and targets. The
        // filter wrap is kept so its code can be reapplied below.
        if (this.program != null)
            release();

        if (program == null) {
            vertexBuffer = SelesFilter.buildBuffer(vertexCoords);
            textureBuffer = SelesFilter.buildBuffer(textureCoords);
            final SelesSurfaceTextureProcessor __self = this;
            // Compilation is deferred to the first drawFrame so it runs on the GL thread with a
            // current context. The program is null until then.
            this.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    __self.program = SelesContext.program(
                            "attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
                            "#extension GL_OES_EGL_image_external : require\nvarying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}");
                    // A program that SelesContext hands back already linked skips attribute
                    // binding and linking. On a link failure the program stays null and the logs
                    // are printed.
                    if (!__self.program.isInitialized()) {
                        __self.program.addAttribute("position");
                        __self.program.addAttribute("inputTextureCoordinate");
                        if (!__self.program.link()) {
                            TLog.i("Program link log: %s", __self.program.getProgramLog());
                            TLog.i("Fragment shader compile log: %s", __self.program.getFragmentShaderLog());
                            TLog.i("Vertex link log: %s", __self.program.getVertexShaderLog());
                            __self.program = null;
                            TLog.e("Filter shader link failed: %s", this.getClass());
                            return;
                        }
                    }
                    __self.positionAttribute = __self.program.attributeIndex("position");
                    __self.textureCoordAttribute = __self.program.attributeIndex("inputTextureCoordinate");
                    __self.textureUniform = __self.program.uniformIndex("inputImageTexture");
                    SelesContext.setActiveShaderProgram(__self.program);
                    GLES20.glEnableVertexAttribArray(__self.positionAttribute);
                    GLES20.glEnableVertexAttribArray(__self.textureCoordAttribute);
                }
            });
        }

        this.framebufferPending = true;
        this.surfaceOutput = new SelesSurfaceTextureOutput();
        // On re-init the old wrap is destroyed and its code is reapplied through switchFilter. The
        // new wrap is built asynchronously, so filterWrap stays null until the queued swap runs.
        if (this.filterWrap != null) {
            String code = filterWrap.getCode();
            this.filterWrap.destroy();
            this.filterWrap = null;
            switchFilter(code);
        }else {
            // On a first init, passing a null code to getFilterWrap selects the default wrap. It
            // is wired straight to this source and to the surface output.
            this.filterWrap = FilterLocalPackage.shared().getFilterWrap(null);
            this.addTarget(this.filterWrap.getFilter(), 0);
            this.filterWrap.bindWithCameraView(surfaceOutput);
        }

        // The offscreen is created before any queued switchFilter task runs, so that task can
        // attach it to the new filter.
        if (!hardwareAccelerated) {
            this.offscreen = new SelesOffscreen();
            this.offscreen.setDelegate(offscreenDelegate);
            if (this.filterWrap != null)
                this.filterWrap.getFilter().addTarget(this.offscreen);
        }
    }

    /**
     * Destroy Gles
     */
    protected void release() {
        if (program != null) {
            program.destory();
            program = null;
        }
        if (renderedBuffer != null) {
            renderedBuffer = null;
        }
        if (this.offscreen != null) {
            this.offscreen.setDelegate(null);
            this.offscreen.destroy();
            this.offscreen = null;
        }

        if (this.surfaceOutput != null) {
            this.surfaceOutput.destroy();
            this.surfaceOutput = null;
        }
        this.removeAllTargets();
        switchingFilter = false;
    }

    protected void onDestroy() {
        this.release();
        // release keeps the filter wrap for a re-init, so it and the output framebuffer go here.
        if (this.filterWrap != null) {
            this.filterWrap.destroy();
            this.filterWrap = null;
        }
        if (this.mOutputFramebuffer != null) {
            this.mOutputFramebuffer.destroy();
            this.mOutputFramebuffer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected void processVideoSampleBufferOES() {
        SelesContext.setActiveShaderProgram(program);

        // The framebuffer is rebuilt at the current input size after init or a surface size
        // change, and the previous one destroyed. Reference counting is off so it survives
        // across frames.
        if (this.framebufferPending) {
            if (this.mOutputFramebuffer != null) this.mOutputFramebuffer.destroy();
            this.mOutputFramebuffer = new SelesFramebuffer(mInputTextureSize);
            this.mOutputFramebuffer.disableReferenceCounting();
            this.framebufferPending = false;
        }
        this.mOutputFramebuffer.activateFramebuffer();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Texture unit 2 is used, and the sampler uniform is pointed at that same unit index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture);
        GLES20.glUniform1i(textureUniform, 2);

        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordAttribute);

        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void addTarget(SelesContext.SelesInput newTarget, int textureLocation) {
        super.addTarget(newTarget, textureLocation);
        // A newly attached target immediately receives the current output rotation, so it is
        // correct before its first frame.
        if (newTarget != null)
            newTarget.setInputRotation(mOutputRotation, textureLocation);
    }

    public void switchFilter(final String code) {
        // A switch requested while another is in flight is dropped, not queued. So is a request
        // for the code already active.
        if (code == null || switchingFilter) return;
        if (filterWrap != null && filterWrap.equalsCode(code)) return;
        // Filters other than normal ones need SdkValid to report video streaming enabled, and must
        // belong to the live group type checked below.
        if (!FilterManager.shared().isNormalFilter(code)) {
            Boolean videoStreamValid = SdkValid.shared.videoStreamEnabled();
            if (!videoStreamValid) TLog.e("The video streaming feature has been expired, please contact us via http://vendor.example");
            if (!videoStreamValid) return;
        }
        int groupType = FilterManager.shared().getGroupTypeByCode(code);
        // only filters of group type 1 (live) are allowed besides normal filters
        if (!FilterManager.shared().isNormalFilter(code) && groupType != 1){
            TLog.d("Only live video filter [%s] could be used here, please visit http://vendor.example.", code);
            return;
        }

        switchingFilter = true;
        this.runOnDraw(new Runnable() {
            public void run() {
                // The new wrap is fully wired to the offscreen and surface output before it
                // becomes this source's target. Its processImage runs before the old wrap is
                // destroyed, so the chain is never left without a filter.
                FilterWrap newFilterWrap = FilterLocalPackage.shared().getFilterWrap(code);
                if (filterWrap != null)
                    removeTarget(filterWrap.getFilter());

                // if not supports hardware acceleration, add offscreen
                if (!isHardwareAccelerationSupported() )
                    newFilterWrap.getFilter().addTarget(offscreen, 0);
                // route the filter output to the surface output
                newFilterWrap.getFilter().addTarget(surfaceOutput, 0);
                // deliver data to new filter wrap like a source(output)
                addTarget(newFilterWrap.getFilter(), 0);

                newFilterWrap.processImage();

                if (filterWrap != null)
                    filterWrap.destroy();

                filterWrap = newFilterWrap;

                // The flag reset and the delegate callback go through ThreadHelper after the
                // GL-thread work. The delegate sees whichever wrap is current when the posted
                // runnable runs.
                ThreadHelper.post(new Runnable() {
                    public void run() {
                        switchingFilter = false;
                        if (getDelegate() != null && filterWrap != null)
                            getDelegate().onFilterChanged(filterWrap.getFilter());
                    }
                });
            }
        });
    }

    public void onSurfaceCreated() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        init();
    }

    public void onSurfaceChanged(int width, int height) {
        // The view size is kept so drawFrame can restore the viewport after filters have changed
        // it for their own framebuffers.
        this.viewWidth = width;
        this.viewHeight = height;
        this.framebufferPending = true;
        GLES20.glViewport(0, 0, width, height);
    }

    public int drawFrame(int textureId, int width, int height) {
        // When video streaming is not enabled, the input texture is returned unchanged and no task
        // or filter runs.
        Boolean videoStreamValid = SdkValid.shared.videoStreamEnabled();
        if (!videoStreamValid) return textureId;

        mInputTextureSize = new TuSdkSize(width, height);
        this.inputTexture = textureId;
        // The offscreen exists only when hardware acceleration is off; the short-circuit keeps
        // this line from touching it otherwise.
        if (!isHardwareAccelerationSupported() && !offscreen.isWorking())
            offscreen.startWork();

        // Queued tasks run first so a pending program build or filter swap takes effect in this
        // same frame.
        runPendingOnDrawTasks();
        processVideoSampleBufferOES();
        updateTargets();
        // result frame
        int resultTextureId = this.surfaceOutput.framebufferForOutput().getTexture();


        runPendingOnDrawEndTasks();
        // GL state is reset to the default framebuffer, no program and the saved view viewport, so
        // the caller's own drawing is unaffected.
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        return resultTextureId;
    }

    /**
     * Convert frame to YUV
     *
     * @param yuvFrameData destination buffer of width * height * 3 / 2 bytes
     */
    public void convertFrameData(byte[] yuvFrameData) {
        if (renderedBuffer != null && yuvFrameData != null) {
            // The destination must be exactly the size of a 4:2:0 frame. For example, 640x480
            // gives 640*480*3/2 = 460800 bytes; any other length is silently ignored.
            int yuvSize = mInputTextureSize.width * mInputTextureSize.height * 3 / 2;
            if (yuvSize != yuvFrameData.length) return;
            TuSdkNativeLibrary.RGBAtoYUV(yuvFrameData, mInputTextureSize.width, mInputTextureSize.height, renderedBuffer.array());
        }
    }

    private void updateTargets() {
        // The update runs in two passes. Every enabled target first gets rotation, size and the
        // shared framebuffer, and only then is newFrameReady called. So no target starts
        // processing before all of them are configured.
        int countAllTargets = mTargets.size();
        for (int a = 0; a < countAllTargets; a++) {
            SelesContext.SelesInput currentTarget = mTargets.get(a);
            if (currentTarget.isEnabled()) {
                int textureLocation = mTargetTextureIndices.get(a);
                currentTarget.setInputRotation(mOutputRotation, textureLocation);

                // The ignored target still gets the framebuffer, but its size and monochrome flag
                // are left alone and it is not told a new frame is ready.
                if (currentTarget != getTargetToIgnoreForUpdates()) {
                    currentTarget.setInputSize(mInputTextureSize, textureLocation);
                    currentTarget.setCurrentlyReceivingMonochromeInput(currentTarget.wantsMonochromeInput());
                }
                currentTarget.setInputFramebuffer(mOutputFramebuffer, textureLocation);
            }
        }

        int targetCount = mTargets.size();
        for (int a = 0; a < targetCount; a++) {
            SelesContext.SelesInput currentTarget = mTargets.get(a);
            if (currentTarget.isEnabled()) {
                if (currentTarget != getTargetToIgnoreForUpdates()) {
                    int textureIndexOfTarget = mTargetTextureIndices.get(a);
                    currentTarget.newFrameReady(textureIndexOfTarget);
                }
            }
        }
    }

    protected void runPendingOnDrawTasks() {
        runTasks(onDrawTasks);
    }

    protected void runPendingOnDrawEndTasks() {
        runTasks(onDrawEndTasks);
    }

    protected boolean isOnDrawTasksEmpty() {
        synchronized (onDrawTasks) {
            return onDrawTasks.isEmpty();
        }
    }

    /**
     * The lock is held while tasks run. Other threads queuing work block until the drain ends,
     * while a task that queues more on the same thread has it run in this same pass.
     */
    private static void runTasks(final Queue<Runnable> tasks) {
        synchronized (tasks) {
            while (!tasks.isEmpty()) {
                tasks.poll().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (onDrawTasks) {
            onDrawTasks.add(runnable);
        }
    }

    protected void runOnDrawEnd(final Runnable runnable) {
        synchronized (onDrawEndTasks) {
            onDrawEndTasks.add(runnable);
        }
    }

    /**
     * Stores each non-null readback so convertFrameData can use the most recent frame. A null
     * buffer leaves the previous one in place.
     */
    private SelesOffscreen.SelesOffscreenDelegate offscreenDelegate = new SelesOffscreen.SelesOffscreenDelegate() {
        @Override
        public boolean onFrameRendered(SelesOffscreen offscreen) {
            IntBuffer renderedBuffer = offscreen.renderedBuffer();
            if (renderedBuffer == null) return false;
            SelesSurfaceTextureProcessor.this.renderedBuffer = renderedBuffer;
            return false;
        }
    };
}
