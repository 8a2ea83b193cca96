/*
 * Renders one video or image layer of an animation into an output texture. For a video asset,
 * loadToTexture builds a YUV receiver chain, optionally through an alpha filter, plus a decoder.
 * Each draw then decodes a frame only when playback time has caught up, and it rewinds near the
 * asset's last frame. For an image asset, a crop filter draws the bitmap and redraws it when the
 * crop or asset changes. Work posted from other calls waits in two queues that draw empties first:
 * general tasks, then up to three seek tasks that all seek to the newest pending target.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.codec.warp.TuSdkCodecFrame;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.event.TuSdkEvaCropRectUpdataCallback;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;
import org.lasque.tusdk.receiver.SelesYUVFrameReceiver;
import org.lasque.tusdk.utils.TuSdkEvaErrorEnum;
import org.lasque.tusdk.utils.TuSdkEvaException;

public class TuSdkEvaSoftVideoRender extends TuSdkEvaRender implements TuSdkEvaCropRectUpdataCallback {

    private TuSdkEvaVideoEntity entity;
    /**
     * Built on the first load for image assets only, then kept so crop and asset updates can
     * redraw into the same output.
     */
    private SelesImageCropFilter imageCropFilter;
    /**
     * Last stage of every chain. It holds outputFramebuffer, whose texture loadToTexture returns.
     */
    private SelesCopyTextureOutput copyOutput;
    private TuSdkSize outputSize;

    /**
     * Playback time of the first frame drawn in the current pass, or -1 when unset. It goes back
     * to -1 on each rewind near the last frame.
     */
    private long startTimeNN = -1;
    private long frameDuration  = 0;
    /**
     * Pending seek target, or -1 for none. seek writes it, and the seek task or draw clears it
     * once applied.
     */
    private long pendingSeek = -1;
    private boolean released = false;

    /**
     * renderTasks has no bound, while seekTasks holds at most three, which seek() respects by not
     * queueing when the size is above two.
     */
    private BlockingQueue<Runnable> renderTasks;
    private LinkedBlockingQueue<Runnable> seekTasks;

    /**
     * A video asset update clears this, so the next frame sets up the receiver again.
     */
    private boolean receiverInitialized;
    private SelesYUVFrameReceiver yuvReceiver;
    private TuSdkMediaAcqFrameDeCodec decoder;
    private long frameIndex = 0;
    private boolean useSoftCodec = false;
    private SelesAlphaVideoFilter alphaFilter;

    /**
     * Alpha mode routes frames through alphaFilter and, for image assets, changes the output size.
     */
    private boolean alphaMode = false;
    private SelesAlphaVideoFilter.Direction alphaDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;
    private SelesFramebuffer outputFramebuffer;

    /**
     * Registers for path and crop updates and gives this render fresh, empty queues, which drops
     * any queued work.
     */
    public void setEvaVideoEntity(TuSdkEvaVideoEntity videoEntity) {
        this.entity = videoEntity;
        this.entity.setEvaAssetPathUpdateCallback(this);
        this.entity.setCropRectUpdataCallbackt(this);
        renderTasks = new LinkedBlockingQueue<Runnable>();
        seekTasks = new LinkedBlockingQueue<Runnable>(3);
    }

    public void setEvaAlphaVideoEntity(SelesAlphaVideoFilter.Direction direction, TuSdkEvaVideoEntity videoEntity) {
        this.alphaMode = true;
        this.alphaDirection = direction;

        setEvaVideoEntity(videoEntity);
    }

    public TuSdkEvaVideoEntity getEvaVideoEntity() {
        return entity;
    }
    
    public void setFrameDuration(long frameDurationNN) {
        frameDuration = frameDurationNN;
    }

    @Override
    public void setUseSoftCodec(boolean softCodec) {
        useSoftCodec = softCodec;
    }

    @Override
    public void draw (final boolean isSeek, TuSdkEvaReceiver receiver) {
        if (entity == null) {
            TLog.e("[error] draw video entity is null !!!");
            return;
        }
        // 异步队列
        runPendingTasks();

        runSeekTasks();

        this.frameDuration = receiver.getFrameDuration();
        // Image-only layers stop here, since the crop filter draws their texture rather than each
        // draw.
        if (StringHelper.isBlank(entity.getVideoPath())) {
            return;
        }
        if (isSeek) {
            // While seeking, the default framebuffer is bound and nothing is decoded.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            TLog.d("[debug] is seeking ... ");
            return;
        }
        // pendingSeek is frameDuration time divided by 1000, so multiplying by 1000 gives the
        // decoder time. Targets at or past vDuration seek to zero instead.
        if (pendingSeek != -1) {
            if (pendingSeek * 1000l < decoder.getMediaFormat().vDuration) {
                decoder.seek(false, pendingSeek * 1000l, 1);
            } else {
                decoder.seek(false, 0, 1);
            }
            pendingSeek = -1;
        }
        // Frames outside the asset's start and end frames draw nothing, so the texture keeps its
        // last content.
        if (this.entity.imageAsset != null) {
            if (receiver.getCurrentFame() < this.entity.imageAsset.startFrame() || receiver.getCurrentFame() > this.entity.imageAsset.endFrame()) return;
        } else if (this.entity.videoAsset != null) {
            if (receiver.getCurrentFame() < this.entity.videoAsset.startFrame() || receiver.getCurrentFame() > this.entity.videoAsset.endFrame()) return;
        }

        // Within one frame of the end, the decoder rewinds and the clock resets, so the next pass
        // through the range starts from the video's beginning.
        if (this.entity.imageAsset != null) {
            float sub = Math.abs(receiver.getCurrentFame() - this.entity.imageAsset.endFrame());
            if(sub <= 1f) {
                startTimeNN = -1;
                decoder.seek(false, 0, 1);
                return;
            }
        } else if (this.entity.videoAsset != null) {
            float sub = Math.abs(receiver.getCurrentFame() - this.entity.videoAsset.endFrame());
            if(sub <= 1f) {
                startTimeNN = -1;
                decoder.seek(false, 0, 1);
                return;
            }
        }

        // The clock starts at the first drawn frame, so decoder time is compared with the time
        // since this layer began.
        if(startTimeNN == -1){
            startTimeNN = receiver.getCurrentTimeNN();
        }
        long currentTimeNN = decoder.getTimeNN();
        long rendeTimeNN =  Math.max(receiver.getCurrentTimeNN() - startTimeNN, 0);
        // A frame is decoded only when the decoder is not ahead of elapsed time, and decoder time
        // 0 always decodes. Example: start 1,000,000,000 and now 1,040,000,000 give 40,000,000
        // elapsed, so a decoder at 80,000,000 waits.
        if(currentTimeNN != 0 && currentTimeNN > rendeTimeNN) {
            TLog.d("[debug] not in render time range   %s --  %s", currentTimeNN, rendeTimeNN);
        } else {
            renderNextFrame();
        }
        // A GL error left by this draw is reported through errorCallback and the draw is not
        // retried.
        int glError = GLES20.glGetError();
        if(glError != GLES20.GL_NO_ERROR) {
            if (errorCallback != null) errorCallback.onError(new TuSdkEvaException(glError));
        }
    }

    /**
     * An invalid path is reported through errorCallback, but init is still attempted. A non-zero
     * init result is reported and returns false.
     */
    private synchronized boolean initDecoder () {
        if (!new TuSdkMediaDataSource(entity.getVideoPath()).isValid() && errorCallback != null) {
            errorCallback.onError(new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_INVALID, "video path is not invalid!"));
        }
        // A new asset replaces the decoder: the previous one is destroyed first.
        if (decoder != null) decoder.destroy();
        decoder = new TuSdkMediaAcqFrameDeCodec();

        // The second argument is 0 with the soft codec and 1 otherwise.
        int result = decoder.initDeCodec(entity.getVideoPath(), useSoftCodec ? 0 : 1, TuSdkCodecMediaEnums.AVStreamType.AV_VIDEO_STREAM);
        if (result != 0) {
            if (errorCallback != null) errorCallback.onError(new TuSdkEvaException(result));
            return false;
        }
        return true;
    }

    /**
     * Skips empty handles until a frame arrives or the decoder ends, and draws nothing if the end
     * gives no frame. Synchronized with release and initDecoder, so the decoder is not swapped or
     * destroyed mid-frame.
     */
    private synchronized void renderNextFrame() {
        long frame = decoder.takeOneFrame();
        while (frame == 0 && !decoder.isEndOfFrame()) {
            frame = decoder.takeOneFrame();
        }
        if (frame == 0) {
            return;
        }
        // The receiver is set up from the first frame, and again after a video asset update. Pixel
        // format 0 maps to 420P and 1 to 420SP; anything else is logged and keeps 420P. Color range
        // codes outside 0–3 keep 601.
        if (!receiverInitialized) {
            int width = TuSdkCodecFrame.getWidth(frame);
            int height = TuSdkCodecFrame.getHeight(frame);
            int fmt = TuSdkCodecFrame.getFramePixelFormat(frame);
            SelesYUVFrameReceiver.PixRange range = SelesYUVFrameReceiver.PixRange.YUV_420P;
            if (fmt == 0) {
                range = SelesYUVFrameReceiver.PixRange.YUV_420P;
            } else if (fmt == 1) {
                range = SelesYUVFrameReceiver.PixRange.YUV_420SP;
            } else {
                TLog.e("[error] not support pixel format : %s", fmt);
            }
            int colorForamt = TuSdkCodecFrame.getYUVColorRange(frame);
            SelesYUVFrameReceiver.YuvColorRange colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_601;
            switch (colorForamt) {
                case 0:
                    colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_601;
                    break;
                case 1:
                    colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_601_full;
                    break;
                case 2:
                    colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_709;
                    break;
                case 3:
                    colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_709_full;
                    break;
                default:
                    break;
            }

            yuvReceiver.initReceiver(range, fmt == 23, colorRange, TuSdkSize.create(width, height));
            receiverInitialized = true;
        }

        // The frame is pushed into the receiver chain, which draws through to copyOutput.
        yuvReceiver.renderYUVDataInGLThread(frame);
    }

    /**
     * Drops seeks that have not run yet. A pendingSeek already set is still applied by the next
     * draw.
     */
    public void play() {
        seekTasks.clear();
    }

    /**
     * Frames outside the asset range are ignored, and nothing happens until draw has set
     * frameDuration. The target is stored before the queue and duration checks, so even when no
     * task is queued the next draw applies it.
     */
    public void seek(long f) {
        if (this.entity.imageAsset != null) {
            if (f < this.entity.imageAsset.startFrame()) return;
            if (f > this.entity.imageAsset.endFrame()) return;
        } else if (this.entity.videoAsset != null) {
            if (f < this.entity.videoAsset.startFrame()) return;
            if (f > this.entity.videoAsset.endFrame()) return;
        }
        if (frameDuration == 0) {
            TLog.w("resource is not loaded .");
            return;
        }

        if (this.entity.imageAsset != null) {
            // Example: startFrame 10, f 60 and frameDuration 40,000,000 give 50 * 40,000,000 /
            // 1000 = 2,000,000.
            pendingSeek = (long) ((long) ((f - this.entity.imageAsset.startFrame()) * frameDuration) / 1000f);
        } else if (this.entity.videoAsset != null) {
            pendingSeek = (long) ((long) ((f - this.entity.videoAsset.startFrame()) * frameDuration) / 1000f);
        }

        if (seekTasks.size() > 2) return;

        if (decoder != null &&
                decoder.getMediaFormat() != null &&
                pendingSeek * 1000l > (decoder.getMediaFormat().vDuration)) {
            return;
        }
        // The task reads pendingSeek when it runs, so all queued tasks seek to the newest target.
        // It clears the target only if no newer one arrived, which also keeps draw from seeking
        // again.
        seekTasks.add(new Runnable() {
            @Override
            public void run() {
                if (pendingSeek == -1) return;
                long seekTimeUs = pendingSeek;
                TuSdkMediaAcqFrameDeCodec localDecoderCodec = decoder;
                if (localDecoderCodec != null) {
                    localDecoderCodec.seek(false, seekTimeUs * 1000l, 1);
                }

                if (pendingSeek == seekTimeUs) pendingSeek = -1;
            }
        });
    }

    /**
     * Returns the output texture, or -1 when there is no entity or asset, the image fails to load
     * or decoder init fails.
     * The output framebuffer is fetched once, at the asset's output size.
     */
    @Override
    public int loadToTexture() {
        if (entity == null) {
            TLog.e("[error] %s load entity is null !!!", "TuSdkEvaVideoRender");
            return -1;
        }
        if (entity.imageAsset == null && entity.videoAsset == null) {
            TLog.e("[error] %s load entity eva image/video asset is null !!!", "TuSdkEvaVideoRender");
            return -1;
        }

        // The copy output and its cached framebuffer are made on the first call and reused until
        // release.
        if (copyOutput == null) {
            copyOutput = new SelesCopyTextureOutput();
            outputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, getOutputSize(), new SelesFramebuffer.SelesTextureOptions());
            copyOutput.setOutputFrameBuffer(outputFramebuffer);
        }

        if (StringHelper.isBlank(this.entity.videoPath)) {
            if (this.entity.imageAsset != null) {
                try {
                    // The bitmap is loaded and drawn once. The queued newFrameReady runs in the
                    // next draw's pending tasks, so the texture fills then, not here.
                    if (imageCropFilter == null) {
                        Bitmap bitmap = entity.loadImageAssetBitmap();
                        TuSdkSize outputSize = getOutputSize();
                        imageCropFilter = new SelesImageCropFilter();
                        imageCropFilter.onInitOnGLThread();
                        imageCropFilter.setOutputSize(outputSize);
                        imageCropFilter.setCropRecrF(this.entity.cropRectF);
                        imageCropFilter.subBitmap(bitmap);
                        imageCropFilter.addTarget(copyOutput);
                        queueTask(new Runnable() {
                            @Override
                            public void run() {
                                imageCropFilter.newFrameReady(0, 0);
                            }
                        });
                    }

                    return outputFramebuffer.getTexture();
                } catch (Exception e) {
                    e.printStackTrace();
                    TLog.e(e);
                    return -1;
                }
            } else if (this.entity.videoAsset != null) {
                // A non-null receiver means the chain and decoder were already set up, so later
                // calls only decode.
                if (yuvReceiver == null) {
                    createReceiver();

                    if (!initDecoder()) {
                        TLog.e("init video render decodec failed !!!");
                        return -1;
                    }
                }


                // Each call decodes up to two frames into the output before returning its texture.
                for (int i = 0; i < 2; i++) {
                    renderNextFrame();
                }
                return outputFramebuffer.getTexture();
            }
        }

        // Reached when videoPath is set, whatever kind of asset the entity has.
        if (yuvReceiver == null) {
            createReceiver();

            if (!initDecoder()) {
                TLog.e("init video render decodec failed !!!");
                return -1;
            }
        }
        for (int i = 0; i < 2; i++) {
            renderNextFrame();
        }

        return outputFramebuffer.getTexture();
    }

    /**
     * In alpha mode, frames pass from the receiver to alphaFilter to copyOutput, and the filter is
     * reused across receivers. Otherwise the receiver is sized to the output and feeds copyOutput
     * directly.
     */
    private void createReceiver() {
        yuvReceiver = new SelesYUVFrameReceiver();
        if (alphaMode) {
            if (alphaFilter == null) {
                alphaFilter = new SelesAlphaVideoFilter(alphaDirection);
            }
            if (!alphaMode) {
                yuvReceiver.setOutputSize(getOutputSize());
            }
            yuvReceiver.addTarget(alphaFilter);
            alphaFilter.addTarget(copyOutput);
        } else {
            yuvReceiver.setOutputSize(getOutputSize());
            yuvReceiver.addTarget(copyOutput);
        }
    }

    /**
     * Computed once and cached. For alpha image assets, horizontal halves the width and vertical
     * halves the height, so 720x1280 horizontal gives 360x1280. Alpha video and non-alpha assets
     * use the full asset size, and with no asset the value stays null.
     */
    private TuSdkSize getOutputSize() {
        if (outputSize == null) {
            if (alphaMode) {
                if (this.entity.imageAsset != null) {
                    outputSize = TuSdkSize.create((alphaDirection == SelesAlphaVideoFilter.Direction.HORIZONTAL ? this.entity.imageAsset.width() / 2 : this.entity.imageAsset.width()),
                            (alphaDirection == SelesAlphaVideoFilter.Direction.VERTICAL ? this.entity.imageAsset.height() / 2 : this.entity.imageAsset.height()));
                } else if (this.entity.videoAsset != null) {
                    outputSize = TuSdkSize.create(this.entity.videoAsset.width(), this.entity.videoAsset.height());
                }
            } else {
                if (this.entity.imageAsset != null) {
                    outputSize = TuSdkSize.create(this.entity.imageAsset.width(), this.entity.imageAsset.height());
                } else if (this.entity.videoAsset != null) {
                    outputSize = TuSdkSize.create(this.entity.videoAsset.width(), this.entity.videoAsset.height());
                }
            }
        }
        return outputSize;
    }

    @Override
    public synchronized void release () {
        if (released) return;
        try {
            if (decoder != null) {
                decoder.destroy();
                decoder = null;
            }
            if (yuvReceiver != null) {
                yuvReceiver.release();
                yuvReceiver = null;
            }

            if (imageCropFilter != null) {
                imageCropFilter.destroy();
            }
            // Destroying the copy output unlocks its framebuffer, which goes back to the shared cache.
            if (copyOutput != null) {
                copyOutput.destroy();
                copyOutput = null;
            }
            if (alphaFilter != null) {
                alphaFilter.destroy();
            }
            released = true;

        } catch (Exception e) {
            TLog.e( "%s release error %s", "TuSdkEvaVideoRender", e);
        }
    }

    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity entity) {
        // For image assets, the existing crop filter takes the new bitmap and crop and redraws on
        // the next draw; with no filter yet, loadToTexture builds one later. For video assets, the
        // decoder swap runs as a queued task in the next draw.
        if (StringHelper.isBlank(((TuSdkEvaVideoEntity)entity).videoPath)) {
            if (imageCropFilter != null) {
                Bitmap bitmap = ((TuSdkEvaVideoEntity)entity).loadImageAssetBitmap();
                imageCropFilter.setCropRecrF(entity.cropRectF);
                imageCropFilter.subBitmap(bitmap);
                queueTask(new Runnable() {
                    @Override
                    public void run() {
                        imageCropFilter.newFrameReady(0, 0);
                    }
                });
            }
        } else {
            queueTask(new Runnable() {
                @Override
                public void run() {
                    if (yuvReceiver == null) createReceiver();
                    // The new video may differ in size, pixel format or color range.
                    receiverInitialized = false;
                    if (!initDecoder()) {
                        TLog.e("init video render decodec failed !!!");
                        return;
                    }
                    renderNextFrame();
                }
            });
        }
    }

    /**
     * 运行需要在GLThread运行的任务
     */
    protected void runPendingTasks()
    {
        // Runs on the draw caller. isEmpty is checked first, so take() does not block when this is
        // the only consumer.
        while (!renderTasks.isEmpty())
        {
            try
            {
                renderTasks.take().run();
            }
            catch (InterruptedException e)
            {
                TLog.e(e, "SelesOutput: %s", getClass());
            }
        }
    }

    /**
     * 运行Seek任务
     */
    protected void runSeekTasks()
    {
        // Runs after runPendingTasks in draw, so a seek sees any decoder replaced by a queued
        // asset update.
        while (!seekTasks.isEmpty())
        {
            try
            {
                seekTasks.take().run();
            }
            catch (InterruptedException e)
            {
                TLog.e(e, "SelesOutput: %s", getClass());
            }
        }
    }

    /**
     * 队列任务
     */
    protected void queueTask(Runnable runnable)
    {
        if (runnable == null)
            return;
        // This lock is on top of the queue's own thread safety; runPendingTasks does not take it.
        synchronized (renderTasks) {
            renderTasks.add(runnable);
        }
    }

    @Override
    public void onCropRectUpdata(RectF cropRect) {
        if (imageCropFilter != null) {
            imageCropFilter.setCropRecrF(cropRect);

            queueTask(new Runnable() {
                @Override
                public void run() {
                    imageCropFilter.newFrameReady(0, 0);
                }
            });
        }
    }
}
