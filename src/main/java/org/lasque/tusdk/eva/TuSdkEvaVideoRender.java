/*
 * Renders one EVA asset slot into an OpenGL texture, from either a still bitmap through a crop
 * filter or a video decoded into a SurfaceTexture. The decoded video runs through a
 * SelesSurfaceReceiver, in alpha mode via a normal filter and an alpha filter, and is copied into
 * one output framebuffer. setEvaVideoEntity (or setEvaAlphaVideoEntity) must come first, since it
 * creates the task queues. loadToTexture then builds the pipeline lazily and returns the texture
 * id, and draw advances playback for each frame. Entity path and crop changes, plus seeks, are not
 * applied at once. They are queued as tasks that the next draw drains before it renders.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lasque.tusdk.core.api.extend.TuSdkFilterBridge;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetDataSource;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrack;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackCodecDecoder;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackOutputSouce;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackPipeMediaExtractor;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVAssetTrackSampleBufferOutput;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVMediaProcessQueue;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVMediaType;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVSampleBuffer;
import org.lasque.tusdk.core.media.codec.video.TuSdkVideoInfo;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.sources.SelesSurfaceReceiver;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKNormalFilter;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.event.TuSdkEvaCropRectUpdataCallback;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;
import org.lasque.tusdk.utils.TuSdkEvaErrorEnum;
import org.lasque.tusdk.utils.TuSdkEvaException;

/**
 * 遮罩视频素材渲染器
 */
public class TuSdkEvaVideoRender extends TuSdkEvaRender implements TuSdkEvaCropRectUpdataCallback {


    /**
     * Null until setEvaVideoEntity; draw and loadToTexture bail out while it is null.
     */
    private TuSdkEvaVideoEntity entity;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private SelesImageCropFilter cropFilter;
    private SelesCopyTextureOutput copyTextureOutput;
    private AVAssetTrackOutputSouce trackOutputSource;
    private AVAssetTrackCodecDecoder trackDecoder;
    private TuSdkVideoInfo videoInfo;
    private SelesSurfaceReceiver surfaceReceiver;
    private TuSdkFilterBridge filterBridge = new TuSdkFilterBridge();
    private VideoRender videoRender = new VideoRender();
    private TuSdkSize renderSize;
    /**
     * Receiver time in nanoseconds at which the current pass of the clip began; -1 means not yet
     * anchored, and it is reset at the asset's end frame.
     */
    private long lastStartTimeNs = -1;
    /**
     * Nanoseconds per composition frame; draw overwrites it from the receiver, and seek refuses to
     * act while it is 0.
     */
    private long frameDuration = 0;
    /**
     * Decoder target in microseconds for a requested seek; -1 means none pending.
     */
    private long pendingSeekTimeUs = -1;
    private boolean released = false;
    /**
     * Render tasks are unbounded; seek tasks hold at most 3, with the oldest dropped by seek when
     * full.
     */
    private BlockingQueue<Runnable> renderTasks;
    private LinkedBlockingQueue<Runnable> seekTasks;
    private boolean useSoftCodec = false;
    private SelesFramebuffer outputFramebuffer;
    private TuSDKNormalFilter normalFilter;
    private SelesAlphaVideoFilter alphaVideoFilter;
    /**
     * Read when the surface receiver and render size are first built, so it must be set before
     * loadToTexture.
     */
    private boolean alphaVideoMode = false;
    private SelesAlphaVideoFilter.Direction alphaDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;

    /**
     * Registers this renderer for both path and crop callbacks of the entity. Calling it again
     * replaces both queues, dropping any tasks still pending.
     */
    public void setEvaVideoEntity(TuSdkEvaVideoEntity tuSdkEvaVideoEntity) {
        this.entity = tuSdkEvaVideoEntity;
        this.entity.setEvaAssetPathUpdateCallback(this);
        this.entity.setCropRectUpdataCallbackt(this);
        this.renderTasks = new LinkedBlockingQueue<>();
        this.seekTasks = new LinkedBlockingQueue<>(3);
    }

    /**
     * 设置alpha视频渲染器
     * @param direction alpha视频通道方向
     * @param tuSdkEvaVideoEntity 视频实体
     */
    public void setEvaAlphaVideoEntity(SelesAlphaVideoFilter.Direction direction, TuSdkEvaVideoEntity tuSdkEvaVideoEntity){
        // Sets alpha mode before the entity so that later lazy setup picks the alpha filter chain
        // and halved render size.
        this.alphaVideoMode = true;
        this.alphaDirection = direction;
        setEvaVideoEntity(tuSdkEvaVideoEntity);
    }

    /**
     * 获取渲染实体
     *
     * @return entity
     */
    public TuSdkEvaVideoEntity getEvaVideoEntity() {
        return this.entity;
    }

    /**
     * 设置当前帧率的帧越
     *
     * @param frameDuration 帧率，单位：纳秒
     */
    public void setFrameDuration(long frameDuration) {
        // The value is replaced by the receiver's frame duration on every draw.
        this.frameDuration = frameDuration;
    }

    @Override
    public void setUseSoftCodec(boolean useCodec) {
        this.useSoftCodec = useCodec;
    }

    /**
     * The vsync pass only latches the texture at the decoder's current output time. The other pass
     * applies a pending seek and skips frames outside the asset's inclusive start–end range. At
     * the end frame it rewinds the decoder to 0. Otherwise it renders the next decoded frame once
     * its presentation time has been reached. Example: anchor 1,000,000,000 ns and receiver time
     * 1,040,000,000 ns give dt 40,000,000 ns. Decoder output 33,333 µs becomes 33,333,000 ns and
     * is rendered, while 66,666 µs (66,666,000 ns) is held for a later draw.
     */
    @Override
    public void draw(boolean isVsync, TuSdkEvaReceiver receiver) {
        if (this.entity == null) {
            TLog.e("[error] draw video entity is null !!!");
            return;
        }
        // Queued tasks run first because an asset-update task may create the surface receiver that
        // the next check requires, and seeks run after it so they act on the new decoder.
        runPendingRenders();
        runPendingSeeks();
        this.frameDuration = receiver.getFrameDuration();

        if (surfaceReceiver == null) {
            return;
        }
        // A set image replacement is drawn by the crop filter, not here; getVideoPath may extract
        // the packaged video to disk on its first call.
        if (StringHelper.isBlank(entity.getVideoPath()) || StringHelper.isNotBlank(entity.getImagePath())){
            return;
        }
        if (isVsync) {
            long timeUs = trackDecoder.outputTimeUs();
            this.surfaceReceiver.updateSurfaceTexImage(timeUs);
            // Restores the default framebuffer after the receiver's update.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        } else {

            // A seek still pending after the queued seek tasks ran is applied here with the
            // non-waiting flag, then cleared.
            if (pendingSeekTimeUs != -1) {
                trackDecoder.seekTo(pendingSeekTimeUs, false);
                pendingSeekTimeUs = -1;
            }


            // 判断assget是否需渲染当前帧
            if (entity.imageAsset != null) {
                // The image asset's range wins when both assets exist.
                if (receiver.getCurrentFame()< entity.imageAsset.startFrame() || receiver.getCurrentFame() > entity.imageAsset.endFrame()) {
                    return;
                }
            } else if (entity.videoAsset != null) {
                if (receiver.getCurrentFame()< entity.videoAsset.startFrame() || receiver.getCurrentFame() > entity.videoAsset.endFrame()) {
                    return;
                }
            }

            if (entity.imageAsset != null) {
                // Reaching the end frame rewinds to the start and shows frame 0; clearing the
                // anchor makes timing restart from the next drawn frame.
                if (receiver.getCurrentFame() == entity.imageAsset.endFrame()) {
                    this.lastStartTimeNs = -1;
                    trackDecoder.reset();
                    trackDecoder.seekTo(0, true);
                    surfaceReceiver.updateSurfaceTexImage(0);
                    return;
                }
            } else if (entity.videoAsset != null) {
                if (receiver.getCurrentFame() == (int) entity.videoAsset.endFrame()) {
                    this.lastStartTimeNs = -1;
                    trackDecoder.reset();
                    trackDecoder.seekTo(0, true);
                    surfaceReceiver.updateSurfaceTexImage(0);
                    return;
                }
            }

            if (lastStartTimeNs == -1) lastStartTimeNs = receiver.getCurrentTimeNN();
            long timeNs = trackDecoder.outputTimeUs();
            timeNs *= 1000;
            // Clamped at 0 so a receiver time earlier than the anchor never makes dt negative.
            long dtNs = Math.max((receiver.getCurrentTimeNN() - lastStartTimeNs), 0);
            // A zero output time always renders, which lets the first frame after a reset or seek
            // appear without waiting.
            if (timeNs == 0 || timeNs <= dtNs) {
                videoRender.render();
                this.surfaceReceiver.updateSurfaceTexImage(timeNs / 1000);
            }
            // GL errors are reported through the error callback instead of being thrown.
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) {
                if (errorCallback != null) errorCallback.onError(new TuSdkEvaException(glError));
            }
        }

    }




    /**
     * Requires the surface receiver to exist, since the output framebuffer is sized here from the
     * track's natural size. An invalid data source is only reported and setup continues; the
     * method returns false only when there is no video track.
     */
    private boolean initDecoder() {
        TuSdkMediaDataSource dataSource = new TuSdkMediaDataSource(entity.getVideoPath());
        if (!dataSource.isValid()) {
            if (errorCallback != null)
                errorCallback.onError(new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_INVALID, "video path is not invalid!"));
        }
        AVAssetDataSource assetDataSource = new AVAssetDataSource(dataSource);

        List<AVAssetTrack> videoTracks = assetDataSource.tracksWithMediaType(AVMediaType.AVMediaTypeVideo);
        if (videoTracks.size() == 0) {
            TLog.e("%s No tracks are available in the data source.", entity.getVideoPath());
            return false;
        }

        // A replaced video gets a new decoder and Surface: the previous ones are released first.
        if (trackDecoder != null) trackDecoder.reset();
        if (surface != null) surface.release();
        trackOutputSource = new AVAssetTrackPipeMediaExtractor(videoTracks);
        surfaceReceiver.genOutputFrameBuffer(trackOutputSource.inputTrack().naturalSize());
        surfaceTexture = surfaceReceiver.requestSurfaceTexture();
        // The listener does nothing: frames are latched by explicit updateSurfaceTexImage calls
        // from draw, loadToTexture and asset-update tasks.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            }
        });
        surface = new Surface(surfaceTexture);
        trackDecoder = new AVAssetTrackCodecDecoder(trackOutputSource);


        trackDecoder.setOutputSurface(surface);
        // videoRender receives the decoder's format changes and drives renderOutputBuffer.
        trackDecoder.addTarget(videoRender);
        return true;
    }

    /**
     * Only valid after loadToTexture or an asset-update task has created the surface receiver.
     */
    public void setEnableClip(boolean clip){
        surfaceReceiver.setEnableClip(clip);
    }

    public void play() {
        // Drops seek tasks not yet run; a pendingSeekTimeUs already set is left for draw.
        this.seekTasks.clear();
    }

    /**
     * Converts a composition frame index to a decoder time relative to the asset's start frame.
     * Example: start frame 10, frame 35 and a frame duration of 40,000,000 ns give 25 × 40,000,000
     * = 1,000,000,000 ns, or 1,000,000 µs. Out-of-range frames, a missing decoder or an unknown
     * frame duration are ignored.
     */
    public void seek(long frameIndex) {
        if (trackDecoder == null) {
            return;
        }

        if (entity.imageAsset != null) {
            if (frameIndex < entity.imageAsset.startFrame()) {
                return;
            }
            if (frameIndex > entity.imageAsset.endFrame()) {
                return;
            }
        } else if (entity.videoAsset != null) {
            if (frameIndex < entity.videoAsset.startFrame()) {
                return;
            }
            if (frameIndex > entity.videoAsset.endFrame()) {
                return;
            }
        }

        if (this.frameDuration == 0) {
            TLog.w("resource is not loaded .");
            return;
        }
        pendingSeekTimeUs = (long) ((long) ((frameIndex - (entity.imageAsset != null ? entity.imageAsset.startFrame() : entity.videoAsset.startFrame())) * this.frameDuration) / 1000F);
        // LinkedBlockingQueue.add throws when the capacity of 3 is full, so the oldest seek is
        // dropped first.
        if (seekTasks.size() == 3) {
            seekTasks.poll();
        }
        seekTasks.add(new Runnable() {
            @Override
            public void run() {
                // Each task reads the target at run time, so queued tasks all seek to the latest
                // request. The target is cleared only if no newer seek arrived meanwhile, and
                // later tasks then return early.
                if (pendingSeekTimeUs == -1) {
                    return;
                }
                final long theTarget = pendingSeekTimeUs;
                trackDecoder.seekTo(theTarget, true);
                if (pendingSeekTimeUs == theTarget) {
                    pendingSeekTimeUs = -1;
                }
            }
        });
    }

    /**
     * Returns the output framebuffer's texture id, or -1 when there is no entity, no asset, or
     * decoder setup fails. The copy output and its framebuffer (sized by getRenderSize) are
     * created once. Without a replacement video, an image asset is shown through the crop filter
     * and a video asset is decoded. A replacement video is decoded with the output sized from
     * whichever asset exists.
     */
    @Override
    public int loadToTexture() {
        if (entity == null) {
            TLog.e("[error] %s load entity is null !!!", TuSdkEvaVideoRender.class.getSimpleName());
            return -1;
        }
        if (entity.imageAsset == null && entity.videoAsset == null) {
            TLog.e("[error] %s load entity eva image && video asset is null !!!", TuSdkEvaVideoRender.class.getSimpleName());
            return -1;
        }

        if (copyTextureOutput == null) {
            copyTextureOutput = new SelesCopyTextureOutput();
            outputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, getRenderSize(), new SelesFramebuffer.SelesTextureOptions());
            copyTextureOutput.setOutputFrameBuffer(outputFramebuffer);
        }

        if (StringHelper.isBlank(entity.videoPath)) {
            if (entity.imageAsset != null) {
                try {

                    // The filter is built once; later changes reach it through onAssetUpdate and
                    // onCropRectUpdata.
                    if (cropFilter == null) {
                        Bitmap bm = entity.loadImageAssetBitmap();
                        TuSdkSize size = TuSdkSize.create(entity.imageAsset.width(), entity.imageAsset.height());
                        cropFilter = new SelesImageCropFilter();
                        cropFilter.onInitOnGLThread();
                        cropFilter.setOutputSize(size);
                        cropFilter.setCropRecrF(entity.cropRectF);
                        cropFilter.addTarget(copyTextureOutput);
                        cropFilter.subBitmap(bm);
                        // The filter pushes its frame into the copy output only when the next draw
                        // drains the render queue, so the returned texture is filled then.
                        postRenderTask(new Runnable() {
                            @Override
                            public void run() {
                                cropFilter.newFrameReady(0, 0);
                            }
                        });
                    }
                    return outputFramebuffer.getTexture();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    TLog.e(exception);
                }


            } else if (entity.videoAsset != null) {
                if (surfaceReceiver == null) {
                    initSurfaceReceiver();
                    if (!initDecoder()) {
                        TLog.e("init video render decodec failed !!!");
                        return -1;
                    }
                    surfaceReceiver.setInputSize(trackOutputSource.inputTrack().naturalSize());
                    surfaceReceiver.setInputRotation(trackOutputSource.inputTrack().orientation());
                    surfaceReceiver.setOutputSize(TuSdkSize.create(entity.videoAsset.width(), entity.videoAsset.height()));
                    surfaceReceiver.setCropRect(entity.cropRectF);
                }
                // Pulls decoder output and latches the SurfaceTexture twice, so the texture holds
                // a decoded frame before the first draw.
                for (int i = 0; i < 2; i++) {
                    videoRender.render();
                    long timeNs = surfaceReceiver.getSurfaceTexTimestampNs();
                    this.surfaceReceiver.updateSurfaceTexImage(timeNs);
                    videoRender.render();
                }
                return outputFramebuffer.getTexture();
            }
        }

        // Reached for a replacement video, or for an image slot whose crop filter setup threw.
        if (surfaceReceiver == null) {
            initSurfaceReceiver();
            if (!initDecoder()) {
                TLog.e("init video render decodec failed !!!");
                return -1;
            }

            surfaceReceiver.setInputSize(trackOutputSource.inputTrack().naturalSize());
            surfaceReceiver.setInputRotation(trackOutputSource.inputTrack().orientation());
            if (entity.imageAsset != null) {
                surfaceReceiver.setOutputSize(TuSdkSize.create(entity.imageAsset.width(), entity.imageAsset.height()));
            } else if (entity.videoAsset != null) {
                surfaceReceiver.setOutputSize(TuSdkSize.create(entity.videoAsset.width(), entity.videoAsset.height()));
            }
            surfaceReceiver.setCropRect(entity.cropRectF);
        }
        for (int i = 0; i < 2; i++) {
            videoRender.render();
            long timeNs = surfaceReceiver.getSurfaceTexTimestampNs();
            this.surfaceReceiver.updateSurfaceTexImage(timeNs);
            videoRender.render();
        }

        return outputFramebuffer.getTexture();
    }

    /**
     * In alpha mode the receiver feeds the normal filter, then the alpha filter; otherwise it
     * feeds the copy output through a crop coordinate builder at render size. If the copy output
     * does not exist yet, no copy target is attached.
     */
    private void initSurfaceReceiver(){
        SelesVerticeCoordinateCropBuilderImpl builder = new SelesVerticeCoordinateCropBuilderImpl(false);
        surfaceReceiver = new SelesSurfaceReceiver();
        if (alphaVideoMode) {
            if(normalFilter == null){
                normalFilter = new TuSDKNormalFilter();
            }
            if(alphaVideoFilter == null){
                alphaVideoFilter = new SelesAlphaVideoFilter(alphaDirection);
            }
            surfaceReceiver.addTarget(normalFilter);
            normalFilter.addTarget(alphaVideoFilter);
            if (copyTextureOutput != null) alphaVideoFilter.addTarget(copyTextureOutput);
        }else {
            surfaceReceiver.setTextureCoordinateBuilder(builder);
            surfaceReceiver.setOutputSize(getRenderSize());
            if (copyTextureOutput != null) surfaceReceiver.addTarget(copyTextureOutput);
        }


        surfaceReceiver.initInGLThread();
    }


    /**
     * Runs once; the flag turns later calls into no-ops. It stops decoding, destroys every GL
     * object created above and drops the decoder-side references.
     */
    @Override
    public synchronized void release() {
        if (released) {
            return;
        }
        if (this.videoRender!=null){
            this.videoRender.release();
        }
        if (this.trackOutputSource != null) {
            this.trackOutputSource.reset();
        }
        if (trackDecoder != null) {
            this.trackDecoder.reset();
        }
        if (surfaceReceiver != null) {
            this.surfaceReceiver.destroy();
        }
        if (cropFilter != null) {
            cropFilter.destroy();
        }
        // Destroying the copy output unlocks its framebuffer, which goes back to the shared cache.
        if (copyTextureOutput != null) {
            copyTextureOutput.destroy();
        }
        if (normalFilter != null) {
            normalFilter.destroy();
        }
        if (alphaVideoFilter != null) {
            alphaVideoFilter.destroy();
        }

        this.videoRender = null;
        this.trackOutputSource = null ;
        this.surfaceReceiver = null;
        this.surfaceTexture = null;
        released = true;
    }

    /**
     * Called by the entity after a path change. With no replacement video it creates or refreshes
     * the crop filter from the entity's current bitmap and posts a redraw. With a replacement
     * video it posts a task that rebuilds the decoder, and the receiver if needed, during the next
     * draw.
     */
    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity base) {
        if (StringHelper.isBlank(((TuSdkEvaVideoEntity) base).videoPath)) {
            TuSdkEvaVideoEntity evaVideoEntity = ((TuSdkEvaVideoEntity) base);
            // Creation here depends on a video asset being present, unlike loadToTexture, which
            // checks the image asset.
            if (cropFilter == null && base.videoAsset != null) {
                Bitmap bm = evaVideoEntity.loadImageAssetBitmap();
                TuSdkSize size = TuSdkSize.create(evaVideoEntity.videoAsset.width(),evaVideoEntity.videoAsset.height());
                cropFilter = new SelesImageCropFilter();
                cropFilter.onInitOnGLThread();
                cropFilter.setOutputSize(size);
                cropFilter.setCropRecrF(evaVideoEntity.cropRectF);
                cropFilter.addTarget(copyTextureOutput);
                cropFilter.subBitmap(bm);

                postRenderTask(new Runnable() {
                    @Override
                    public void run() {
                        cropFilter.newFrameReady(0, 0);
                    }
                });
            } else if (cropFilter != null) {
                Bitmap bm = evaVideoEntity.loadImageAssetBitmap();
                cropFilter.setCropRecrF(base.cropRectF);
                cropFilter.subBitmap(bm);

                postRenderTask(new Runnable() {
                    @Override
                    public void run() {
                        cropFilter.newFrameReady(0, 0);
                    }
                });
            }

        } else {
            postRenderTask(new Runnable() {
                @Override
                public void run() {
                    if (surfaceReceiver == null) {
                        initSurfaceReceiver();
                    }

                    if (!initDecoder()) {
                        TLog.e("init video render decodec failed !!!");
                        return;
                    }
                    surfaceReceiver.setInputSize(trackOutputSource.inputTrack().naturalSize());
                    surfaceReceiver.setInputRotation(trackOutputSource.inputTrack().orientation());
                    if (entity.imageAsset != null) {
                        surfaceReceiver.setOutputSize(TuSdkSize.create(entity.imageAsset.width(), entity.imageAsset.height()));
                    }
                    if (entity.videoAsset != null) {
                        surfaceReceiver.setOutputSize(TuSdkSize.create(entity.videoAsset.width(), entity.videoAsset.height()));
                    }
                    surfaceReceiver.setCropRect(entity.cropRectF);

                    // Renders and latches once so the new video shows a frame without waiting for
                    // draw timing.
                    videoRender.render();
                    long timeNs = surfaceReceiver.getSurfaceTexTimestampNs();
                    surfaceReceiver.updateSurfaceTexImage(timeNs);
                    videoRender.render();
                }
            });


        }
    }

    /**
     * Computed once and cached, so later changes to mode or direction do not resize it. In alpha
     * mode an image asset is halved along the split: 720×1280 with HORIZONTAL gives 360×1280, and
     * with VERTICAL gives 720×640. A video asset keeps its full size, and with no asset the size
     * stays null.
     */
    private TuSdkSize getRenderSize() {
        if (this.renderSize == null) {
            if(alphaVideoMode){
                if (entity.imageAsset != null) {
                    this.renderSize = TuSdkSize.create(
                            (alphaDirection == SelesAlphaVideoFilter.Direction.HORIZONTAL)? entity.imageAsset.width() / 2 : entity.imageAsset.width(),
                            (alphaDirection == SelesAlphaVideoFilter.Direction.VERTICAL)? entity.imageAsset.height() / 2 : entity.imageAsset.height()
                    );
                } else {
                    if (entity.videoAsset != null) {
                        this.renderSize = TuSdkSize.create(entity.videoAsset.width(), entity.videoAsset.height());
                    }
                }
            }else{
                if (entity.imageAsset != null) {
                    this.renderSize = TuSdkSize.create(entity.imageAsset.width(), entity.imageAsset.height());
                } else {
                    if (entity.videoAsset != null) {
                        this.renderSize = TuSdkSize.create(entity.videoAsset.width(), entity.videoAsset.height());
                    }
                }
            }
        }
        return this.renderSize;
    }


    /**
     * The receiver crop changes immediately, while the still-image filter is redrawn by a task on
     * the next draw.
     */
    @Override
    public void onCropRectUpdata(RectF cropRectF) {
        if (surfaceReceiver != null) {
            surfaceReceiver.setCropRect(cropRectF);
        }
        if (cropFilter != null) {
            cropFilter.setCropRecrF(cropRectF);
            postRenderTask(new Runnable() {
                @Override
                public void run() {
                    cropFilter.newFrameReady(0, 0);
                }
            });
        }
    }

    /**
     * Each render owns a process queue; release stops that queue before resetting.
     */
    private abstract class InternalRender {
        AVMediaProcessQueue processQueue = new AVMediaProcessQueue();

        public abstract void render();

        public abstract void reset();

        public void release() {
            this.processQueue.quit();
            this.reset();
        }
    }

    /**
     * Decoder target: frames arrive through the Surface, so only format changes are handled,
     * updating the receiver's input size, codec crop and rotation.
     */
    class VideoRender extends InternalRender implements AVAssetTrackSampleBufferOutput.AVAssetTrackSampleBufferInput {
        @Override
        public void newFrameReady(AVSampleBuffer buffer) {
        }

        @Override
        public void outputFormatChaned(MediaFormat mediaFormat, AVAssetTrack codecTrack) {
            videoInfo = new TuSdkVideoInfo(mediaFormat);
            videoInfo.setCorp(mediaFormat);
            surfaceReceiver.setInputSize(videoInfo.codecSize);
            surfaceReceiver.setPreCropRect(videoInfo.codecCrop);
            surfaceReceiver.setInputRotation(codecTrack.orientation());
        }

        @Override
        public void render() {
            if (trackDecoder == null) {
                TLog.w("%s : play paused", this);
                return;
            }
            // When the decoder cannot deliver an output buffer, it is reset.
            if (!trackDecoder.renderOutputBuffer()) {
                resetVideoRender();
            }
        }

        @Override
        public void reset() {
            if (trackDecoder != null) {
                trackDecoder.reset();
            }
        }
    }

    private void resetVideoRender() {
        if (trackDecoder == null) {
            return;
        }
        this.videoRender.reset();

    }

    /**
     * Runs every queued task; tasks posted while draining are run in the same pass because the
     * loop checks emptiness again.
     */
    protected void runPendingRenders() {
        while (!renderTasks.isEmpty()) {
            try {
                (renderTasks.take()).run();
            } catch (InterruptedException e) {
                TLog.e(e, "SelesOutput: %s", getClass());
            }
        }
    }

    protected void runPendingSeeks() {
        while (!seekTasks.isEmpty()) {
            try {
                seekTasks.take().run();
            } catch (InterruptedException e) {
                TLog.e(e, "SelesOutput: %s", getClass());
            }
        }
    }

    /**
     * Null tasks are ignored; others wait for the next draw.
     */
    protected void postRenderTask(final Runnable task) {
        if (task == null) {
            return;
        }
        synchronized (renderTasks) {
            renderTasks.add(task);
        }
    }
}
