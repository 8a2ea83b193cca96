/*
 * Runs a camera-preview filter pipeline on the GL thread. Each call to processFrame takes one
 * input texture, copies an external OES texture into an owned framebuffer when input is external,
 * hands that framebuffer to every target (the current filter and, with live stickers on, a face
 * detector), and returns the texture of the surface output the filter renders into. Output
 * orientation comes from camera info, device rotation and mirror flags, and is pushed to each
 * target on every frame. Work from other threads is queued with runOnDraw and drained at the start
 * of the next processFrame; filter switches and the OES program build reach the GL thread this
 * way. Still photos are filtered on worker threads with a cloned filter and the engine's latest
 * face data, and returned through the delegate.
 */
package org.lasque.tusdk.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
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
import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.sticker.LiveStickerLoader;
import org.lasque.tusdk.core.sticker.LiveStickerManager;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.RectHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkGPU;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * LiveSDK 核心引擎
 * 
 *
 */
public final class TuSDKFilterEngine extends SelesOutput
{
    /**
     * 引擎回调
     * 
     *
     */
    public interface TuSDKFilterEngineDelegate extends VideoFilterDelegate
    {
        /**
         * 静态图片处理完成回调
         * 
         * @param data 图片数据
         */
        void onPictureDataCompleted(IntBuffer data, TuSdkSize imageSize);
    }
    
    /**
     * 引擎上下文
     */
    private Context context;
    
    /**
     * 当前滤镜
     */
    protected FilterWrap mFilterWrap;
    
    /**
     * 直播贴纸管理器
     */
    private LiveStickerManager liveStickerManager;
    
    /**
     * 是否启用直播贴纸
     */
    private boolean liveStickerEnabled;
    
    /**
     * 最后一次帧识别时间
     */
    private long lastFaceDetectTime = 0;
    
    /**
     * 设备方向
     */
    private InterfaceOrientation deviceOrientation = InterfaceOrientation.Portrait;
    
    /** 识别委托 */
    private FrameDetectProcessor.FrameDetectProcessorDelegate faceDetectDelegate = new FrameDetectProcessor.FrameDetectProcessorDelegate()
    {
        // Runs for each detector result. Only the first face decides whether a face is present,
        // but the whole array is passed on.
        @Override
        public void onFrameDetectedResult(FaceAligment[] faceAligments, TuSdkSize inputSize, float frontal, boolean isDynamicMode)
        {
            // Face data is dropped unless live stickers are on and the current filter accepts face
            // positions, so detections made while another filter is active are lost.
            if (!isEnableLiveStickr() || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof SelesParameters.FilterFacePositionInterface)) return;
            PointF[] marks = null;
            if (faceAligments != null && faceAligments.length > 0)
            {
                marks = faceAligments[0].marks;
            }
            // A face with marks updates the filter at once and stamps the time of the last good
            // detection.
            if (marks != null)
            {
                lastFaceDetectTime = Calendar.getInstance().getTimeInMillis();
                updateFaceFeatures(faceAligments, frontal);
            }
            else
            {
                long nowTimeInMillis = Calendar.getInstance().getTimeInMillis();
                // An empty result is passed on only when a face was seen before and more than 200
                // ms have passed since then, so brief misses keep the last face. E.g. last face at
                // 1000 ms: an empty result at 1150 ms is ignored, and one at 1250 ms is passed on.
                if (lastFaceDetectTime > 0 && (nowTimeInMillis - lastFaceDetectTime) > 200)
                {
                    updateFaceFeatures(faceAligments, frontal);
                }
            }
        }
        
        @Override
        public void onOrientationChanged(InterfaceOrientation orientation)
        {
            // Device rotation changes only the filter's texture rotation; outputImageOrientation
            // is not recomputed here.
            deviceOrientation = orientation;
            updateFilterRotation();
        }
    };
    
    /**
     * 帧识别处理器
     */
    private FrameDetectProcessor frameDetectProcessor;
    
    /**
     * 滤镜输出
     */
    private SelesSurfaceTextureOutput surfaceTextureOutput;
    
    /**
     * 输入旋转方向
     */
    private ImageOrientation inputImageOrientation;
    
    /**
     * 与固定方向对应的屏幕显示方向
     */
    private InterfaceOrientation screenOrientation = InterfaceOrientation.Portrait;
    
    /**
     * 输出旋转方向
     */
    private ImageOrientation outputImageOrientation = ImageOrientation.Up;
    
    /**
     * 拍照处理方向
     */
    private ImageOrientation captureImageOrientation;
    
    /**
     * 相机输入翻转方向
     */
    private boolean sourceRotationEnabled = false;
    
    /**
     * 输出原始图片旋转方向
     */
    private boolean outputOriginalOrientation = true;
    
    /**
     * 前置摄像机镜像
     */
    private boolean mirrorFrontCamera;
    
    /**
     * 后置摄像机镜像
     */
    private boolean mirrorRearCamera;
    
    /**
     * 摄像头类型
     */
    private CameraConfigs.CameraFacing cameraFacing = CameraConfigs.CameraFacing.Front;
    
    /**
     * 顶点矩阵缓冲区
     */
    private FloatBuffer vertexBuffer;
    
    /**
     * 文理空间矩阵缓冲区
     */
    private FloatBuffer textureCoordBuffer;
    
    /** GL 程序 */
    SelesGLProgram filterProgram;
    /** 顶点位置句柄 */
    int positionAttributeIndex;
    /** 文理空间句柄 */
    int textureCoordAttributeIndex;
    /** 输入文理句柄 */
    int inputTextureUniformIndex;
    /** 输入文理 ID */
    private int inputTextureId;
    /** 任务队列 */
    private final Queue<Runnable> onDrawTasks;
    /**
     * Holds tasks for the end of drawing; runOnDrawEnd fills it and runPendingOnDrawEndTasks
     * drains it, each under the queue's own lock.
     */
    private final Queue<Runnable> onDrawEndTasks;
    /** 是否需要 frameBuffer */
    private boolean framebufferPending;
    /** EGL 上下文 */
    private EGLContext eglContext;
    /** 是否是外部文理输入 */
    private boolean externalTextureInput;
    /** 图片处理中 */
    private boolean pictureProcessing;
    /** 滤镜切换中 */
    boolean filterChanging;
    /** 引擎回调 */
    private TuSDKFilterEngineDelegate delegate;
    /** 人脸特征数据 */
    FaceAligment[] faceAligments;
    /** 人脸得分 */
    float faceScore;
    /** 屏幕尺寸 */
    private int surfaceWidth, surfaceHeight;
    
    /**
     * Full clip-space quad in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right, matched one to one by textureCoordinates.
     */
    private static final float[] vertexCoordinates = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };

    /**
     * Texture corners in the same order, with no flip or turn; rotation is left to the targets
     * through setInputRotation.
     */
    private static final float[] textureCoordinates = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, };

    public final Context getContext()
    {
        return context;
    }
    
    public final void setDelegate(TuSDKFilterEngineDelegate delegate)
    {
        this.delegate = delegate;
    }
    
    public final TuSDKFilterEngineDelegate getDelegate()
    {
        return delegate;
    }
    
    /**
     * Defaults sourceRotationEnabled to true.
     */
    public TuSDKFilterEngine(Context context, boolean externalTextureInput)
    {
        this(context, externalTextureInput, true);
    }

    /**
     * Front-camera mirroring starts on and rear mirroring off, and the first output orientation is
     * computed for the default front camera and a portrait screen.
     */
    public TuSDKFilterEngine(Context context, boolean externalTextureInput, boolean sourceRotationEnabled)
    {
        this.context = context;
        onDrawTasks = new LinkedList<Runnable>();
        onDrawEndTasks = new LinkedList<Runnable>();
        this.sourceRotationEnabled = sourceRotationEnabled;
        screenOrientation = InterfaceOrientation.Portrait;
        mirrorFrontCamera = true;
        mirrorRearCamera = false;
        this.externalTextureInput = externalTextureInput;
        updateOutputOrientation();
    }
    
    private void updateOutputOrientation()
    {
        // If firstCameraInfo gives null, computeImageOrientation treats the camera as a back
        // camera mounted at 0 degrees.
        Camera.CameraInfo cameraInfo = CameraHelper.firstCameraInfo(cameraFacing);
        
        // An explicit input orientation overrides the computed one; setting it back to null
        // restores the camera-based result.
        if (inputImageOrientation != null)
        {
            outputImageOrientation = inputImageOrientation;
        }
        else
        {
            // The new value reaches targets on the next dispatchFrameToTargets, which sets each
            // target's rotation on every frame.
            outputImageOrientation = computeImageOrientation(cameraInfo, ContextUtils.getInterfaceRotation(TuSdkContext.context()), mirrorRearCamera, mirrorFrontCamera, screenOrientation);
        }
    }
    
    public final void setHorizontallyMirrorFrontFacingCamera(boolean mirrorFrontCamera)
    {
        this.mirrorFrontCamera = mirrorFrontCamera;
        updateOutputOrientation();
    }
    
    public final void setHorizontallyMirrorRearFacingCamera(boolean mirrorRearCamera)
    {
        this.mirrorRearCamera = mirrorRearCamera;
        updateOutputOrientation();
    }
    
    /**
     * Read only in onSurfaceCreated, so a change takes effect when the next surface is created.
     */
    public final void setOutputOriginalImageOrientation(boolean outputOriginalOrientation)
    {
        this.outputOriginalOrientation = outputOriginalOrientation;
    }
    
    public final void setInputImageOrientation(ImageOrientation inputImageOrientation)
    {
        this.inputImageOrientation = inputImageOrientation;
        updateOutputOrientation();
    }
    
    public final void setCameraFacing(CameraConfigs.CameraFacing cameraFacing)
    {
        this.cameraFacing = cameraFacing;
        updateOutputOrientation();
    }
    
    /**
     * Maps the sensor mount angle plus device and screen rotation to the rotation targets apply.
     * The four switches cover the back and front camera, each with and without mirroring.
     */
    private static ImageOrientation computeImageOrientation(Camera.CameraInfo cameraInfo, InterfaceOrientation orientation,
            boolean mirrorRearCamera, boolean mirrorFrontCamera, InterfaceOrientation screenOrientation)
    {
        // Null orientations count as Portrait.
        if (orientation == null)
        {
            orientation = InterfaceOrientation.Portrait;
        }
        if (screenOrientation == null)
        {
            screenOrientation = InterfaceOrientation.Portrait;
        }
        int degrees = 0;
        // With no camera info the result is worked out as for a back camera at 0 degrees.
        int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (cameraInfo != null)
        {
            degrees = cameraInfo.orientation;
            facing = cameraInfo.facing;
        }
        // facing is remapped so that 1 means back camera and 0 means front.
        facing = (facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? 1 : 0;
        int devicenOrientationDegree = orientation.getDegree();
        // The screen's fixed orientation is added to the device rotation, in degrees.
        if (screenOrientation != null) devicenOrientationDegree += screenOrientation.getDegree();

        // Back camera: device rotation is subtracted from the sensor angle. E.g. if getWithDegrees
        // of that difference is Portrait, an unmirrored back camera yields Down and a mirrored one
        // UpMirrored.
        if (facing != 0)
        {
            InterfaceOrientation resultOrientation = InterfaceOrientation.getWithDegrees(degrees - devicenOrientationDegree);
            if (!mirrorRearCamera)
            {
                switch (resultOrientation)
                {
                    case Portrait:
                        return ImageOrientation.Down;
                    case LandscapeLeft:
                        return ImageOrientation.Left;
                    case PortraitUpsideDown:
                        return ImageOrientation.Up;
                    case LandscapeRight:
                        return ImageOrientation.Right;
                    default:
                        return ImageOrientation.Down;
                }
            }
            
            switch (resultOrientation)
            {
                case Portrait:
                    return ImageOrientation.UpMirrored;
                case LandscapeLeft:
                    return ImageOrientation.LeftMirrored;
                case PortraitUpsideDown:
                    return ImageOrientation.DownMirrored;
                case LandscapeRight:
                    return ImageOrientation.RightMirrored;
                default:
                    return ImageOrientation.UpMirrored;
            }
        }
        // Front camera: device rotation is added to the sensor angle. Its tables differ from the
        // back camera's: e.g. Portrait gives Up unmirrored but DownMirrored mirrored.
        InterfaceOrientation resultOrientation = InterfaceOrientation.getWithDegrees(degrees + devicenOrientationDegree);
        if (!mirrorFrontCamera)
        {
            switch (resultOrientation)
            {
                case Portrait:
                    return ImageOrientation.Up;
                case LandscapeLeft:
                    return ImageOrientation.Left;
                case PortraitUpsideDown:
                    return ImageOrientation.Down;
                case LandscapeRight:
                    return ImageOrientation.Right;
                default:
                    return ImageOrientation.Up;
            }
        }
        
        switch (resultOrientation)
        {
            case Portrait:
                return ImageOrientation.DownMirrored;
            case LandscapeLeft:
                return ImageOrientation.LeftMirrored;
            case PortraitUpsideDown:
                return ImageOrientation.UpMirrored;
            case LandscapeRight:
                return ImageOrientation.RightMirrored;
            default:
                return ImageOrientation.DownMirrored;
        }
    }
    
    /**
     * Destroys the Seles context of whichever EGL context is current, so it is called on the GL
     * thread from onSurfaceCreated and onSurfaceDestroy.
     */
    private void releaseResources()
    {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        SelesContext.destroyContext(egl.eglGetCurrentContext());
        
        // Stickers are cleared here; onSurfaceCreated reads the group id before calling this, so
        // it can show the group again afterwards.
        if (liveStickerManager != null) liveStickerManager.removeAllStickers();
        LiveStickerLoader.shared().destroy();
        
        removeAllTargets();
        if (mFilterWrap != null)
        {
            mFilterWrap.destroy();
            // The filter's GL objects go with the old context, but a clone is kept so
            // onSurfaceCreated can reload the same filter with processImage.
            mFilterWrap = mFilterWrap.clone();
        }
        if (surfaceTextureOutput != null)
        {
            surfaceTextureOutput.destroy();
            surfaceTextureOutput = null;
        }
        if (filterProgram != null)
        {
            filterProgram.destory();
            filterProgram = null;
        }
        // Only the detector's output is destroyed; the processor object, its delegate and its
        // enabled state remain for the next surface.
        if (frameDetectProcessor != null)
        {
            frameDetectProcessor.destroyOutput();
        }
        releaseOutputFramebuffer();
    }
    
    /**
     * 处理视频文理数据
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected final void processVideoSampleBufferOES()
    {
        // Needs filterProgram from the task queued in onSurfaceCreated, which processFrame drains
        // just before calling this.
        SelesContext.setActiveShaderProgram(filterProgram);
        activateOutputFramebuffer();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        // The external texture is sampled from unit 2, matching the sampler value set on the next
        // lines.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId);
        GLES20.glUniform1i(inputTextureUniformIndex, 2);
        GLES20.glEnableVertexAttribArray(positionAttributeIndex);
        GLES20.glEnableVertexAttribArray(textureCoordAttributeIndex);
        GLES20.glVertexAttribPointer(positionAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        // Four vertices draw the full quad as two triangles, copying the OES frame into the output
        // framebuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
    
    /**
     * 激活输出帧缓存，需要时先创建
     */
    private void activateOutputFramebuffer()
    {
        // A new framebuffer is made only after onSurfaceCreated sets framebufferPending; later
        // frames reuse it.
        if (this.framebufferPending)
        {
            if (mOutputFramebuffer != null) releaseOutputFramebuffer();
            
            // The context is kept so releaseOutputFramebuffer can return the buffer to the cache
            // of the context it came from.
            this.eglContext = SelesContext.shared().getCurrentEGLContext();
            SelesFramebuffer frameBuffer = null;
            // External input gets a separate buffer of the first frame's size to draw into. 2D
            // input instead wraps the texture id held at this moment, so no copy is drawn and
            // later frames reuse that id.
            if (this.externalTextureInput)
            {
                frameBuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(mInputTextureSize, false);
                // 不进行引用计数
                frameBuffer.disableReferenceCounting();
            }
            else
            {
                // 不进行引用计数
                frameBuffer = new SelesFramebuffer(TuSdkSize.create(1), this.inputTextureId);
                frameBuffer.disableReferenceCounting();
            }
            mOutputFramebuffer = frameBuffer;
            this.framebufferPending = false;
        }
        
        // mOutputFramebuffer is null until a pending setup has run, so onSurfaceCreated has to
        // precede the first processFrame.
        mOutputFramebuffer.activateFramebuffer();
    }

    /**
     * 释放帧缓存
     */
    private void releaseOutputFramebuffer()
    {
        if (mOutputFramebuffer != null)
        {
            // Locks are cleared, then the buffer goes back to the cache of the EGL context saved
            // when it was made.
            mOutputFramebuffer.clearAllLocks();
            SelesContext.returnFramebufferToCache(mOutputFramebuffer, this.eglContext);
            mOutputFramebuffer = null;
        }
    }
    
    @Override
    public final void addTarget(SelesContext.SelesInput newTarget, int textureLocation)
    {
        super.addTarget(newTarget, textureLocation);

        // The new target gets the current output rotation at once, before its first frame.
        if (newTarget != null) newTarget.setInputRotation(this.outputImageOrientation, textureLocation);
    }

    /**
     * 通知输出文理数据已准备完毕
     * 
     */
    private void dispatchFrameToTargets(long frameTime)
    {
        // The first pass gives each enabled target its rotation, size and framebuffer. Only the
        // second pass calls newFrameReady, so no target starts rendering before all of them have
        // their inputs set.
        int countOfTargets = mTargets.size();
        for (int indexOfObject = 0; indexOfObject < countOfTargets; indexOfObject++)
        {
            SelesContext.SelesInput currentTarget = mTargets.get(indexOfObject);
            if (!currentTarget.isEnabled()) continue;
            
            int textureIndexOfTarget = mTargetTextureIndices.get(indexOfObject);

            currentTarget.setInputRotation(this.outputImageOrientation, textureIndexOfTarget);

            // The ignored target keeps its own size and monochrome setting and gets no
            // newFrameReady, but still receives the rotation and the framebuffer.
            if (currentTarget != getTargetToIgnoreForUpdates())
            {
                currentTarget.setInputSize(mInputTextureSize, textureIndexOfTarget);

                currentTarget.setCurrentlyReceivingMonochromeInput(currentTarget.wantsMonochromeInput());
            }

            currentTarget.setInputFramebuffer(mOutputFramebuffer, textureIndexOfTarget);
        }
        countOfTargets = mTargets.size();
        for (int indexOfObject = 0; indexOfObject < countOfTargets; indexOfObject++)
        {
            SelesContext.SelesInput currentTarget = mTargets.get(indexOfObject);
            if (!currentTarget.isEnabled()) continue;

            if (currentTarget != getTargetToIgnoreForUpdates())
            {
                currentTarget.newFrameReady(0, mTargetTextureIndices.get(indexOfObject));
            }
        }
    }
    
    /**
     * 滤镜是否正在切换
     * 
     * @return 是否处于滤镜切换中
     */
    public final boolean isFilterChanging()
    {
        return filterChanging;
    }
    
    /**
     * 切换滤镜
     * 
     * @param code 滤镜代码
     */
    public final void switchFilter(final String code)
    {
        // Calls are dropped while a switch is in flight or when the code is already active; a
        // second request is not queued.
        if (code == null || isFilterChanging()) return;
        if (mFilterWrap != null && mFilterWrap.equalsCode(code)) return;
        
        // Set on the caller's thread and cleared on the main thread after the GL task ends, so
        // isFilterChanging covers the whole switch.
        filterChanging = true;
        
        runOnDraw(new Runnable()
        {
            public void run()
            {
                // Runs on the GL thread at the start of the next processFrame.
                if (mFilterWrap != null)
                {
                    removeTarget(mFilterWrap.getFilter());
                }
                FilterWrap filterWrap = FilterLocalPackage.shared().getFilterWrap(code);
                // The new filter takes texture slot 0 and receives the current rotation from
                // addTarget.
                addTarget(filterWrap.getFilter(), 0);
                // 提前载入滤镜
                filterWrap.processImage();
                // 连接滤镜输出
                filterWrap.getFilter().addTarget(surfaceTextureOutput);

                // The old filter is destroyed only after the new one is wired in. The current
                // stickers are then pushed into the new filter if it accepts them.
                if (mFilterWrap != null) mFilterWrap.destroy();
                mFilterWrap = filterWrap;
                updateFilterStickers();

                // 在主线程通知滤镜切换完成
                ThreadHelper.post(new Runnable()
                {
                    public void run()
                    {
                        filterChanging = false;
                        // Device rotation is applied again, since only the old filter had received
                        // it.
                        updateFilterRotation();
                        if (getDelegate() != null && mFilterWrap != null)
                        {
                            getDelegate().onFilterChanged(mFilterWrap.getFilter());
                        }
                    }
                });
            }
        });
    }

    /**
     * 开始初始化
     */
    public final void onSurfaceCreated()
    {
        // 获取当前贴纸状态
        long stickerId = -1;
        // The group id is read before releaseResources removes all stickers, so the same group can
        // be shown again at the end; -1 means none.
        if (liveStickerManager != null)
        {
            stickerId = liveStickerManager.getCurrentGroupId();
        }
        // Drops the GL objects of any earlier surface, so this can run again for a new context.
        releaseResources();
        
        // 载入 EGL 并创建上下文
        EGL10 egl = (EGL10) EGLContext.getEGL();
        SelesContext.createEGLContext(egl.eglGetCurrentContext());
        // The next frame builds a fresh output framebuffer in this context.
        framebufferPending = true;
        
        LiveStickerLoader.shared().init(SelesContext.currentEGLContext());
        
        // 外部文理输入时创建 OES 绘制程序
        if (filterProgram == null && externalTextureInput)
        {
            // releaseResources leaves filterProgram null, so with external input the OES program
            // is rebuilt for each new surface.
            vertexBuffer = SelesFilter.buildBuffer(vertexCoordinates);
            textureCoordBuffer = SelesFilter.buildBuffer(textureCoordinates);
            // Program creation is deferred to the draw queue, so it runs on the GL thread inside
            // processFrame, before the first OES draw.
            runOnDraw(new Runnable()
            {
                @Override
                public void run()
                {
                    filterProgram = SelesContext.program("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
                            "#extension GL_OES_EGL_image_external : require\nvarying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}");
                    // Attributes are added and the program is linked only when isInitialized
                    // reports false.
                    if (!filterProgram.isInitialized())
                    {
                        filterProgram.addAttribute("position");
                        filterProgram.addAttribute("inputTextureCoordinate");
                        if (!filterProgram.link())
                        {
                            TLog.i("Program link log: %s", filterProgram.getProgramLog());
                            TLog.i("Fragment shader compile log: %s", filterProgram.getFragmentShaderLog());
                            TLog.i("Vertex link log: %s", filterProgram.getVertexShaderLog());
                            // On link failure filterProgram stays null and the attribute and
                            // uniform handles keep their old values.
                            filterProgram = null;
                            TLog.e("Filter shader link failed: %s", getClass());
                            return;
                        }
                    }
                    positionAttributeIndex = filterProgram.attributeIndex("position");
                    textureCoordAttributeIndex = filterProgram.attributeIndex("inputTextureCoordinate");
                    inputTextureUniformIndex = filterProgram.uniformIndex("inputImageTexture");
                    SelesContext.setActiveShaderProgram(filterProgram);
                    GLES20.glEnableVertexAttribArray(positionAttributeIndex);
                    GLES20.glEnableVertexAttribArray(textureCoordAttributeIndex);
                }
            });
        }
        
        surfaceTextureOutput = new SelesSurfaceTextureOutput();
        // With original-orientation output on, these three orientations set the surface output to
        // DownMirrored; other orientations leave it at its default.
        if (outputOriginalOrientation)
        {
            switch (outputImageOrientation)
            {
                case Right:
                case DownMirrored:
                case LeftMirrored:
                    surfaceTextureOutput.setOutputOrientation(ImageOrientation.DownMirrored);
                    break;
                default:
                    break;
            }
        }
        
        // A filter kept as a clone by releaseResources is reloaded; on first start the wrap
        // returned for a null code is used.
        if (mFilterWrap != null)
        {
            mFilterWrap.processImage();
        }
        else
        {
            mFilterWrap = FilterLocalPackage.shared().getFilterWrap(null);
        }
        
        // The detector is attached before the filter, so it comes first in the target list and is
        // given the input size turned to the output orientation.
        if (frameDetectProcessor != null)
        {
            frameDetectProcessor.setInputTextureSize(getRotatedInputSize());
            addTarget(frameDetectProcessor.getSelesRotateShotOutput());
        }
        // The chain is engine, then filter, then surfaceTextureOutput, whose texture processFrame
        // returns.
        addTarget(mFilterWrap.getFilter(), 0);
        mFilterWrap.getFilter().addTarget(surfaceTextureOutput);

        // 初始化贴纸
        StickerGroup stickerGroup;
        // showGroupSticker checks again that live stickers are enabled and may reject the group.
        if (stickerId > -1 && (stickerGroup = StickerLocalPackage.shared().getStickerGroup(stickerId)) != null)
        {
            showGroupSticker(stickerGroup);
        }
    }
    
    /**
     * 配置变更时
     * 
     * @param width 宽度
     * @param height 高度
     */
    public final void onSurfaceChanged(int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
    }
    
    /**
     * 释放相关资源
     */
    public final void onSurfaceDestroy()
    {
        // The detector processor and the cloned filter are kept, so a later onSurfaceCreated can
        // rebuild from them.
        releaseResources();
    }

    /**
     * 准备处理输入文理
     * 
     * @param textureId 文理 ID
     * @param frameWidth 帧图像宽度
     * @param frameHeight 帧图像高度
     * @return 输出 Texture Id
     */
    public final int processFrame(int textureId, int frameWidth, int frameHeight)
    {
        // The input size is taken only while unset, so later frames are treated as having the
        // first frame's size. The detector then gets that size turned to the output orientation.
        if (!mInputTextureSize.isSize())
        {
            mInputTextureSize = new TuSdkSize(frameWidth, frameHeight);
            if (isEnableLiveStickr() && frameDetectProcessor != null) frameDetectProcessor.setInputTextureSize(getRotatedInputSize());
        }
        
        // Stored before the queued tasks and the drawing, so both use this frame's texture.
        inputTextureId = textureId;
        // Queued work such as the OES program build and filter switches runs here on the GL
        // thread, before drawing.
        runPendingOnDrawTasks();

        if (externalTextureInput)
        {
            processVideoSampleBufferOES();
        }
        else
        {
            // 2D input is not copied; the framebuffer that wraps its texture is only activated.
            activateOutputFramebuffer();
        }

        dispatchFrameToTargets(0l);

        // The result comes from the end of the chain, surfaceTextureOutput, not from the engine's
        // own framebuffer.
        int outTextId = surfaceTextureOutput.framebufferForOutput().getTexture();
        // 解绑帧缓存
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outTextId;
    }
    
    /**
     * 是否启用实时贴纸
     * 
     * @return 是否启用实时贴纸
     */
    public final boolean isEnableLiveStickr()
    {
        return liveStickerEnabled;
    }
    
    /**
     * 启用/关闭实时贴纸
     * 
     * @param enableLiveStickr 是否启用
     */
    public final void setEnableLiveSticker(boolean enableLiveStickr)
    {
        // 不支持人脸功能
        if (!isLiveStickerSupported() && enableLiveStickr)
        {
            TLog.w("Sorry, face feature is not supported on this device");
            return;
        }
        
        // Disabling also clears face data in the filter, passing null and a score of 0.
        this.liveStickerEnabled = enableLiveStickr;
        // 清除人脸数据
        if (!liveStickerEnabled) updateFaceFeatures(null, 0f);
        // 初始化人脸处理器
        if (liveStickerEnabled && frameDetectProcessor == null)
        {
            // The detector is sized to the GPU's performance level, created once and kept across
            // surfaces. It joins the target list only in onSurfaceCreated, so enabling after the
            // surface exists takes effect from the next onSurfaceCreated.
            frameDetectProcessor = new FrameDetectProcessor(TuSdkGPU.getGpuType().getPerformance());
            frameDetectProcessor.setDelegate(faceDetectDelegate);
            frameDetectProcessor.setEnabled(true);
        }

        // Keeps the detector's enabled state in step with the flag, also when the flag is turned
        // off.
        if (frameDetectProcessor != null) frameDetectProcessor.setEnabled(isEnableLiveStickr());
    }
    
    public final boolean isLiveStickerSupported()
    {
        return TuSdkGPU.isLiveStickerSupported();
    }
    
    public final static boolean isFaceBeautySupported()
    {
        return TuSdkGPU.isFaceBeautySupported();
    }
    
    final void updateFilterRotation()
    {
        if (mFilterWrap == null) return;
        // Texture rotation follows deviceOrientation, which the detector delegate updates.
        mFilterWrap.rotationTextures(deviceOrientation);
    }
    
    public final InterfaceOrientation getDeviceOrient()
    {
        return deviceOrientation;
    }
    
    private TuSdkSize getRotatedInputSize()
    {
        TuSdkSize inputSize = new TuSdkSize(mInputTextureSize.width, mInputTextureSize.height);
        // Width and height swap for a transposed output orientation; e.g. a 1280x720 input becomes
        // 720x1280.
        if (outputImageOrientation != null && outputImageOrientation.isTransposed())
        {
            inputSize.width = mInputTextureSize.height;
            inputSize.height = mInputTextureSize.width;
        }

        return inputSize;
    }
    
    /**
     * 准备拍照
     */
    public final void prepareCapture()
    {

        // Computed once per call and used for every later picture, so it reflects the rotation at
        // the time of this call. It reads the engine's own context here, not the global context
        // used by updateOutputOrientation.
        Camera.CameraInfo cameraInfo = CameraHelper.firstCameraInfo(cameraFacing);

        // 拍照情况下，使用手机屏幕方向
        captureImageOrientation = computeImageOrientation(cameraInfo, ContextUtils.getInterfaceRotation(getContext()), mirrorRearCamera,
                mirrorFrontCamera, screenOrientation);
    }
    
    /**
     * 异步处理图片
     * 
     * @param data 图片数据
     */
    public final void asyncProcessPictureData(final byte[] data)
    {
        // A second picture is dropped while one is still processing; notifyPictureDataCompleted
        // clears the flag. Live stickers stay paused until then.
        if (pictureProcessing) return;
        pictureProcessing = true;
        if (liveStickerManager != null) liveStickerManager.pauseAllStickers();
        
        ThreadHelper.runThread(new Runnable()
        {
            public void run()
            {
                // 拷贝一份并设置滤镜参数
                final FilterWrap filterWrap = mFilterWrap.clone();
                // The cloned filter is loaded on this worker thread and destroyed after the photo
                // on both the success and failure paths.
                filterWrap.processImage();
                
                final Bitmap bitmap = BitmapHelper.imageDecode(data, true);
                final SelesOutInput filter = filterWrap.getFilter();
                
                ThreadHelper.runThread(new Runnable()
                {
                    public void run()
                    {
                        final SelesContext.SelesInput input = (SelesContext.SelesInput) filter;
                        // A failed decode skips the stickers and faces and completes below.
                        if (bitmap != null && input instanceof SelesParameters.FilterStickerInterface)
                        {
                            // 拍照时使用已添加的贴纸
                            if (liveStickerManager != null)
                            {
                                ((SelesParameters.FilterStickerInterface) input).updateStickers(liveStickerManager.getStickers());
                            }
                            
                            TuSdkSize imageSize = TuSdkSize.create(bitmap.getWidth(), bitmap.getHeight());
                            
                            FaceAligment[] faceAligments = TuSDKFilterEngine.this.faceAligments;
                            // Marks are taken as fractions of the preview input turned to the
                            // output orientation, and are remapped onto the photo turned the same
                            // way.
                            TuSdkSize inputSize = getRotatedInputSize();
                            
                            TuSdkSize faceSize = TuSdkSize.create(imageSize);
                            if (outputImageOrientation != null && outputImageOrientation.isTransposed())
                            {
                                faceSize.width = imageSize.height;
                                faceSize.height = imageSize.width;
                            }
                            
                            if (faceAligments != null && faceAligments.length != 0)
                            {
                                // Example: with a 720x1280 preview and a 1080x1440 faceSize, if
                                // the fitted rect spans left 135 and width 810, a mark at x 0
                                // becomes 135/1080 = 0.125, and x 0.5 stays (405 + 135)/1080 =
                                // 0.5.
                                final Rect scaleFaceFrameRect = RectHelper.makeRectWithAspectRatioInsideRect(inputSize, new Rect(0, 0, faceSize.width, faceSize.height));
                                for (FaceAligment faceFeature : faceAligments)
                                {
                                    int len = faceFeature.marks.length;
                                    for (int i = 0; i < len; i++)
                                    {
                                        PointF markPoint = faceFeature.marks[i];
                                        markPoint.x = (markPoint.x * scaleFaceFrameRect.width() + scaleFaceFrameRect.left) / faceSize.width;
                                        markPoint.y = (markPoint.y * scaleFaceFrameRect.height() + scaleFaceFrameRect.top) / faceSize.height;
                                    }
                                }
                            }
                        }

                        // Without a decoded bitmap or a filter, the delegate gets null data and a
                        // null size.
                        if (input != null && bitmap != null)
                        {
                            TuSDKFilterPicture imageInput = new TuSDKFilterPicture(bitmap, false, true);
                            // The photo is turned as prepareCapture worked out; without it, as the preview.
                            imageInput.setOutputRotation(captureImageOrientation != null ? captureImageOrientation : outputImageOrientation);
                            
                            // 在 GL 线程中更新人脸特征数据
                            imageInput.mountAtGLThread(new Runnable()
                            {
                                public void run()
                                {
                                    // faceAligments and faceScore here are the engine's fields,
                                    // read when the GL task runs.
                                    if (input instanceof SelesParameters.FilterStickerInterface)
                                    {
                                        ((SelesParameters.FilterStickerInterface) input).updateFaceFeatures(faceAligments, faceScore);
                                    }
                                }
                            });
                            // The cloned filter takes slot 0 of the picture source.
                            imageInput.addTarget(input, 0);
                            
                            // 处理图片，并回调数据
                            imageInput.processImage();
                            // The pixels and size of the processed output go to the delegate on
                            // the main thread.
                            notifyPictureDataCompleted(imageInput.bufferFromCurrentlyProcessedOutput(), imageInput.outputImageSize());
                        }
                        else
                        {
                            notifyPictureDataCompleted(null, null);
                        }
                        // The clone is destroyed after the result is read, on both paths.
                        filterWrap.destroy();
                    }
                });
            }
        });
    }
    
    private void notifyPictureDataCompleted(final IntBuffer data, final TuSdkSize imageSize)
    {
        // The flag is cleared and stickers resumed on the worker thread before the main-thread
        // callback runs, so a new picture can start before the delegate has the old one.
        pictureProcessing = false;
        if (liveStickerManager != null) liveStickerManager.resumeAllStickers();
        // 回调图片数据
        ThreadHelper.post(new Runnable()
        {
            
            public void run()
            {
                if (getDelegate() != null) getDelegate().onPictureDataCompleted(data, imageSize);
            }
        });
    }
    
    /**
     * 更新人脸特征数据
     * 
     * @param faceAligments 特征数据
     */
    public final void updateFaceFeatures(FaceAligment[] faceAligments, float frontal)
    {
        // Values are stored even when the filter takes no face data, because still-photo
        // processing reads them later.
        this.faceAligments = faceAligments;
        this.faceScore = frontal;
        
        if (mFilterWrap == null || !(mFilterWrap.getFilter() instanceof SelesParameters.FilterFacePositionInterface)) return;
        
        SelesParameters.FilterFacePositionInterface faceInterface = (SelesParameters.FilterFacePositionInterface) mFilterWrap.getFilter();
        faceInterface.updateFaceFeatures(faceAligments, frontal);
    }
    
    /**
     * 更新滤镜的贴纸信息
     */
    private void updateFilterStickers()
    {
        // Stickers are pushed only to filters that accept them; for other filters the manager's
        // list is kept but not applied.
        if (liveStickerManager == null || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof SelesParameters.FilterStickerInterface)) return;
        
        List stickerDataList = liveStickerManager.getStickers();
        ((SelesParameters.FilterStickerInterface) mFilterWrap.getFilter()).updateStickers(stickerDataList);
    }
    
    /**
     * 使用交互贴纸组
     * 
     * @param group 交互贴纸组
     */
    public final void showGroupSticker(StickerGroup group)
    {
        if (!isEnableLiveStickr())
        {
            TLog.e("Please set setEnableLiveSticker to true before use live sticker");
            return;
        }
        
        // Only smart-category groups with a sticker list pass.
        if (group == null || group.stickers == null || group.categoryId != StickerCategory.StickerCategoryType.StickerCategorySmart.getValue())
        {
            TLog.e("Only live sticker could be used here");
            return;
        }
        
        // 直播贴纸最多使用 5 个
        if (group.stickers.size() > 5)
        {
            TLog.e("Too many live stickers in the group, please try to remove some stickers first.");
            return;
        }
        
        // The manager is created on the first accepted group and then kept; releaseResources only
        // empties it.
        if (liveStickerManager == null) liveStickerManager = new LiveStickerManager();
        liveStickerManager.showGroupSticker(group);
        // The new list goes to the current filter right away.
        updateFilterStickers();
    }
    
    /**
     * 贴纸组是否已经使用
     * 
     * @param group 贴纸组
     * @return 是否已经使用
     */
    public final boolean isGroupStickerUsed(StickerGroup group)
    {
        if (liveStickerManager != null)
        {
            return liveStickerManager.isGroupStickerUsed(group);
        }
        return false;
    }
    
    /**
     * 移除所有直播贴纸
     */
    public final void removeAllLiveSticker()
    {
        if (liveStickerManager != null)
        {
            // The filter is refreshed with the now empty list.
            liveStickerManager.removeAllStickers();
            updateFilterStickers();
        }
    }

    /**
     * 运行还未完成的任务
     */
    @Override
    protected final void runPendingOnDrawTasks()
    {
        runQueuedTasks(this.onDrawTasks);
    }
    
    /**
     * 运行需要放至到处理结束的任务
     */
    protected final void runPendingOnDrawEndTasks()
    {
        runQueuedTasks(this.onDrawEndTasks);
    }

    /**
     * 是否还有未完成的任务
     * 
     * @return 是否还有未完成的任务
     */
    protected final boolean isOnDrawTasksEmpty()
    {
        boolean isEmpty = false;
        synchronized (this.onDrawTasks)
        {
            isEmpty = this.onDrawTasks.isEmpty();
        }
        return isEmpty;
    }
    
    /** 运行任务队列 */
    private static void runQueuedTasks(Queue<Runnable> queue)
    {
        // The lock is held while tasks run. A runOnDraw call from another thread waits until the
        // queue is empty. A task that queues more work on this thread re-enters the lock, and the
        // new task runs in this same pass.
        synchronized (queue)
        {
            while (!queue.isEmpty())
            {
                queue.poll().run();
            }
        }
    }

    /**
     * 添加至渲染方法
     * 
     * @param runnable 任务
     */
    @Override
    protected final void runOnDraw(Runnable runnable)
    {
        // Runs at the start of the next processFrame, on the GL thread.
        synchronized (this.onDrawTasks)
        {
            onDrawTasks.add(runnable);
        }
    }
    
    /**
     * 渲染结束回调函数
     * 
     * @param runnable 任务
     */
    protected final void runOnDrawEnd(Runnable runnable)
    {
        synchronized (this.onDrawEndTasks)
        {
            onDrawEndTasks.add(runnable);
        }
    }

    /**
     * 停用并释放人脸处理器，释放帧缓存
     */
    protected final void onDestroy()
    {
        // Only stops and drops the detector and releases the framebuffer; the filter, program and
        // stickers are left to releaseResources.
        if (frameDetectProcessor != null)
        {
            frameDetectProcessor.setEnabled(false);
        }
        frameDetectProcessor = null;
        releaseOutputFramebuffer();
    }
}
