/*
 * Plays a video source through the current filter into a preview view, and keeps the source, time
 * range, output region and size, looping and watermark settings for the subclass that records. The
 * decoder writes frames into a Surface backed by an OES texture made on the preview's GL thread.
 * Each decoded frame reports progress, sets mFrameAvailable and asks for a render. onDrawFrame
 * then latches the frame, draws it into this output's framebuffer and informs the filter chain.
 * Filter switches are queued with runOnDraw, so they run on the GL thread in call order before the
 * next frame. A new GL surface rebuilds the texture, the surface and the decoder, and resumes at
 * the last frame time.
 */
package org.lasque.tusdk.core.seles.sources;
// Base of the video editor: plays a video through the current filter into a view, and holds its source, range and output settings.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.core.decoder.TuSDKMediaDecoder;
import org.lasque.tusdk.core.decoder.TuSDKVideoDecoder;
import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.output.SelesView;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.video.editor.TuSDKTimeRange;

/**
 * 视频编辑基类
 * A SelesView added to the holder layout draws the frames: on its GL thread (the renderer methods here)
 * each decoded frame goes from the decoder's SurfaceTexture through the current filter into the view.
 * The first drawn frame marks the video loaded. Decoder events come to the public hooks below.
 */
public abstract class TuSDKMovieEditorBase extends SelesOutput implements GLSurfaceView.Renderer
{
    /** 解码模式: frames are decoded in their order */
    public enum DecoderMode
    {
        Sequence
    }

    /** 时间特效: this version plays at the recorded pace */
    public enum TimeEffectMode
    {
        NoEffect
    }

    private final Context mContext;
    private final RelativeLayout mHolderView;
    /** 预览视图 */
    private final SelesView mPreviewView;

    /** 当前滤镜 */
    protected FilterWrap mFilterWrap;
    /** 视频解码器 */
    protected TuSDKVideoDecoder mDecoder;

    /**
     * Kept so onSurfaceCreated can build a new decoder for a new surface.
     */
    private TuSDKMediaDataSource mVideoDataSource;
    /**
     * While this is null, getOutputSize gives 0 x 0 and onDrawFrame draws nothing.
     */
    private TuSDKVideoInfo mVideoInfo;
    private TuSDKTimeRange mTimeRange;
    private RectF mOutputRegion;
    private TuSdkSize mOutputSize;
    /**
     * Kept here as well as in the decoder, so each new decoder gets the same setting.
     */
    private boolean mLooping;
    /**
     * The watermark image and position are only stored and returned here; nothing in this class
     * draws them.
     */
    private Bitmap mWaterMarkImage;
    private TuSdkWaterMarkOption.WaterMarkPosition mWaterMarkPosition = TuSdkWaterMarkOption.WaterMarkPosition.BottomRight;
    private final TuSDKVideoEncoderSetting mVideoEncoderSetting = new TuSDKVideoEncoderSetting();

    private EGLContext mCurrentEGLContext;
    /**
     * 0 means no texture exists; releaseSurface relies on this.
     */
    private int mOESTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private SelesGLProgram mProgram;
    private final FloatBuffer mVerticesBuffer = SelesFilter.buildBuffer(SelesFilter.imageVertices);
    /** The decoded picture's rows run bottom up in the texture */
    private final FloatBuffer mTextureBuffer = SelesFilter.buildBuffer(SelesFilter.textureCoordinates(ImageOrientation.DownMirrored));

    /** 有新的解码帧 */
    private volatile boolean mFrameAvailable;
    /**
     * Reset whenever the decoder is rebuilt, so the first-frame hook runs again for each new
     * surface.
     */
    private boolean mFirstFrameRendered;
    private volatile boolean mVideoLoaded;
    /**
     * Written from the caller's thread and read from others, hence volatile.
     */
    private volatile boolean mProcessing;
    private volatile boolean mProcessPaused;

    /** 解码器事件 */
    private final TuSDKMediaDecoder.TuSDKMediaDecoderDelegate mDecoderDelegate = new TuSDKMediaDecoder.TuSDKMediaDecoderDelegate()
    {
        @Override
        public void onDecoderError(TuSDKMediaDecoder.TuSDKMediaDecoderError error)
        {
            TLog.e("TuSDKMovieEditorBase: decoder error %s", error);
            TuSDKMovieEditorBase.this.onDecoderError(error);
        }

        @Override
        public void onFrameDecoded(long presentationTimeUs)
        {
            // the frame's progress is told before it is drawn, so the first frame's comes before the video counts as loaded
            long start = getRangeStartUs();
            // Example: a range from 2,000,000 to 6,000,000 µs and a frame at 3,000,000 µs give
            // 1,000,000 / 4,000,000 = 0.25. The result is clamped to [0, 1], and a length of 0 or
            // less gives 0.
            long length = mDecoder.getRangeEndUs() - start;
            float progress = length > 0 ? Math.max(0, Math.min(1, (presentationTimeUs - start) / (float) length)) : 0;
            onProgressChanged(presentationTimeUs, progress);

            // Set before the render request, so that the draw it triggers finds the frame waiting.
            mFrameAvailable = true;
            mPreviewView.requestRender();
        }

        @Override
        public void onDecoderComplete()
        {
            TuSDKMovieEditorBase.this.onDecoderComplete();
        }
    };

    /**
     * @param context 上下文
     * @param holderView 预览视图的容器
     */
    public TuSDKMovieEditorBase(Context context, RelativeLayout holderView)
    {
        mContext = context;
        mHolderView = holderView;
        // A null code gives the built-in Normal filter.
        mFilterWrap = FilterLocalPackage.shared().getFilterWrap(null);

        mPreviewView = new SelesView(context);
        mPreviewView.setRenderer(this);
        // Index 0 puts the preview behind the holder's other children.
        if (holderView != null)
            holderView.addView(mPreviewView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Context getContext()
    {
        return mContext;
    }

    // region source, range and output

    public void setVideoDataSource(TuSDKMediaDataSource dataSource)
    {
        // Also called from onSurfaceCreated, so the previous decoder is always released before it
        // is replaced.
        if (mDecoder != null) mDecoder.release();
        mVideoDataSource = dataSource;
        mVideoInfo = TuSDKVideoInfo.create(dataSource);
        mDecoder = new TuSDKVideoDecoder(dataSource, mDecoderDelegate);
        // The new decoder takes the stored looping and time range, so those setters may be called
        // before or after the source.
        mDecoder.setLooping(mLooping);
        applyTimeRange();
    }

    public TuSDKMediaDataSource getVideoDataSource()
    {
        return mVideoDataSource;
    }

    public void setMoviePath(String moviePath)
    {
        setVideoDataSource(moviePath == null ? null : TuSDKMediaDataSource.create(moviePath));
    }

    /** 视频信息 (a copy; null when the source has no readable video) */
    public TuSDKVideoInfo getVideoInfo()
    {
        return mVideoInfo == null ? null : mVideoInfo.copy();
    }

    /** 时间范围 (null or invalid: the whole video) */
    public void setTimeRange(TuSDKTimeRange timeRange)
    {
        mTimeRange = timeRange;
        applyTimeRange();
    }

    public TuSDKTimeRange getTimeRange()
    {
        return mTimeRange;
    }

    /**
     * Runs whenever the range or the decoder changes, so both orders of setting them reach the
     * decoder.
     */
    private void applyTimeRange()
    {
        if (mDecoder == null) return;
        if (mTimeRange != null && mTimeRange.isValid())
            mDecoder.setTimeRange(mTimeRange.getStartTimeUS(), mTimeRange.getEndTimeUS());
        else
            mDecoder.setTimeRange(0, -1);
    }

    private long getRangeStartUs()
    {
        // The same start that applyTimeRange gives the decoder; used for progress and for
        // rewinding in stopProcessing.
        return mTimeRange != null && mTimeRange.isValid() ? mTimeRange.getStartTimeUS() : 0;
    }

    /** 输出区域 (相对于画面, 0-1; null: 整个画面) */
    public void setOutputRegion(RectF outputRegion)
    {
        mOutputRegion = outputRegion;
    }

    public RectF getOutputRegion()
    {
        return mOutputRegion;
    }

    /** 录制时从画面裁剪的区域 (the output region) */
    public RectF getCropRegion()
    {
        return mOutputRegion;
    }

    /** 输出尺寸 (null: the video's size within the output region) */
    public void setOutputSize(TuSdkSize outputSize)
    {
        mOutputSize = outputSize;
    }

    /** 输出尺寸 (0 x 0 before the video is known) */
    public TuSdkSize getOutputSize()
    {
        // An explicit size is used only when isSize accepts it; otherwise the size is derived from
        // the video.
        if (mOutputSize != null && mOutputSize.isSize()) return mOutputSize;
        if (mVideoInfo == null) return TuSdkSize.create(0, 0);

        // Example: an 854 x 480 video with a region half as wide and half as high gives 427 x 240,
        // and rounding down to even makes it 426 x 240.
        RectF region = mOutputRegion == null ? new RectF(0, 0, 1, 1) : mOutputRegion;
        // even sides, as the encoder needs
        int width = (int) (mVideoInfo.width * region.width()) / 2 * 2;
        int height = (int) (mVideoInfo.height * region.height()) / 2 * 2;
        return TuSdkSize.create(width, height);
    }

    public void setLooping(boolean looping)
    {
        mLooping = looping;
        // The decoder may already be playing, so it gets the setting straight away.
        if (mDecoder != null) mDecoder.setLooping(looping);
    }

    public boolean isLooping()
    {
        return mLooping;
    }

    public void setWaterMarkImage(Bitmap waterMarkImage)
    {
        mWaterMarkImage = waterMarkImage;
    }

    public Bitmap getWaterMarkImage()
    {
        return mWaterMarkImage;
    }

    public void setWaterMarkPosition(TuSdkWaterMarkOption.WaterMarkPosition waterMarkPosition)
    {
        mWaterMarkPosition = waterMarkPosition;
    }

    public TuSdkWaterMarkOption.WaterMarkPosition getWaterMarkPosition()
    {
        return mWaterMarkPosition;
    }

    /** 视频编码设置 (the editor fills what is left unset when it records) */
    public TuSDKVideoEncoderSetting getVideoEncoderSetting()
    {
        // Always the same object, so callers change the settings in place.
        return mVideoEncoderSetting;
    }

    public TimeEffectMode getTimeEffectModeController()
    {
        return TimeEffectMode.NoEffect;
    }

    public DecoderMode getPlayMode()
    {
        return DecoderMode.Sequence;
    }

    // endregion

    // region saving (the editor's)

    public abstract boolean isSaveToAlbum();

    public abstract void setSaveToAlbum(boolean saveToAlbum);

    public abstract String getSaveToAlbumName();

    public abstract void setSaveToAlbumName(String saveToAlbumName);

    public abstract File getMovieOutputPath();

    public abstract boolean isRecording();

    // endregion

    // region processing

    /** 视频是否已加载 (its first frame drawn) */
    public boolean isVideoLoaded()
    {
        return mVideoLoaded;
    }

    /** 开始 (或继续) 播放 */
    protected void startProcessing()
    {
        if (mDecoder == null) return;
        // The flags are set before the decoder starts, so a frame that arrives at once already
        // sees the editor as processing.
        mProcessing = true;
        mProcessPaused = false;
        mDecoder.start();
    }

    /** 暂停播放 */
    public void pauseProcessing()
    {
        // Pausing is ignored unless playback was started.
        if (mDecoder == null || !mProcessing) return;
        mProcessPaused = true;
        mDecoder.pause();
    }

    /** 停止播放 (back to the range start) */
    protected void stopProcessing()
    {
        mProcessing = false;
        mProcessPaused = false;
        if (mDecoder == null) return;
        mDecoder.pause();
        // Pauses first, then rewinds to the range start, so the next start plays the range from
        // its beginning.
        mDecoder.seekTo(getRangeStartUs());
    }

    public boolean isProcessing()
    {
        return mProcessing;
    }

    public boolean isProcessPaused()
    {
        return mProcessPaused;
    }

    /** 跳转到该时间 (微秒) */
    public void seekTimeUs(long timeUs)
    {
        if (mDecoder != null) mDecoder.seekTo(timeUs);
    }

    /** 当前帧时间 (微秒, -1 before the first frame) */
    public long getCurrentSampleTimeUs()
    {
        return mDecoder == null ? -1 : mDecoder.getCurrentTimeUs();
    }

    /** 视频时长 (微秒) */
    public long getVideoActuralDurationTimeUS()
    {
        return mVideoInfo == null ? 0 : mVideoInfo.durationTimeUs;
    }

    // endregion

    // region filters

    /**
     * 切换滤镜 (on the GL thread, in call order). An unknown code is refused.
     *
     * @param code 滤镜代号
     * @param notifyFilterChanged 切换后调用 onFilterChanged
     */
    protected void switchFilter(final String code, final boolean notifyFilterChanged)
    {
        // The code is looked up on the caller's thread. Unlike getFilterWrap, a null code is
        // refused here instead of meaning Normal.
        final FilterWrap filterWrap = FilterLocalPackage.shared().getFilterWrap(code);
        if (code == null || filterWrap == null)
        {
            TLog.w("TuSDKMovieEditorBase: unknown filter code %s", code);
            return;
        }

        runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                // Switching to the filter already in use does nothing, and the change hook is not
                // called.
                if (mFilterWrap != null && mFilterWrap.equalsCode(code)) return;

                // The preview is passed as the target only once the GL surface exists; before
                // that, onSurfaceCreated attaches the preview to the new filter.
                mFilterWrap = filterWrap.replace(mFilterWrap, TuSDKMovieEditorBase.this, mSurfaceTexture == null ? null : mPreviewView);
                updateFilterStickerData();
                if (notifyFilterChanged) onFilterChanged();
            }
        });
    }

    /** 切换场景特效滤镜 */
    protected void switchSceneEffect(String code)
    {
        // The same as a normal switch, but onFilterChanged is not called.
        switchFilter(code, false);
    }

    /** 切换粒子特效滤镜 */
    public void switchParticleEffect(String code)
    {
        switchFilter(code, false);
    }

    /** 滤镜切换完成 (GL 线程) */
    protected void onFilterChanged()
    {
    }

    /** 滤镜切换后更新贴纸数据 (GL 线程) */
    protected void updateFilterStickerData()
    {
    }

    // endregion

    // region decoder hooks

    /** 解码出错 (解码线程) */
    public void onDecoderError(TuSDKMediaDecoder.TuSDKMediaDecoderError error)
    {
    }

    /** 播放进度 (解码线程) */
    public void onProgressChanged(long pts, float progress)
    {
    }

    /** 第一帧已绘制 (主线程) */
    public void onFirstFrameRendered()
    {
        // An override that does not call super leaves isVideoLoaded false.
        mVideoLoaded = true;
    }

    /** 播放到结尾 (解码线程) */
    public void onDecoderComplete()
    {
    }

    // endregion

    // region renderer (the preview view's GL thread)

    public EGLContext getCurrentEGLContext()
    {
        return mCurrentEGLContext;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        mCurrentEGLContext = SelesContext.currentEGLContext();
        SelesContext.createEGLContext(mCurrentEGLContext);
        // Frees the texture and surface of an earlier surface before new ones are made.
        releaseSurface();

        mOESTexture = SelesSurfaceReceiver.createOESTexture();
        mSurfaceTexture = new SurfaceTexture(mOESTexture);
        // This Surface is what the decoder draws into; each frame lands in mOESTexture.
        mSurface = new Surface(mSurfaceTexture);

        mProgram = SelesContext.linkedProgram(SelesFilter.SELES_VERTEX_SHADER, SelesSurfaceReceiver.OES_FRAGMENT_SHADER);

        // Rebuilds the chain from this output through the filter to the preview on the new
        // context.
        removeAllTargets();
        if (mFilterWrap != null)
        {
            mFilterWrap.addOrgin(this);
            mFilterWrap.addTarget(mPreviewView, 0);
        }

        // The decoder plays into this surface: a new one after a lost context, at the same time.
        if (mVideoDataSource != null)
        {
            // Read before setVideoDataSource replaces the decoder, whose time would start over. A
            // value of -1 means no frame has been decoded yet.
            long timeUs = getCurrentSampleTimeUs();
            setVideoDataSource(mVideoDataSource);
            // Reset so that the first frame from the new decoder marks the video loaded again.
            mFirstFrameRendered = false;
            // Seeks only when preparing on the new surface gave a result and a frame time was
            // known.
            if (mDecoder.prepare(mSurface) != null && timeUs >= 0) mDecoder.seekTo(timeUs);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Queued filter switches run on every draw, even when no new frame has arrived.
        runPendingOnDrawTasks();
        if (!mFrameAvailable || mSurfaceTexture == null || mVideoInfo == null) return;
        // Cleared before the texture is latched, so a frame decoded during this draw sets it again
        // and is not lost.
        mFrameAvailable = false;

        // Latches the newest decoded image into the OES texture; this needs the GL context that
        // owns it, which is why it runs here.
        mSurfaceTexture.updateTexImage();
        TuSdkSize size = TuSdkSize.create(mVideoInfo.width, mVideoInfo.height);
        mInputTextureSize = size;
        drawInputTexture(size);
        // Up, because the texture coordinates have already turned the bottom-up rows upright.
        informTargets(ImageOrientation.Up, size, getCurrentSampleTimeUs());

        if (!mFirstFrameRendered)
        {
            mFirstFrameRendered = true;
            // Posted to the main thread, as the hook's doc expects.
            ThreadHelper.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onFirstFrameRendered();
                }
            });
        }
    }

    /** 把解码纹理画到输出帧缓存 */
    private void drawInputTexture(TuSdkSize size)
    {
        // The decoded frame is drawn at the video's own size into this output's framebuffer, not
        // into the view; the filter chain renders the view.
        activateOutputFramebuffer(size);
        GLES20.glViewport(0, 0, size.width, size.height);
        GLES20.glClearColor(0, 0, 0, 1);
        // Cleared to opaque black first, so nothing from an earlier frame shows if the draw below
        // is skipped.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        SelesContext.setActiveShaderProgram(mProgram);
        if (mProgram != null) mProgram.drawTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOESTexture, 2, mVerticesBuffer, mTextureBuffer);
    }

    private void releaseSurface()
    {
        if (mSurface != null) mSurface.release();
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        if (mOESTexture != 0) GLES20.glDeleteTextures(1, new int[] { mOESTexture }, 0);
        mSurface = null;
        mSurfaceTexture = null;
        // Zeroed so a second call, or onSurfaceCreated, does not free them twice.
        mOESTexture = 0;
    }

    // endregion

    @Override
    protected void onDestroy()
    {
        // The decoder stops before the surface it draws into is released.
        if (mDecoder != null) mDecoder.release();
        mProcessing = false;
        if (mFilterWrap != null) mFilterWrap.destroy();
        releaseSurface();
        if (mHolderView != null) mHolderView.removeView(mPreviewView);
    }
}
