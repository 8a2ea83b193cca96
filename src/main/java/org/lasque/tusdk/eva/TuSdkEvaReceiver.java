/*
 * Receives frames that a native renderer draws into an offscreen framebuffer, then copies that
 * texture through a passthrough shader into an output framebuffer and hands it to the downstream
 * targets. The native side is reached through the handle from initEvaNative. The constructor
 * queues shader setup as a draw task. initInGLThread, run on the GL thread after an asset manager
 * is set, creates the native framebuffer and drains the queued tasks; loadResource queues the JSON
 * and asset handoff. Each newFrameReadyInGLThread computes coordinates, renders both passes and
 * notifies targets. onNativeNewFrameReady advances playback state, and native callbacks queued by
 * addNativeRunnable run between the native draw and the framebuffer unbind.
 */
package org.lasque.tusdk.eva;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lasque.tusdk.core.media.record.TuSdkRecordSurface;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * 图像接收
 */
public class TuSdkEvaReceiver extends SelesOutput implements TuSdkRecordSurface {
    private static final String TAG = "TuSdkEvaReceiver";
        //BUFFER
    private FloatBuffer mVerticesBuffer;
    /**  输入纹理坐标Buffer */
    private FloatBuffer mTextureBuffer;
    /**
     * Used only by calcDisplaySize; setEvaAssetManager overwrites it with the manager's own
     * quality.
     */
    private TuSdkEvaDisplaySizeCalc.DisplayQuality mDisplayQuality = TuSdkEvaDisplaySizeCalc.DisplayQuality.High;
    private TuSdkEvaAssetManagerImpl mEvaAssetManager;
    /**
     * Framebuffer the native renderer draws into, sized to the asset input size; fetched once in
     * initInGLThread and then reused for every frame.
     */
    private org.lasque.tusdk.core.seles.SelesFramebuffer mEvaFrameBuffer;
    // Shader
    private SelesGLProgram mEvaProgram;
    /**
     * Native handle passed as the first argument of every native call here; freed through release.
     */
    private long mNatvieEvaReceiver;
    // 纹理坐标
    private SelesVerticeCoordinateCorpBuilder mTextureCoordinateBuilder;
    /**
     * Held so that the crop reaches the builder whichever of setPreCropRect and
     * setTextureCoordinateBuilder is called first.
     */
    private RectF mPreCorpRect;
    private ImageOrientation mInputRotation = ImageOrientation.Up;
    // Shader Uniform Values
    private int mEvaPositionAttribute;
    private int mEvaTextureCoordinateAttribute;
    private int mEvaInputTextureUniform;
    private TuSdkSize mOutputSize;
    private long mTotalDurationNN; // 总时长
    /** total frames */
    private float mTotalFrames;
    /**
     * Nanoseconds per frame: syncDisplay compares it with System.nanoTime differences, and
     * getCurrentTimeNN multiplies it by the frame count.
     */
    private long mFrameDurationNN;
    /** current frame */
    private long mCurrentFrames;
    /**
     * Playback position handed to targets as the frame time and to the listener; written by
     * onNativeNewFrameReady.
     */
    private long mDurationNN;
    private float mProgress = 0F;
    private boolean isFirstFramePause = true;
    private boolean isPause = false;
    private   boolean isInited = false;
    private  OnFrameAvailableListener mOnFrameAvailableListener;


    public TuSdkEvaReceiver() {
         // The native handle is created first so that the queued GL work and later native calls
         // all have a receiver.
         mNatvieEvaReceiver = initEvaNative();
        // INIT BUFFER
        mVerticesBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
        mTextureBuffer = SelesFilter.buildBuffer(SelesFilter.noRotationTextureCoordinates);

        // GL calls need a current context, so program setup is queued; it runs when pending draw
        // tasks are drained in initInGLThread or renderToTexture.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                _initOnGLThread();
            }
        });


    }


    protected void onDestroy()
    {
    }

    /**
     * 设置显示清晰度
     */
    public void setDisplayQuality(TuSdkEvaDisplaySizeCalc.DisplayQuality displayQuality) {
        // A null quality is ignored and the previous value is kept.
        if (displayQuality == null) return;
        mDisplayQuality = displayQuality;
    }

    /**
     * 设置 TuSdkEvaAssetManager
     *
     * @param evaAssetManager evaAssetManager
     */
    public void setEvaAssetManager(TuSdkEvaAssetManagerImpl evaAssetManager) {
        // evaAssetManager must be non-null, and any quality set earlier through setDisplayQuality
        // is replaced here.
        mDisplayQuality = evaAssetManager.getDisplayQuality();
        mEvaAssetManager = evaAssetManager;
    }

    /**
     * 设置纹理坐标构建器
     *
     * @param textureCoordinateBuilder 纹理坐标构建器
     */
    public void setTextureCoordinateBuilder(SelesVerticeCoordinateCorpBuilder textureCoordinateBuilder) {
        mTextureCoordinateBuilder = textureCoordinateBuilder;
        if (mTextureCoordinateBuilder != null && mPreCorpRect != null) {
            mTextureCoordinateBuilder.setPreCropRect(mPreCorpRect);
        }
    }

    /** 裁剪区域 */
    public void setPreCropRect(RectF preCropRect) {
        mPreCorpRect = preCropRect;
        if (mTextureCoordinateBuilder != null) {
            mTextureCoordinateBuilder.setPreCropRect(mPreCorpRect);
        }
    }






    /**
     * Builds the passthrough program and caches its attribute and uniform locations; on a link
     * failure it logs the three logs, clears mEvaProgram and returns before any lookup.
     */
    private void _initOnGLThread() {
        mEvaProgram = SelesContext.program("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
                "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}");
        // The program from SelesContext may already be linked, so attributes are added and linking
        // happens only the first time.
        if (!mEvaProgram.isInitialized()) {
            // 添加 Attribute
            mEvaProgram.addAttribute("position");
            mEvaProgram.addAttribute("inputTextureCoordinate");
            if (!mEvaProgram.link()) {
                TLog.i("Program link log: %s", mEvaProgram.getProgramLog());
                TLog.i("Fragment shader compile log: %s", mEvaProgram.getFragmentShaderLog());
                TLog.i("Vertex link log: %s", mEvaProgram.getVertexShaderLog());
                mEvaProgram = null;
                TLog.e("Filter shader link failed: %s", getClass());
                return;
            }
        }
        mEvaPositionAttribute = mEvaProgram.attributeIndex("position");
        mEvaTextureCoordinateAttribute = mEvaProgram
                .attributeIndex("inputTextureCoordinate");
        mEvaInputTextureUniform = mEvaProgram.uniformIndex("inputImageTexture");
        SelesContext.setActiveShaderProgram(mEvaProgram);
        // 设置Attribute 可用
        GLES20.glEnableVertexAttribArray(mEvaPositionAttribute);
        GLES20.glEnableVertexAttribArray(mEvaTextureCoordinateAttribute);
    }

    /**
     * Must run on the GL thread after setEvaAssetManager, since it reads the input size from the
     * manager. The isInited guard makes repeated calls no-ops. The FBO and texture ids are given
     * to native so that native drawing lands in mEvaFrameBuffer.
     */
    public void initInGLThread() {
        if (isInited) return;
         mEvaFrameBuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer
                (org.lasque.tusdk.core.seles.SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE_AND_RENDER, mEvaAssetManager.getInputSize());
        initOnGLThreadToNative(mNatvieEvaReceiver,mEvaFrameBuffer.getFramebuffer(),mEvaFrameBuffer.getTexture(),mEvaAssetManager.getInputSize().width,mEvaAssetManager.getInputSize().height);
        // The input size is also the size the coordinate builder works from, so its output size is
        // set to match.
        mInputTextureSize = mEvaAssetManager.getInputSize();
        if(mTextureCoordinateBuilder!=null) {
            mTextureCoordinateBuilder.setOutputSize(mInputTextureSize);
        }
        isInited = true;
        // Tasks are drained after isInited is set, so queued shader setup and resource loading run
        // with the framebuffer already in place.
        runPendingOnDrawTasks();
    }

    public void updateSurfaceTexImage() {

    }

    public void loadResource() {
        // Progress restarts at zero, while the JSON and asset handoff waits for the GL thread; if
        // no asset manager is set by then, the task does nothing.
        mProgress = 0f;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if(mEvaAssetManager==null) return;
                loadNativeJson(mNatvieEvaReceiver,mEvaAssetManager.exportJson());
                nativeSetAssetManager(mNatvieEvaReceiver,mEvaAssetManager.getNativePtr(),mEvaAssetManager,mEvaAssetManager.getAssetManager());
            }
        });
    }


    /**
     *
     * 渲染到纹理
     *
     * @param vertexBuffer
     * @param textureBuffer
     */
    private void renderToTexture(final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        // Queued init and load tasks run before drawing, so the first frame already has a program
        // and loaded resources.
        super.runPendingOnDrawTasks();
        if (!mInputTextureSize.isSize() || mEvaFrameBuffer == null)
            return;
        // Pass one: the native side draws the frame at mProgress into the eva framebuffer with
        // blending on. Callbacks queued by native code run while that framebuffer is still bound.
        if(!isInited) return;
        mEvaFrameBuffer.activateFramebuffer();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        nativeEvaDraw(mNatvieEvaReceiver,mProgress);
        runRenderingOnDrawTasks();
        GLES20.glDisable(GLES20.GL_BLEND);

        // Rebinding the default framebuffer ends pass one before the output framebuffer is
        // activated.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Pass two copies the eva texture into the output framebuffer at mOutputSize through the
        // passthrough program.
        if (!mOutputSize.isSize())
            return;
        SelesContext.setActiveShaderProgram(mEvaProgram);
        // 绘制输出的Frame Buffer
        checkOutputFramebuffer();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEvaFrameBuffer.getTexture());
        // Sampler value 2 matches GL_TEXTURE2 activated above.
        GLES20.glUniform1i(mEvaInputTextureUniform, 2);

        GLES20.glEnableVertexAttribArray(mEvaPositionAttribute);
        GLES20.glEnableVertexAttribArray(mEvaTextureCoordinateAttribute);
        GLES20.glVertexAttribPointer(mEvaPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(mEvaTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Four vertices of two floats each form the full quad as a triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }


    /** 检查输出帧缓冲 */
    private void checkOutputFramebuffer() {
        // An output framebuffer is fetched only when none is held, at the mOutputSize of that
        // moment. Reference counting is turned off so it stays held across frames until
        // destroyFramebuffer returns it.
        if (mOutputFramebuffer == null) {
            destroyFramebuffer();
            mOutputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer
                    (org.lasque.tusdk.core.seles.SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE_AND_RENDER, mOutputSize);
            mOutputFramebuffer.disableReferenceCounting();
        }
        mOutputFramebuffer.activateFramebuffer();
    }

    /**
     * Returns the output texture id, or -1 after logging when no output framebuffer exists yet.
     */
    private int getInputFramebufferTexture() {
        if (mOutputFramebuffer == null) {
            TLog.e("native render frame buffer is null !!!");
            return -1;
        }
        return mOutputFramebuffer.getTexture();
    }

    private void destroyFramebuffer() {
        if (mOutputFramebuffer == null)
            return;

        // Locks are cleared before the framebuffer goes back to the shared cache, and the field is
        // nulled so checkOutputFramebuffer fetches a fresh one.
        mOutputFramebuffer.clearAllLocks();
        SelesContext.returnFramebufferToCache(mOutputFramebuffer);
        mOutputFramebuffer = null;

    }

    public TuSdkSize outputFrameSize()
    {
        return mOutputSize;
    }

    public float getTotalFrames() {
        return mTotalFrames;
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener l) {
        mOnFrameAvailableListener = l;
    }

    /**
     * An insertion-ordered map, so the second pass calls newFrameReady in the same order the
     * targets were prepared.
     */
    private final Map<SelesContext.SelesInput, Integer> mEnableCache = new LinkedHashMap<SelesContext.SelesInput, Integer>();
    @Override
    public void newFrameReadyInGLThread(long frameTime) {



        // 如果没有裁剪区域，则使用输入的默认坐标
        if (mTextureCoordinateBuilder == null
                || !mTextureCoordinateBuilder.calculate(mInputTextureSize, mInputRotation, mVerticesBuffer, mTextureBuffer)) {
            mTextureBuffer.clear();
            mTextureBuffer.put(SelesFilter.textureCoordinates(mInputRotation)).position(0);
            mOutputSize = mInputTextureSize;
        } else {
            // 获取构建后的输出图像尺寸
            mOutputSize = mTextureCoordinateBuilder.outputSize();
        }
        renderToTexture(mVerticesBuffer,mTextureBuffer);

        // 更新纹理到输出
        informTargetsAboutNewFrame(mDurationNN);
    }

    /**
     * SelesFilter 渲染完成
     *
     * @param frameTime 显示时间
     */
    private void informTargetsAboutNewFrame(long frameTime) {
        mEnableCache.clear();
        // Disabled targets and the ignored target are skipped. Every remaining target gets its
        // framebuffer and size before any of them receives newFrameReady.
        for (SelesContext.SelesInput target : mTargets) {
            if (!target.isEnabled()) {
                continue;
            }
            if (target == getTargetToIgnoreForUpdates()) {
                continue;
            }

            int indexOfObject = mTargets.indexOf(target);
            int textureIndex = mTargetTextureIndices.get(indexOfObject);

            mEnableCache.put(target, textureIndex);
            // 设置输入纹理
            setInputFramebufferForTarget(target, textureIndex);

            // 设置输入尺寸
            target.setInputSize(outputFrameSize(), textureIndex);

        }
        for (Map.Entry<SelesContext.SelesInput, Integer> entry : mEnableCache.entrySet()) {
            // 调用组建被覆写的newFrameReadyAtTime方法。
            entry.getKey().newFrameReady(frameTime, entry.getValue());
          }


    }


    /**
     * Clears the pause flag and reports the current position to the listener at once.
     */
    public void play() {
        isPause = false;
        if (mOnFrameAvailableListener != null)
            mOnFrameAvailableListener.onFrameAvailable(mDurationNN);
    }

    public void pause() {
        isPause = true;
    }

    public boolean isPause() {
        return isPause;
    }


    private long mPreFrameDurationNN;
    /**
     * Sleeps so consecutive calls are about one frame duration apart. For example, with a
     * 40,000,000 ns frame and 15,000,000 ns elapsed, it sleeps (40,000,000 - 15,000,000) / 1e6 =
     * 25 ms. On the first call the baseline is taken just before, so it sleeps almost a full
     * frame.
     */
    public void syncDisplay() {
        try {
            if (mPreFrameDurationNN == 0) {
                mPreFrameDurationNN = System.nanoTime();
            }
            long differenceMS = System.nanoTime() - mPreFrameDurationNN;
            Thread.sleep((long) (Math.max(mFrameDurationNN - differenceMS, 0) / 1e6F));
            mPreFrameDurationNN = System.nanoTime();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** 视频总时长 */
    public long getDurationNN() {
        return mTotalDurationNN;
    }

    public long getCurrentTimeNN() {
        // Derived from the frame count, so it rises in whole frame steps.
        return mCurrentFrames * mFrameDurationNN;
    }

    public long getCurrentFame(){
        return mCurrentFrames;
    }

    public long getFrameDuration() {
        return mFrameDurationNN;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float process) {
        mProgress = process;
    }


    public void setFrameCount(long frameCount) {
        mCurrentFrames = frameCount;
    }


    public void reset() {
         mCurrentFrames = 0;
        mProgress = 0f;
    }

    public void release() {
        nativeRelease(mNatvieEvaReceiver);
     }

    private final BlockingQueue<Runnable> mRunOnDrawRendering = new LinkedBlockingQueue<Runnable>();

    /**
     * Wraps a native function pointer as a task; renderToTexture runs it after nativeEvaDraw,
     * while the eva framebuffer is bound. The asset manager must be set by the time the task runs.
     */
    public void addNativeRunnable(final long functionPtr) {
        synchronized (mRunOnDrawRendering) {
            mRunOnDrawRendering.add(new Runnable() {
                @Override
                public void run() {
                    execNativeFunction(mNatvieEvaReceiver,functionPtr,mEvaAssetManager,mEvaAssetManager.getNativePtr());

                }
            });
        }
    }


    /**
     * While paused, only the position is updated and the frame count stays put.
     */
    public void onNativeNewFrameReady(long nextDurationNN) {
        if(isPause()) {
            mDurationNN = nextDurationNN;
            return;
        }
        // The listener gets the position from before this frame's increment.
        if (mOnFrameAvailableListener != null)
            mOnFrameAvailableListener.onFrameAvailable(mDurationNN);
        mCurrentFrames++;

        // Example: with 100 total frames and a 40,000,000 ns frame duration, the 50th call sets
        // progress to 50 / 100 = 0.5 and the position to 2,000,000,000 ns.
        if (mCurrentFrames >= mTotalFrames) {
            mDurationNN = mTotalDurationNN;
            mProgress = 1;

            // At the last frame the position is clamped to the total duration and progress to 1.
            // The listener then receives the total plus one, and playback pauses.
            if(mOnFrameAvailableListener != null)  mOnFrameAvailableListener.onFrameAvailable(mTotalDurationNN+1);
            pause();
        }else{
            mProgress = mCurrentFrames / mTotalFrames;
            mDurationNN = mCurrentFrames * mFrameDurationNN;
        }
    }

    /**
     * Returns a TuSdkSize typed as Object, computed from the current display quality.
     */
    public Object calcDisplaySize(int width, int height) {
        TuSdkSize size = TuSdkEvaDisplaySizeCalc.calcDisplaySize(mDisplayQuality, width, height);
        TLog.e("[debug] size : %s",size);
        return size;
    }

    protected void runRenderingOnDrawTasks()
    {
        // The emptiness check is repeated on each pass, so tasks added while draining also run
        // before the loop ends.
        while (!mRunOnDrawRendering.isEmpty())
        {
            try
            {
                mRunOnDrawRendering.take().run();
            }
            catch (InterruptedException e)
            {
                TLog.e(e, "SelesOutput: %s", getClass());
            }
        }
    }
    private native long initEvaNative();
    private native void initOnGLThreadToNative(long ptr,int fbo, int texture,int width,int height);
    private native void loadNativeJson(long ptr,String json);
    private native void execNativeFunction(long ptr,long functionPtr, TuSdkEvaAssetManagerImpl owner, long param);
    private native void nativeEvaDraw(long ptr,float progress);
    private native void nativeSetAssetManager(long ptr,long ndkPtr,TuSdkEvaAssetManagerImpl owner, AssetManager manager);
    /***
     * 即刻释放 nativeRelease
     */
    private native void nativeRelease(long ptr);

    /**
     * Receives playback positions in nanoseconds from play and onNativeNewFrameReady.
     */
    public interface OnFrameAvailableListener {

        public void onFrameAvailable(long durationNN);
    }

}
