/*
 * Renders one EVA layer, backed by either a replacement video or a still image, into an offscreen
 * texture that the caller composites. loadToTexture must run first: it allocates the output
 * framebuffer, builds either the image chain (crop filter) or the video chain (YUV receiver,
 * optional alpha filter, decoder), and returns the texture id. Each draw call first drains queued
 * render tasks and then seek tasks. In video mode it then decodes and uploads a frame once the
 * decoder's timestamp has caught up with the time elapsed since the layer's first frame. Asset and
 * crop-rect callbacks queue work that the next draw runs.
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

/**
 * EVA 动画渲染器
 */
public class TuSdkEvaSoftVideoRender extends TuSdkEvaRender implements TuSdkEvaCropRectUpdataCallback
{
    /**
     * Filled by loadToTexture and the update callbacks; drained at the start of each draw, before
     * any decoding.
     */
    private BlockingQueue<Runnable> renderTasks;
    /**
     * Bounded to three entries; seek stops adding once three are waiting, and play discards all of
     * them.
     */
    private LinkedBlockingQueue<Runnable> seekTasks;

    private TuSdkEvaVideoEntity evaVideoEntity;

    private SelesYUVFrameReceiver yuvReceiver;
    private SelesAlphaVideoFilter alphaFilter;
    private SelesImageCropFilter cropFilter;
    /**
     * Cleared whenever a new video is loaded, so renderFrame reconfigures the YUV receiver from
     * the next decoded frame.
     */
    private boolean receiverInitialized;
    /**
     * -1 means not anchored yet; otherwise the receiver time of the first frame drawn since the
     * last rewind.
     */
    private long renderStartTime = -1;
    private long frameDuration = 0;
    private SelesFramebuffer outputFramebuffer;
    private SelesCopyTextureOutput copyOutput;
    private TuSdkMediaAcqFrameDeCodec decoder;
    private TuSdkSize outputSize;

    // Seek 相关
    private long pendingSeekTime = -1;

    private boolean alphaVideo = false;
    private SelesAlphaVideoFilter.Direction alphaDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;
    private boolean useSoftCodec = false;
    private boolean released = false;
    private long frameTimestamp = 0;

    /**
     * Must be called before draw, seek or loadToTexture, since those dereference the entity and
     * the queues. Calling it again replaces both queues and drops any pending tasks.
     */
    public void setEvaVideoEntity(TuSdkEvaVideoEntity entity)
    {
        this.evaVideoEntity = entity;
        this.evaVideoEntity.setEvaAssetPathUpdateCallback(this);
        this.evaVideoEntity.setCropRectUpdataCallbackt(this);
        this.renderTasks = new LinkedBlockingQueue<Runnable>();
        this.seekTasks = new LinkedBlockingQueue<Runnable>(3);
    }

    /**
     * Sets the alpha flags before delegating, so getOutputSize and initReceiverChain take the
     * alpha branch when they first run.
     */
    public void setEvaAlphaVideoEntity(SelesAlphaVideoFilter.Direction direction, TuSdkEvaVideoEntity entity)
    {
        alphaVideo = true;
        alphaDirection = direction;
        setEvaVideoEntity(entity);
    }

    public TuSdkEvaVideoEntity getEvaVideoEntity()
    {
        return evaVideoEntity;
    }

    public void setFrameDuration(long frameDuration)
    {
        this.frameDuration = frameDuration;
    }

    @Override
    public void setUseSoftCodec(boolean useSoftCodec)
    {
        this.useSoftCodec = useSoftCodec;
    }

    @Override
    public void draw(boolean seeking,TuSdkEvaReceiver receiver)
    {
        if (evaVideoEntity== null)
        {
            TLog.e("[error] draw video entity is null !!!");
            return;
        }
        runRenderTasks();
        runSeekTasks();

        // Refreshed from the receiver on every draw, so seek uses the player's current value
        // rather than the one given to setFrameDuration.
        frameDuration = receiver.getFrameDuration();

        // Image mode: the crop filter redraws only through the render tasks already run above, so
        // nothing else is needed here.
        if(StringHelper.isBlank(evaVideoEntity.videoPath)){
            return;
        }

        // While the player is scrubbing, the default framebuffer is bound and no frame is decoded.
        if (seeking) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            TLog.d("[debug] is seeking ... ");
            return;
        }


        // Applies a target still pending after the seek tasks ran, such as one that seek did not
        // queue because it lay past the video. pendingSeekTime * 1000 is the decoder time, and
        // targets at or beyond vDuration rewind to 0.
        if (pendingSeekTime != -1)
        {
            if (pendingSeekTime * 1000 < decoder.getMediaFormat().vDuration)
            {
                decoder.seek(false, pendingSeekTime * 1000, 1);
            }
            else
            {
                decoder.seek(false, 0, 1);
            }
            pendingSeekTime = -1;
        }

        // Frames outside the layer's [startFrame, endFrame] window draw nothing. Within one frame
        // of endFrame the clock anchor is dropped and the decoder is rewound to 0, so the next
        // pass through the window starts from the first video frame. With endFrame 120, both frame
        // 119 and frame 120 rewind.
        if (receiver.getCurrentFame() < evaVideoEntity.imageAsset.startFrame() || receiver.getCurrentFame() > evaVideoEntity.imageAsset.endFrame())
        {
            return;
        }
        else if (Math.abs(receiver.getCurrentFame() - evaVideoEntity.imageAsset.endFrame()) <= 1)
        {
            renderStartTime = -1;
            decoder.seek(false, 0, 1);
            return;
        }

        // Anchors the layer clock at the first frame drawn since the last rewind.
        if(renderStartTime == -1)
            renderStartTime = receiver.getCurrentTimeNN();

        long frameTime = decoder.getTimeNN();

        // Elapsed time since the anchor, clamped to 0. With an anchor of 1000 and a receiver time
        // of 1500 this gives 500. A decoder time of 400 then renders, while 600 is logged and
        // skipped until a later draw catches up. A decoder time of 0 renders at once.
        long currentTime =  Math.max(receiver.getCurrentTimeNN() - renderStartTime, 0);

        if(frameTime == 0 || frameTime <= currentTime)
        {
            renderFrame();
        }
        else
        {

           TLog.d("[debug] not in render time range   %s --  %s", frameTime, currentTime);
        }
    }

    /**
     * An invalid source is reported to the listener when one is set. The codec mode passed to
     * initDeCodec is 0 when useSoftCodec is set and 1 otherwise.
     */
    private synchronized boolean initDecoder()
    {
        TuSdkMediaDataSource videoSource = new TuSdkMediaDataSource(evaVideoEntity.videoPath);
        if (!videoSource.isValid() && listener != null)
        {
            listener.onError(new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_INVALID, "video path is not invalid!"));
        }

        // A new asset replaces the decoder: the previous one is destroyed first.
        if (decoder != null) decoder.destroy();
        decoder = new TuSdkMediaAcqFrameDeCodec();
        decoder.initDeCodec(evaVideoEntity.videoPath, useSoftCodec ? 0 : 1, TuSdkCodecMediaEnums.AVStreamType.AV_VIDEO_STREAM);
        return true;
    }

    /**
     * A frame pointer of 0 means no frame is ready. The method polls until a frame arrives or the
     * decoder reports end of frames, and draws nothing in the latter case. It is synchronized with
     * initDecoder and release, which replace or destroy the decoder.
     */
    private synchronized void renderFrame()
    {
        long framePtr = decoder.takeOneFrame();


        while (framePtr == 0 && !decoder.isEndOfFrame())
        {
            framePtr = decoder.takeOneFrame();
        }

        if (framePtr == 0)
        {
            return;
        }

        // The receiver is configured from the first decoded frame's size, pixel format and color
        // range, and again after a video asset update. Later frames reuse that setup.
        if (!receiverInitialized)
        {
            int frameWidth = TuSdkCodecFrame.getWidth(framePtr);
            int frameHeight = TuSdkCodecFrame.getHeight(framePtr);
            // Pixel format code 0 maps to YUV_420P and 1 to YUV_420SP; any other code is logged
            // and keeps YUV_420P.
            int framepixelformat =  TuSdkCodecFrame.getFramePixelFormat(framePtr);
            SelesYUVFrameReceiver.PixRange pixelFormat = SelesYUVFrameReceiver.PixRange.YUV_420P;
            if(framepixelformat == 0){
                pixelFormat = SelesYUVFrameReceiver.PixRange.YUV_420P;
            }else if(framepixelformat == 1){
                pixelFormat = SelesYUVFrameReceiver.PixRange.YUV_420SP;
            }else{
                TLog.e("[error] not support pixel format : %s",framepixelformat);
            }

            // Codes 0 to 3 select the four 601/709 variants in the order listed; any other code
            // keeps YuvColor_601.
            int colorrangeIndex = TuSdkCodecFrame.getYUVColorRange(framePtr);
            SelesYUVFrameReceiver.YuvColorRange colorRange = SelesYUVFrameReceiver.YuvColorRange.YuvColor_601;
            switch(colorrangeIndex){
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
            yuvReceiver.initReceiver(pixelFormat, framepixelformat == 23, colorRange, TuSdkSize.create(frameWidth, frameHeight));
            receiverInitialized = true;
        }

        // Draws the frame through the receiver chain, which ends in copyOutput's framebuffer.
        yuvReceiver.renderYUVDataInGLThread(framePtr);
    }

    /**
     * Only queued seeks are discarded; a pendingSeekTime already set is still applied by draw.
     */
    public void play()
    {
        seekTasks.clear();
    }

    /**
     * Converts a composition frame index into a decoder seek. With startFrame 10, frameDuration
     * 40000 and frameIndex 30, the target is (20 × 40000) / 1000 = 800, and the decoder later
     * seeks to 800 × 1000. pendingSeekTime is updated before the queue-size check, so when three
     * tasks are already waiting, the newest target is still what a queued task or draw picks up.
     */
    public void seek(long frameIndex)
    {
        if (frameIndex < evaVideoEntity.imageAsset.startFrame())
        {
            return;
        }
        else if (frameIndex > evaVideoEntity.imageAsset.endFrame())
        {
            return;
        }

        if (frameDuration == 0)
        {
            TLog.w("resource is not loaded .");
            return;
        }

        pendingSeekTime = (long) ((long) ((frameIndex - evaVideoEntity.imageAsset.startFrame()) * frameDuration) / 1000.0F);

        if (seekTasks.size() > 2)
        {
            return;
        }

        // A target past the video's duration is not queued, but pendingSeekTime stays set, so draw
        // rewinds the decoder to 0 instead.
        if (decoder != null && decoder.getMediaFormat() != null
                && pendingSeekTime * 1000 > decoder.getMediaFormat().vDuration)
        {
            return;
        }

        // Runs inside draw and reads pendingSeekTime when it runs, not when it was queued. It
        // clears the value only if no newer seek replaced it meanwhile. With several tasks queued,
        // the first applies the latest target and the rest return early.
        seekTasks.add(new Runnable()
        {
            @Override
            public void run()
            {
                if (pendingSeekTime == -1)
                {
                    return;
                }

                long seekTime = pendingSeekTime;
                TuSdkMediaAcqFrameDeCodec decoder = TuSdkEvaSoftVideoRender.this.decoder;
                if (decoder != null)
                {
                    decoder.seek(false, seekTime * 1000, 1);
                }

                if (pendingSeekTime == seekTime)
                {
                    pendingSeekTime = -1;
                }
            }
        });
    }

    /**
     * Returns -1 when the entity or its image asset is missing or image setup throws. Otherwise it
     * returns the output texture id, which is the same on every call because the framebuffer is
     * fetched only once.
     */
    @Override
    public int loadToTexture()
    {
        if (evaVideoEntity == null)
        {
            TLog.e("[error] %s load entity is null !!!", "TuSdkEvaVideoRender");
            return -1;
        }
        if (evaVideoEntity.imageAsset == null)
        {
            TLog.e("[error] %s load entity eva image asset is null !!!", "TuSdkEvaVideoRender");
            return -1;
        }

        // The copy output and its framebuffer, sized by getOutputSize, are created once and shared
        // by the image and video chains.
        if (copyOutput == null)
        {
            copyOutput = new SelesCopyTextureOutput();
            outputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, getOutputSize(), new SelesFramebuffer.SelesTextureOptions());
            copyOutput.setOutputFrameBuffer(outputFramebuffer);
        }

        if(StringHelper.isBlank(evaVideoEntity.videoPath)){
            try
            {
                // The crop filter is built only once; its first draw is queued and runs on the
                // next draw call.
                if(cropFilter == null)
                {
                    Bitmap bitmap = evaVideoEntity.loadImageAssetBitmap();
                    TuSdkSize size = getOutputSize();
                    cropFilter = new SelesImageCropFilter();
                    cropFilter.initGlResources();
                    cropFilter.setOutputSize(size);
                    cropFilter.setCropRecrF(evaVideoEntity.cropRectF);
                    cropFilter.subBitmap(bitmap);
                    cropFilter.addTarget(copyOutput);

                    addRenderTask(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cropFilter.newFrameReady(0 ,0);
                        }
                    });
                }
                return  outputFramebuffer.getTexture();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                TLog.e(e);
                return -1;
            }

        }

        // yuvReceiver marks that the video chain and decoder exist; release sets it back to null.
        if(yuvReceiver == null)
        {
            initReceiverChain();
            if (!initDecoder())
            {
                TLog.e("init video render decodec failed !!!");
                return -1;
            }
        }

        int initRenderCount = 2;
        // 预先渲染两帧
        for (int i = 0; i < initRenderCount; i++)
        {
            renderFrame();
        }

        return  outputFramebuffer.getTexture();
    }

    /**
     * For alpha video the chain is receiver → alpha filter → copyOutput; otherwise it is receiver,
     * sized to the output, → copyOutput. loadToTexture creates copyOutput before its call here.
     */
    private void initReceiverChain(){
        yuvReceiver = new SelesYUVFrameReceiver();
        if (alphaVideo)
        {
            if (alphaFilter == null)
            {
                alphaFilter = new SelesAlphaVideoFilter(alphaDirection);
            }

            if (!alphaVideo)
            {
                yuvReceiver.setOutputSize(getOutputSize());
            }
            yuvReceiver.addTarget(alphaFilter);

            alphaFilter.addTarget(copyOutput);
        }
        else
        {
            yuvReceiver.setOutputSize(getOutputSize());
            yuvReceiver.addTarget(copyOutput);
        }
    }

    /**
     * Computed once and cached. For alpha video one dimension is halved according to direction: a
     * 720×640 asset gives 360×640 with HORIZONTAL and 720×320 with VERTICAL.
     */
    private TuSdkSize getOutputSize()
    {
        if (outputSize == null)
        {
            if (alphaVideo)
            {
                int width = alphaDirection == SelesAlphaVideoFilter.Direction.HORIZONTAL ? evaVideoEntity.imageAsset.width() / 2 : evaVideoEntity.imageAsset.width();
                int height = alphaDirection == SelesAlphaVideoFilter.Direction.VERTICAL ? evaVideoEntity.imageAsset.height() / 2 : evaVideoEntity.imageAsset.height();
                outputSize = TuSdkSize.create(width, height);
            }
            else
            {
                outputSize = TuSdkSize.create(evaVideoEntity.imageAsset.width(), evaVideoEntity.imageAsset.height());
            }
        }

        return outputSize;
    }

    /**
     * Repeat calls do nothing once released is set. If a destroy call throws, the error is logged
     * and released stays false, so a later call tries again and skips the decoder and receiver
     * already set to null.
     */
    @Override
    public synchronized void release()
    {
        if (released)
        {
            return;
        }

        try
        {
            if (decoder != null)
            {
                decoder.destroy();
                decoder = null;
            }

            if (yuvReceiver != null)
            {
                yuvReceiver.release();
                yuvReceiver = null;
            }

            if (cropFilter != null)
            {
                cropFilter.destroy();
            }

            // Destroying the copy output unlocks its framebuffer, which goes back to the shared cache.
            if (copyOutput != null)
            {
                copyOutput.destroy();
            }

            if (alphaFilter != null)
            {
                alphaFilter.destroy();
            }

            released = true;
        }
        catch (Exception ex)
        {
            TLog.e("%s release error %s", "TuSdkEvaVideoRender", ex);
        }
    }

    /**
     * In image mode this only refreshes an existing crop filter; before loadToTexture builds one,
     * nothing happens here and loadToTexture later reads the new image. In video mode it queues a
     * rebuild for the next draw. The rebuild creates the chain if needed, forces receiver
     * reconfiguration, replaces the decoder and renders one frame.
     */
    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity entity)
    {
        if(StringHelper.isBlank(((TuSdkEvaVideoEntity)entity).videoPath)){
            if(cropFilter != null)
            {
                Bitmap bitmap = ((TuSdkEvaVideoEntity)entity).loadImageAssetBitmap();
                cropFilter.setCropRecrF(entity.cropRectF);
                cropFilter.subBitmap(bitmap);
                addRenderTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                     cropFilter.newFrameReady(0 ,0);
                    }
                });
            }
        }else{
            addRenderTask(new Runnable()
            {
                @Override
                public void run()
                {
                    if(yuvReceiver == null)
                        initReceiverChain();
                    // The new video may differ in size, pixel format or color range.
                    receiverInitialized = false;
                    if (!initDecoder())
                    {
                        TLog.e("init video render decodec failed !!!");
                        return ;
                    }
                    renderFrame();
                }
            });
        }
    }

    /**
     * Tasks added while draining also run in the same pass. take does not wait, because the queue
     * was just checked as non-empty and only this loop removes items.
     */
    protected void runRenderTasks()
    {
        while (!renderTasks.isEmpty())
        {
            try
            {
                Runnable runnable = renderTasks.take();
                runnable.run();
            }
            catch (InterruptedException ex)
            {
                TLog.e(ex, "SelesOutput: %s", this.getClass());
            }
        }
    }

    /**
     * Runs after the render tasks, so a decoder rebuilt by an asset update is the one these tasks
     * seek.
     */
    protected void runSeekTasks()
    {
        while (!seekTasks.isEmpty())
        {
            try
            {
                seekTasks.take().run();
            }
            catch (InterruptedException ex)
            {
                TLog.e(ex, "SelesOutput: %s", this.getClass());
            }
        }
    }

    /**
     * Null runnables are ignored.
     */
    protected void addRenderTask(Runnable runnable)
    {
        if (runnable != null)
        {
            synchronized (renderTasks)
            {
                renderTasks.add(runnable);
            }
        }
    }

    /**
     * Only image mode has a crop filter; for video layers the new rect is not applied here.
     */
    @Override
    public void onCropRectUpdata(RectF cropRectF)
    {
        if(cropFilter != null)
        {
            cropFilter.setCropRecrF(cropRectF);
            addRenderTask(new Runnable()
            {
                @Override
                public void run()
                {
                    cropFilter.newFrameReady(0 ,0);
                }
            });
        }
    }
}
