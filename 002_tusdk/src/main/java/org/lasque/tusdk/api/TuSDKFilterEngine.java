/*
 * Runs an off-screen OpenGL filter pipeline for camera frames, with optional face-tracked live
 * stickers. The caller forwards the surface lifecycle (onSurfaceCreated, onSurfaceChanged,
 * onSurfaceDestroy) and passes each input texture to processFrame on the GL thread, which returns
 * the texture id of the filtered result. The input is either drawn from an external OES texture
 * through a small pass-through shader into a cached framebuffer, or wrapped directly as the output
 * framebuffer. It is then pushed to the targets: the current filter wrap, which feeds a
 * SelesSurfaceTextureOutput, and optionally a face detection processor whose results come back
 * through a delegate into the filter. Filter switches and shader setup are queued as runnables and
 * run at the start of the next processFrame, so callers on other threads never touch GL state
 * directly.
 */
package org.lasque.tusdk.api;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.detector.FrameDetectProcessor;
import org.lasque.tusdk.core.face.FaceAligment;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.output.SelesSurfaceTextureOutput;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.sticker.LiveStickerLoader;
import org.lasque.tusdk.core.sticker.LiveStickerManager;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkGPU;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * TuSDKFilterEngine
 * <p>
 * 离屏渲染滤镜引擎接口,可以包括贴纸功能
 */

public final class TuSDKFilterEngine extends SelesOutput {

    /**
     * Full-screen quad in clip space, ordered bottom-left, bottom-right, top-left, top-right, so a
     * four-vertex GL_TRIANGLE_STRIP covers the whole viewport.
     */
    private static final float[] VERTEX_COORDS = {-1.0F, -1F, 1.0F, -1F, -1F, 1.0F, 1.0F, 1.0F};
    /**
     * One texture coordinate per vertex, mapping the whole texture without a flip; orientation is
     * applied later by the targets through setInputRotation.
     */
    private static final float[] TEXTURE_COORDS = {0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};

    /**
     * EGL context that was current when the output framebuffer was set up; releaseFramebuffer
     * returns the framebuffer to the cache under this context.
     */
    private EGLContext eglContext;
    private LiveStickerManager liveStickerManager;
    /**
     * Changed only through setEnableLiveSticker, which refuses true on unsupported devices; gates
     * detection forwarding and showGroupSticker.
     */
    private boolean enableLiveSticker;
    /**
     * Time in milliseconds of the last result that carried face landmarks; 0 means no face has
     * been seen yet, so empty results are not pushed to the filter before a first face.
     */
    private long lastFaceUpdateTime = 0;
    /**
     * Updated by the detection processor's orientation callback and applied to the filter wrap by
     * updateFilterRotation.
     */
    private InterfaceOrientation deviceOrientation = InterfaceOrientation.Portrait;
    private FrameDetectProcessor frameDetectProcessor;
    /**
     * Receives results from frameDetectProcessor and forwards them only while live stickers are on
     * and the current filter accepts face positions.
     */
    private FrameDetectProcessor.FrameDetectProcessorDelegate frameDetectDelegate = new FrameDetectProcessor.FrameDetectProcessorDelegate() {
        @Override
        public void onFrameDetectedResult(FaceAligment[] aligments, TuSdkSize imageSize, float diffScaleLevel, boolean isVideoMirrored) {
            // 开启AR引擎后需要将人脸数据传给需要做贴纸的渲染链最后一个filter中
            if (isEnableLiveStickr() && mFilterWrap != null && mFilterWrap.getFilter() instanceof SelesParameters.FilterFacePositionInterface) {
                // Only the first alignment's marks decide whether a face is present, but the whole
                // array is passed on.
                PointF[] marks = null;
                if (aligments != null && aligments.length > 0) {
                    marks = aligments[0].marks;
                }
                if (marks != null) {
                    lastFaceUpdateTime = Calendar.getInstance().getTimeInMillis();
                    updateFaceFeatures(aligments, diffScaleLevel);
                } else {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Brief gaps without landmarks keep the previous face data. Example: face last
                    // seen at 1000 ms; an empty result at 1150 is ignored, while one at 1250 (250
                    // > 200) is forwarded and clears the face. The timestamp is not reset, so each
                    // later empty result is forwarded too.
                    if (lastFaceUpdateTime > 0 && currentTime - lastFaceUpdateTime > 200) {
                        updateFaceFeatures(aligments, diffScaleLevel);
                    }
                }
            }
        }

        @Override
        public void onOrientationChanged(InterfaceOrientation deviceOrientation) {
            // The new orientation is stored first, because updateFilterRotation reads the field.
            TuSDKFilterEngine.this.deviceOrientation = deviceOrientation;
            updateFilterRotation();
        }
    };


    /**
     * 当前的滤镜Wrap
     */
    protected FilterWrap mFilterWrap;

    /**
     * 水平镜像前置摄像头 (默认 是)
     */
    private boolean horizontallyMirrorFrontFacingCamera;
    /**
     * 水平镜像后置摄像头 (默认 否)
     */
    private boolean horizontallyMirrorRearFacingCamera;
    /**
     * 摄像头位置 (默认 前置摄像头 )
     */
    private CameraConfigs.CameraFacing cameraFacing = CameraConfigs.CameraFacing.Front;

    /**
     * 当前纹理所处的方向
     */
    private ImageOrientation inputImageOrientation;
    /**
     * 摄像头镜像前纹理方向(默认竖屏)
     */
    private InterfaceOrientation interfaceOrientation = InterfaceOrientation.Portrait;
    /**
     * Result of updateImageOrientation; addTarget and notifyTargets give it to each target as the
     * input rotation, and getRotatedInputSize uses it to swap width and height.
     */
    private ImageOrientation outputImageOrientation = ImageOrientation.Up;

    private boolean useOriginalOrientation = false;
    /**
     * When true, onSurfaceCreated sets the surface texture output to DownMirrored for the
     * orientations Right, LeftMirrored and DownMirrored.
     */
    private boolean outputOriginalImageOrientation = true;

    /**
     * 纹理输出
     */
    private SelesSurfaceTextureOutput surfaceTextureOutput;

    /**
     * True from switchFilter until the posted runnable clears it; further switchFilter calls are
     * ignored meanwhile.
     */
    boolean filterChanging;
    /**
     * Pass-through shader for OES input, built on the GL thread by a task queued in
     * onSurfaceCreated; it stays null until then, or if linking fails.
     */
    SelesGLProgram program;
    int positionAttribute, textureCoordAttribute;
    int inputTextureUniform;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Texture id of the current frame, replaced at each processFrame before drawing.
     */
    private int inputTexture;
    /**
     * Filled from any thread by runOnDraw and drained on the GL thread at the start of each
     * processFrame; all access is synchronized on the queue itself.
     */
    private final Queue<Runnable> onDrawTasks = new LinkedList<Runnable>();
    /**
     * Filled by runOnDrawEnd and drained only when runPendingOnDrawEndTasks is called.
     */
    private final Queue<Runnable> onDrawEndTasks = new LinkedList<Runnable>();
    /**
     * Set by onSurfaceCreated so that the first prepareOutputFramebuffer after a new surface sets
     * up a fresh output framebuffer.
     */
    private boolean needsFramebufferSetup;
    /**
     * Chooses between drawing the OES texture through program and wrapping the input texture
     * directly.
     */
    private boolean externalOesInput;
    private TuSDKFilterEngineDelegate delegate;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * 视频图像渲染接口实现 回调接口
     */
    public interface TuSDKFilterEngineDelegate extends VideoFilterDelegate {

    }

    /**
     * @param enableExternalOES 是否使用TEXTURE_EXTERNAL_OES作为输入纹理
     */
    public TuSDKFilterEngine(boolean enableExternalOES) {
        // Keeps the source image orientation by default.
        this(enableExternalOES, true);
    }

    /**
     * @param enableExternalOES 是否使用TEXTURE_EXTERNAL_OES作为输入纹理
     * @param outputOriginalImageOrientation 是否使用源图片的输出方向
     */
    public TuSDKFilterEngine(boolean enableExternalOES, boolean outputOriginalImageOrientation) {
        this.outputOriginalImageOrientation = outputOriginalImageOrientation;
        // Camera defaults are portrait, front mirrored and rear not mirrored;
        // updateImageOrientation runs last so that it sees these values.
        interfaceOrientation = InterfaceOrientation.Portrait;
        horizontallyMirrorFrontFacingCamera = true;
        horizontallyMirrorRearFacingCamera = false;
        externalOesInput = enableExternalOES;
        updateImageOrientation();
    }

    /**
     * 设置委托
     */
    public final void setDelegate(TuSDKFilterEngineDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 获取委托
     */
    public final TuSDKFilterEngineDelegate getDelegate() {
        return delegate;
    }

    /**
     * 更新纹理方向
     */
    private void updateImageOrientation() {
        ImageOrientation imageOrientation;

        // May be null; getImageOrientation then treats the camera as back-facing with a 0 degree
        // sensor.
        Camera.CameraInfo cameraInfo = CameraHelper.firstCameraInfo(cameraFacing);

        // An orientation set through setInputImageOrientation overrides everything derived from
        // the camera and the screen.
        if (inputImageOrientation != null) {
            imageOrientation = inputImageOrientation;
        } else {
            // The current screen rotation is combined with the stored view orientation, which is
            // held in the field of the same name.
            InterfaceOrientation interfaceOrientation = ContextUtils.getInterfaceRotation(TuSdkContext.context());
            imageOrientation = getImageOrientation(cameraInfo, interfaceOrientation, this.interfaceOrientation,
                    horizontallyMirrorFrontFacingCamera, horizontallyMirrorRearFacingCamera);
        }

        outputImageOrientation = imageOrientation;
    }

    /**
     * 获取纹理对应的方向
     *
     * @param interfaceOrientation 目标界面在屏幕上的方向
     * @param frontMirrored        前置摄像头是否镜像
     * @param rearMirrored         后置摄像头是否镜像
     * @return ImageOrientation
     */
    private ImageOrientation getImageOrientation(Camera.CameraInfo cameraInfo, InterfaceOrientation interfaceOrientation, InterfaceOrientation viewOrientation, boolean frontMirrored, boolean rearMirrored) {
        ImageOrientation imageOrientation;

        // Defaults used when no camera info is available.
        int degree = 0;
        boolean backfacing = true;

        if (cameraInfo != null) {
            degree = cameraInfo.orientation;
            backfacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        if (interfaceOrientation == null) interfaceOrientation = InterfaceOrientation.Portrait;
        if (viewOrientation == null) viewOrientation = InterfaceOrientation.Portrait;

        // The target angle is the screen rotation plus the view orientation, both in degrees.
        int targetDegree = interfaceOrientation.getDegree();

        if (viewOrientation != null) {
            targetDegree += viewOrientation.getDegree();
        }

        if (backfacing) {
            // Back camera: the relative orientation comes from the sensor angle minus the target
            // angle; with a sensor at 90 and a screen at 90, getWithDegrees receives 0.
            InterfaceOrientation relativeOrientation = InterfaceOrientation.getWithDegrees(degree - targetDegree);

            if (rearMirrored) {
                switch (relativeOrientation) {
                    case LandscapeRight:
                        imageOrientation = ImageOrientation.RightMirrored;
                        break;
                    case PortraitUpsideDown:
                        imageOrientation = ImageOrientation.DownMirrored;
                        break;
                    case LandscapeLeft:
                        imageOrientation = ImageOrientation.LeftMirrored;
                        break;
                    case Portrait:
                    default:
                        imageOrientation = ImageOrientation.UpMirrored;
                        break;
                }
            } else {
                // Unmirrored back camera: relative Portrait gives Down and PortraitUpsideDown
                // gives Up, the reverse of the unmirrored front table below.
                switch (relativeOrientation) {
                    case LandscapeRight:
                        imageOrientation = ImageOrientation.Right;
                        break;
                    case PortraitUpsideDown:
                        imageOrientation = ImageOrientation.Up;
                        break;
                    case LandscapeLeft:
                        imageOrientation = ImageOrientation.Left;
                        break;
                    case Portrait:
                    default:
                        imageOrientation = ImageOrientation.Down;
                        break;
                }
            }
        } else {
            // Front camera: the target angle is added to the sensor angle instead of subtracted.
            InterfaceOrientation relativeOrientation = InterfaceOrientation.getWithDegrees(degree + targetDegree);

            if (frontMirrored) {
                switch (relativeOrientation) {
                    case LandscapeRight:
                        imageOrientation = ImageOrientation.RightMirrored;
                        break;
                    case PortraitUpsideDown:
                        imageOrientation = ImageOrientation.UpMirrored;
                        break;
                    case LandscapeLeft:
                        imageOrientation = ImageOrientation.LeftMirrored;
                        break;
                    case Portrait:
                    default:
                        imageOrientation = ImageOrientation.DownMirrored;
                        break;
                }
            } else {
                switch (relativeOrientation) {
                    case LandscapeRight:
                        imageOrientation = ImageOrientation.Right;
                        break;
                    case PortraitUpsideDown:
                        imageOrientation = ImageOrientation.Down;
                        break;
                    case LandscapeLeft:
                        imageOrientation = ImageOrientation.Left;
                        break;
                    case Portrait:
                    default:
                        imageOrientation = ImageOrientation.Up;
                        break;
                }
            }
        }


        return imageOrientation;
    }

    /**
     * 水平镜像前置摄像头 (默认 是)
     */
    public final void setHorizontallyMirrorFrontFacingCamera(boolean mirrored) {
        horizontallyMirrorFrontFacingCamera = mirrored;
        // Recomputed at once; attached targets receive the new value at the next notifyTargets,
        // which reapplies the rotation every frame.
        updateImageOrientation();
    }

    /**
     * 水平镜像后置摄像头 (默认 否)
     */
    public final void setHorizontallyMirrorRearFacingCamera(boolean mirrored) {
        horizontallyMirrorRearFacingCamera = mirrored;
        updateImageOrientation();
    }

    /**
     * 纹理方向是否与摄像头初始方向一致(默认 是)
     */
    public final void setOutputOriginalImageOrientation(boolean originalOutput) {
        // Read only in onSurfaceCreated, so a change takes effect at the next surface creation.
        this.outputOriginalImageOrientation = originalOutput;
    }

    /**
     * 当前纹理的方向
     *
     * @param orientation 纹理方向
     */
    public final void setInputImageOrientation(ImageOrientation orientation) {
        inputImageOrientation = orientation;
        // A non-null value bypasses the camera-based calculation; passing null returns to it.
        updateImageOrientation();
    }

    /**
     * 摄像头位置
     *
     * @param facing 前置or后置
     */
    public final void setCameraFacing(CameraConfigs.CameraFacing facing) {
        cameraFacing = facing;
        // The facing selects which camera info and which mirror flag getImageOrientation uses.
        updateImageOrientation();
    }

    /**
     * 销毁资源
     */
    private void destroyResources() {
        // Works on the EGL context current on the calling thread, so it has to run on the GL
        // thread while that context is current.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        SelesContext.destroyContext(eglContext);

        if (liveStickerManager != null) {
            liveStickerManager.removeAllStickers();
        }
        // The shared sticker loader is torn down here and initialized again in onSurfaceCreated.
        LiveStickerLoader.shared().destroy();

        removeAllTargets();

        // The destroyed wrap is replaced by its clone, so onSurfaceCreated finds a non-null wrap
        // and calls processImage on it instead of loading the default filter.
        if (mFilterWrap != null) {
            mFilterWrap.destroy();
            mFilterWrap = mFilterWrap.clone();
        }

        if (surfaceTextureOutput != null) {
            surfaceTextureOutput.destroy();
            surfaceTextureOutput = null;
        }

        if (program != null) {
            program.destory();
            program = null;
        }
        if (frameDetectProcessor != null) {
            // The processor itself is kept; only its output is destroyed, and onSurfaceCreated
            // attaches it again.
            frameDetectProcessor.destroyOutput();
        }
        releaseFramebuffer();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected final void processVideoSampleBufferOES() {
        // Per-frame OES draw: bind the shader, activate the output framebuffer, clear it to opaque
        // black, sample the external texture on unit 2 and draw the quad.
        SelesContext.setActiveShaderProgram(program);
        prepareOutputFramebuffer();

        GLES20.glClearColor(0.0f, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture);

        // The sampler uniform is set to 2 to match GL_TEXTURE2 activated above.
        GLES20.glUniform1i(inputTextureUniform, 2);

        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordAttribute);

        // Two floats per vertex, tightly packed (stride 0), matching VERTEX_COORDS and
        // TEXTURE_COORDS.
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinding leaves unit 2 free of the external texture after the draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private void prepareOutputFramebuffer() {
        // Setup happens once per surface; later calls only activate the existing framebuffer.
        if (needsFramebufferSetup) {
            if (mOutputFramebuffer != null) {
                releaseFramebuffer();
            }

            // Recorded so that releaseFramebuffer can hand the framebuffer back under the same
            // context.
            eglContext = SelesContext.shared().getCurrentEGLContext();

            if (externalOesInput) {
                // OES input is copied into a cached framebuffer sized to the recorded input size.
                mOutputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(mInputTextureSize, false);
            } else {
                // Otherwise the caller's texture itself is wrapped as the output framebuffer and
                // no copy is drawn.
                mOutputFramebuffer = new SelesFramebuffer(TuSdkSize.create(1), inputTexture);
            }
            // With reference counting off, unlocks by targets do not return the framebuffer to the
            // cache; only releaseFramebuffer does, after clearAllLocks.
            mOutputFramebuffer.disableReferenceCounting();

            needsFramebufferSetup = false;
        }
        mOutputFramebuffer.activateFramebuffer();
    }

    @Override
    public final void addTarget(SelesContext.SelesInput newTarget, int textureLocation) {
        super.addTarget(newTarget, textureLocation);

        // A target added while frames are running gets the current orientation at once instead of
        // waiting for the next notifyTargets.
        if (newTarget != null) {
            newTarget.setInputRotation(outputImageOrientation, textureLocation);
        }
    }

    /**
     * Two passes: first each enabled target receives rotation, size and framebuffer, then
     * newFrameReady is sent, so no target renders before all targets have their input.
     */
    private void notifyTargets(long frameTime) {
        int countOfTargets = mTargets.size();
        for (int indexOfObject = 0; indexOfObject < countOfTargets; indexOfObject++) {
            SelesContext.SelesInput currentTarget = mTargets.get(indexOfObject);
            if (currentTarget.isEnabled()) {
                int textureIndexOfTarget = mTargetTextureIndices.get(indexOfObject);
                currentTarget.setInputRotation(outputImageOrientation, textureIndexOfTarget);
                // The ignored target still gets rotation and framebuffer, but neither a size
                // update nor the new-frame call.
                if (currentTarget != getTargetToIgnoreForUpdates()) {
                    currentTarget.setInputSize(mInputTextureSize, textureIndexOfTarget);
                    currentTarget.setCurrentlyReceivingMonochromeInput(currentTarget.wantsMonochromeInput());
                }
                currentTarget.setInputFramebuffer(mOutputFramebuffer, textureIndexOfTarget);
            }
        }
        // 通知
        countOfTargets = mTargets.size();
        for (int indexOfObject = 0; indexOfObject < countOfTargets; indexOfObject++) {

            SelesContext.SelesInput currentTarget = mTargets.get(indexOfObject);
            if (currentTarget.isEnabled()) {
                int textureIndexOfTarget = mTargetTextureIndices.get(indexOfObject);
                if (currentTarget != getTargetToIgnoreForUpdates()) {
                    currentTarget.newFrameReady(frameTime, textureIndexOfTarget);
                }
            }
        }
    }

    /**
     * 获取是否正在切换滤镜
     */
    public final boolean isFilterChanging() {
        return filterChanging;
    }

    /**
     * 切换滤镜
     *
     * @param code 滤镜code
     */
    public final void switchFilter(final String code) {
        // A null code, or a switch while one is pending, is dropped silently; the current code is
        // a no-op.
        if (code == null || isFilterChanging()) return;
        if (mFilterWrap != null && mFilterWrap.equalsCode(code)) return;
        // Set on the caller's thread and cleared by the posted runnable after the GL work is done.
        filterChanging = true;

        // The swap runs on the GL thread at the next processFrame.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mFilterWrap != null) {
                    removeTarget(mFilterWrap.getFilter());
                }

                // The old filter is detached first, and the new one is attached as target 0 and
                // wired to surfaceTextureOutput; the old wrap is destroyed only after that.
                FilterWrap newWrap = FilterLocalPackage.shared().getFilterWrap(code);

                addTarget(newWrap.getFilter(), 0);

                newWrap.processImage();
                newWrap.getFilter().addTarget(surfaceTextureOutput);

                if (mFilterWrap != null) {
                    mFilterWrap.destroy();
                }
                mFilterWrap = newWrap;

                // Current stickers are reapplied when the new filter accepts stickers.
                updateFilterStickers();

                // Clearing the flag, the rotation update and the delegate callback run on the
                // thread ThreadHelper posts to, not on the GL thread.
                ThreadHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        filterChanging = false;
                        updateFilterRotation();
                        if (getDelegate() != null && mFilterWrap != null) {
                            getDelegate().onFilterChanged(mFilterWrap.getFilter());
                        }
                    }
                });
            }
        });
    }

    /**
     * 监听Surface 创建
     */
    public final void onSurfaceCreated() {
        // The current sticker group is saved before destroyResources removes all stickers, so it
        // can be shown again at the end.
        long groupId = -1;
        if (liveStickerManager != null) {
            groupId = liveStickerManager.getCurrentGroupId();
        }
        destroyResources();

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        // The Seles context is bound to the EGL context current on this thread, so this method
        // must run on the GL thread with its context current.
        SelesContext.createEGLContext(eglContext);
        // Forces a new output framebuffer at the next frame.
        needsFramebufferSetup = true;

        LiveStickerLoader.shared().init(SelesContext.currentEGLContext());

        // Only OES input needs the shader; the buffers are built now, but compiling is queued and
        // happens in the first processFrame.
        if (program == null && externalOesInput) {
            vertexBuffer = SelesFilter.buildBuffer(VERTEX_COORDS);
            textureBuffer = SelesFilter.buildBuffer(TEXTURE_COORDS);
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    program = SelesContext.program(
                            "attribute vec4 position;" +
                                    "attribute vec4 inputTextureCoordinate;" +
                                    "varying vec2 textureCoordinate;" +
                                    "void main(){" +
                                    "    gl_Position = position;" +
                                    "    textureCoordinate = inputTextureCoordinate.xy;" +
                                    "}",
                            "#extension GL_OES_EGL_image_external : require\n" +
                                    "varying highp vec2 textureCoordinate;" +
                                    "uniform samplerExternalOES inputImageTexture;" +
                                    "void main(){ " +
                                    "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                                    "}");
                    // SelesContext.program can return an already initialized program, in which
                    // case attribute binding and linking are skipped.
                    if (!program.isInitialized()) {
                        program.addAttribute("position");
                        program.addAttribute("inputTextureCoordinate");

                        // On a link failure the logs are written, program stays null and the
                        // attribute lookup below is skipped.
                        if (!program.link()) {
                            TLog.i("Program link log: %s", program.getProgramLog());
                            TLog.i("Fragment shader compile log: %s", program.getFragmentShaderLog());
                            TLog.i("Vertex link log: %s", program.getVertexShaderLog());
                            program = null;
                            TLog.e("Filter shader link failed: %s", getClass());
                            return;
                        }
                    }
                    // Locations are looked up in both cases, new or reused program.
                    positionAttribute = program.attributeIndex("position");
                    textureCoordAttribute = program.attributeIndex("inputTextureCoordinate");
                    inputTextureUniform = program.uniformIndex("inputImageTexture");

                    SelesContext.setActiveShaderProgram(program);

                    GLES20.glEnableVertexAttribArray(positionAttribute);
                    GLES20.glEnableVertexAttribArray(textureCoordAttribute);
                }
            });
        }

        // A new output per surface; destroyResources already released the previous one.
        surfaceTextureOutput = new SelesSurfaceTextureOutput();
        if (outputOriginalImageOrientation) {
            // Example: an unmirrored back camera at relative LandscapeRight yields Right, so the
            // output becomes DownMirrored; any other orientation leaves the output unchanged.
            switch (outputImageOrientation) {
                case Right:
                    surfaceTextureOutput.setOutputOrientation(ImageOrientation.DownMirrored);
                    break;
                case LeftMirrored:
                    surfaceTextureOutput.setOutputOrientation(ImageOrientation.DownMirrored);
                    break;
                case DownMirrored:
                    surfaceTextureOutput.setOutputOrientation(ImageOrientation.DownMirrored);
                    break;
                default:
                    break;
            }
        }

        // After a surface is recreated, the cloned wrap is rebuilt; on the first creation the
        // default wrap for a null code is loaded.
        if (mFilterWrap != null) {
            mFilterWrap.processImage();
        } else {
            mFilterWrap = FilterLocalPackage.shared().getFilterWrap(null);
        }

        // The detection output becomes a target so it sees the same frames as the filter; the size
        // may still be empty here, and processFrame sets it again once known (only while live
        // stickers are on).
        if (frameDetectProcessor != null) {
            frameDetectProcessor.setInputTextureSize(getRotatedInputSize());
            addTarget(frameDetectProcessor.getSelesRotateShotOutput());
        }

        // Chain: engine, then filter, then surfaceTextureOutput, whose framebuffer supplies the
        // texture processFrame returns.
        addTarget(mFilterWrap.getFilter(), 0);
        mFilterWrap.getFilter().addTarget(surfaceTextureOutput);

        // The saved group is shown again through showGroupSticker, which still requires live
        // stickers to be on.
        if (groupId > -1) {
            StickerGroup group = StickerLocalPackage.shared().getStickerGroup(groupId);
            if (group != null) {
                showGroupSticker(group);
            }
        }
    }

    /**
     * surface changed
     */
    public final void onSurfaceChanged(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    /**
     * 监听Surface 销毁
     */
    public final void onSurfaceDestroy() {
        destroyResources();
    }

    /**
     * 渲染处理
     *
     * @param texture    纹理id
     * @param width      纹理宽度
     * @param height     纹理高度
     * @return 渲染后的纹理id
     */
    public final int processFrame(int texture, int width, int height) {
        // The size is taken from the first frame while it is unset; later frames of another size
        // do not change it here.
        if (!mInputTextureSize.isSize()) {
            mInputTextureSize = new TuSdkSize(width, height);
            if (isEnableLiveStickr() && frameDetectProcessor != null) {
                frameDetectProcessor.setInputTextureSize(getRotatedInputSize());
            }
        }
        inputTexture = texture;


        // Queued tasks such as shader setup and filter switches run on this GL thread before
        // drawing.
        runPendingOnDrawTasks();

        // OES input is drawn into the output framebuffer; otherwise the framebuffer wrapping the
        // input texture is only activated.
        if (externalOesInput) {
            processVideoSampleBufferOES();
        } else {
            prepareOutputFramebuffer();
        }

        // Frame time is always 0 here.
        notifyTargets(0);

        // The returned texture belongs to surfaceTextureOutput.
        int outputTextureId = surfaceTextureOutput.framebufferForOutput().getTexture();

        // Rebinds the default framebuffer so the caller's own drawing goes to its surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return outputTextureId;
    }

    private void releaseFramebuffer() {
        if (mOutputFramebuffer != null) {
            // Locks are cleared first because reference counting was disabled for this
            // framebuffer.
            mOutputFramebuffer.clearAllLocks();
            SelesContext.returnFramebufferToCache(mOutputFramebuffer, eglContext);
            mOutputFramebuffer = null;
        }
    }

    /**
     * 是否开启贴纸功能
     */
    public final boolean isEnableLiveStickr() {
        return enableLiveSticker;
    }

    /**
     * 开启贴纸功能
     *
     * @param enableLiveSticker 是否开启人脸追踪功能
     */
    public final void setEnableLiveSticker(boolean enableLiveSticker) {
        // Enabling on an unsupported GPU only logs a warning and keeps the old state; disabling is
        // always allowed.
        if (!isLiveStickerSupported() && enableLiveSticker) {
            TLog.w("Sorry, face feature is not supported on this device");
            return;
        }
        this.enableLiveSticker = enableLiveSticker;

        if (!this.enableLiveSticker) {
            // Disabling clears the face data in the filter by passing null alignments.
            updateFaceFeatures(null, 0);
        }

        if (this.enableLiveSticker && frameDetectProcessor == null) {
            // Created once, on the first enable, with a performance level taken from the GPU type;
            // later toggles only enable or disable it.
            frameDetectProcessor = new FrameDetectProcessor(TuSdkGPU.getGpuType().getPerformance());
            frameDetectProcessor.setDelegate(frameDetectDelegate);
            frameDetectProcessor.setEnabled(true);
        }
        if (frameDetectProcessor != null) {
            frameDetectProcessor.setEnabled(isEnableLiveStickr());
        }
    }

    /**
     * 是否支持贴纸功能
     */
    public final boolean isLiveStickerSupported() {
        return TuSdkGPU.isLiveStickerSupported();
    }

    /**
     * 是否支持美颜功能
     */
    public static boolean isFaceBeautySupported() {
        return TuSdkGPU.isFaceBeautySupported();
    }

    /**
     * No-op until a filter wrap exists.
     */
    final void updateFilterRotation() {
        if (mFilterWrap == null) return;
        mFilterWrap.rotationTextures(deviceOrientation);
    }

    public final InterfaceOrientation getDeviceOrient() {
        return deviceOrientation;
    }

    /**
     * Example: a 1280×720 input becomes 720×1280 when the output orientation isTransposed;
     * otherwise it is copied unchanged.
     */
    private TuSdkSize getRotatedInputSize() {
        TuSdkSize size = new TuSdkSize(mInputTextureSize.width, mInputTextureSize.height);
        // 转向的时候需要将宽高切换
        if (outputImageOrientation != null && outputImageOrientation.isTransposed()) {
            size.width = mInputTextureSize.height;
            size.height = mInputTextureSize.width;
        }
        return size;
    }

    public final void updateFaceFeatures(FaceAligment[] faceAlignments, float diffScaleLevel) {
        // Silent no-op when the current filter does not implement the face position interface.
        if (mFilterWrap != null && mFilterWrap.getFilter() instanceof SelesParameters.FilterFacePositionInterface) {
            SelesParameters.FilterFacePositionInterface faceInterface = (SelesParameters.FilterFacePositionInterface) mFilterWrap.getFilter();
            faceInterface.updateFaceFeatures(faceAlignments, diffScaleLevel);
        }
    }

    private void updateFilterStickers() {
        // Stickers are pushed only when a manager exists and the current filter accepts stickers.
        if (liveStickerManager != null && mFilterWrap != null && mFilterWrap.getFilter() instanceof SelesParameters.FilterStickerInterface) {
            List items = liveStickerManager.getStickers();
            SelesParameters.FilterStickerInterface filterInterface = (SelesParameters.FilterStickerInterface) mFilterWrap.getFilter();
            filterInterface.updateStickers(items);
        }
    }

    /**
     * 贴纸特效，对于Live类型贴纸，最多支持5个
     */
    public final void showGroupSticker(final StickerGroup group) {
        // Requires live stickers to be enabled; only groups of the smart category with at most 5
        // stickers are accepted.
        if (!isEnableLiveStickr()) {
            TLog.e("Please set setEnableLiveSticker to true before use live sticker");
            return;
        }
        if (group != null && group.stickers != null &&
                group.categoryId == StickerCategory.StickerCategoryType.StickerCategorySmart.getValue()) {
            if (group.stickers.size() > 5) {
                TLog.e("Too many live stickers in the group, please try to remove some stickers first.");
                return;
            }
            // The manager is created lazily for the first accepted group.
            if (liveStickerManager == null) {
                liveStickerManager = new LiveStickerManager();
            }
            liveStickerManager.showGroupSticker(group);
            updateFilterStickers();
        } else {
            TLog.e("Only live sticker could be used here");
        }
    }

    /**
     * 判断贴纸是否已经被添加
     */

    public final boolean isGroupStickerUsed(StickerGroup group) {
        if (liveStickerManager != null) {
            return liveStickerManager.isGroupStickerUsed(group);
        } else {
            return false;
        }
    }

    /**
     * 删除贴纸特效
     */
    public final void removeAllLiveSticker() {
        // Nothing to clear before any group has been shown.
        if (liveStickerManager != null) {
            liveStickerManager.removeAllStickers();
            updateFilterStickers();
        }
    }

    protected final void runPendingOnDrawTasks() {
        runTasks(onDrawTasks);
    }

    protected final void runPendingOnDrawEndTasks() {
        runTasks(onDrawEndTasks);
    }

    protected final boolean isOnDrawTasksEmpty() {
        synchronized (onDrawTasks) {
            return onDrawTasks.isEmpty();
        }
    }

    /**
     * The lock is held for the whole drain, so runOnDraw from another thread waits until the queue
     * is empty; a task that queues another task on this thread re-enters the lock, and the new
     * task runs in the same pass.
     */
    private static void runTasks(final Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Gpu线程中处理绘制方法
     */
    protected final void runOnDraw(final Runnable runnable) {
        synchronized (onDrawTasks) {
            onDrawTasks.add(runnable);
        }
    }

    protected final void runOnDrawEnd(final Runnable runnable) {
        synchronized (onDrawEndTasks) {
            onDrawEndTasks.add(runnable);
        }
    }

    /**
     * Disables and drops the detection processor and returns the output framebuffer; the rest of
     * the GL cleanup is left to destroyResources.
     */
    protected final void onDestroy() {
        if (frameDetectProcessor != null) {
            frameDetectProcessor.setEnabled(false);
        }
        frameDetectProcessor = null;
        releaseFramebuffer();
    }
}
