/*
 * Renders one image entity into a GL texture through a crop filter and reacts to the entity's path
 * and crop changes. loadToTexture loads the bitmap and builds the filter. For a replaceable asset
 * the filter feeds a copy output, and that output's texture is returned while the first draw waits
 * in the queue. Otherwise the filter draws at once and its source texture is returned. draw only
 * runs the queued work, and setImageEntity must be called first because it creates the queue and
 * registers the callbacks.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.event.TuSdkEvaCropRectUpdataCallback;

public class TuSdkEvaImageRender extends TuSdkEvaRender implements TuSdkEvaCropRectUpdataCallback
{
    private TuSdkEvaImageEntity imageEntity;
    private SelesImageCropFilter cropFilter;
    private TuSdkSize outputSize;
    private SelesFramebuffer outputFramebuffer;

    /**
     * Created in setImageEntity, so that call must come before draw or any update callback.
     */
    private BlockingQueue<Runnable> runnableQueue;

    private SelesCopyTextureOutput copyTextureOutput;

    @Override
    public void draw(boolean updateSurface, TuSdkEvaReceiver output)
    {
        // Queued redraws run here, on the thread calling draw; updateSurface and output are
        // ignored.
        drainRunnableQueue();
    }

    @Override
    public void setUseSoftCodec(boolean enable)
    {

    }

    public void setImageEntity(TuSdkEvaImageEntity imageEntity)
    {
        this.imageEntity = imageEntity;
        imageEntity.setEvaAssetPathUpdateCallback(this);
        imageEntity.setCropRectUpdataCallbackt(this);
        runnableQueue = new LinkedBlockingQueue<>();
    }

    public TuSdkEvaImageEntity getImageEntity()
    {
        return imageEntity;
    }

    public void setOutputSize(TuSdkSize size)
    {
        this.outputSize = size;
    }

    /**
     * Returns a texture id, or 0 if anything throws. outputSize defaults to the asset size.
     * copyTextureOutput and outputFramebuffer are created only once, while a new crop filter is
     * built on every call, the previous one being destroyed.
     */
    @Override
    public int loadToTexture()
    {
        try
        {
            Bitmap bitmap = loadEntityImage(imageEntity);

            if (outputSize == null)
                outputSize = TuSdkSize.create(imageEntity.getEvaImageAsset().width(),imageEntity.getEvaImageAsset().height());

            // The copy framebuffer is sized by the outputSize at the first call, and later size
            // changes do not resize it.
            if (copyTextureOutput == null)
            {
                copyTextureOutput = new SelesCopyTextureOutput();
                outputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(
                        SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE,outputSize,new SelesFramebuffer.SelesTextureOptions());
                copyTextureOutput.setOutputFrameBuffer(outputFramebuffer);
            }

            if (cropFilter != null) cropFilter.destroy();
            cropFilter = new SelesImageCropFilter();
            cropFilter.initFilterOnGLThread();
            cropFilter.setOutputSize(outputSize);
            // Crop and bitmap are handed to the new filter before any draw, so its first
            // newFrameReady uses both.
            cropFilter.setCropRecrF(imageEntity.getCropRectF());
            cropFilter.subBitmap(bitmap);

            if (imageEntity.getEvaImageAsset().isReplace())
            {
                cropFilter.addTarget(copyTextureOutput);
                // The draw waits for the next draw() call, so the returned texture has not yet
                // received this image.
                enqueueRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cropFilter.newFrameReady(0,0);
                    }
                });
                return outputFramebuffer.getTexture();
            }
            else
            {
                // Drawn right away on the calling thread; the returned texture is the filter's
                // source framebuffer holding the uploaded bitmap.
                cropFilter.newFrameReady(0,0);
                return cropFilter.getOutputFrameBuffer().getTexture();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    private Bitmap loadEntityImage(TuSdkEvaImageEntity entity)
    {
        return entity.loadImage();
    }

    @Override
    public void release()
    {
        if (cropFilter != null) cropFilter.destroy();
        // Destroying the copy output unlocks its framebuffer, which goes back to the shared cache.
        if (copyTextureOutput != null) copyTextureOutput.destroy();
    }

    @Override
    public void onAssetUpdate(TuSdkEvaBaseEntity asset)
    {
        if (cropFilter != null)
        {
            // The bitmap is decoded on the callback's thread; the upload and redraw happen
            // together when draw runs the queued newFrameReady.
            Bitmap bitmap = loadEntityImage(imageEntity);
            cropFilter.setCropRecrF(imageEntity.getCropRectF());
            cropFilter.subBitmap(bitmap);
            enqueueRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    cropFilter.newFrameReady(0,0);
                }
            });
        }
    }

    @Override
    public void onCropRectUpdata(RectF cropRectF)
    {
        // Only the filter's crop changes here, and it is drawn on the next newFrameReady, which
        // this method does not queue.
        if (cropFilter != null)
            cropFilter.setCropRecrF(cropRectF);
    }

    protected void drainRunnableQueue()
    {
        Runnable runnable;
        // Loops until the queue is empty, so take never waits, and tasks added during the drain
        // also run in this pass.
        while (!runnableQueue.isEmpty())
        {
            try
            {
                runnable = runnableQueue.take();
                runnable.run();
            }
            catch (InterruptedException e)
            {
                TLog.e(e,"SelesOutput: %s",getClass());
            }
        }
    }

    protected void enqueueRunnable(Runnable runnable)
    {
        // Null tasks are dropped instead of being queued.
        if (runnable == null) return;

        synchronized (runnableQueue)
        {
            runnableQueue.add(runnable);
        }
    }
}
