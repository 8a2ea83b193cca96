/*
 * Turns an image entity into a GL texture through SelesImageCropFilter and keeps that texture
 * current as the entity changes. loadToTexture decodes the bitmap and crops it to outputSize. It
 * then either renders at once or, for replaceable assets, targets a copy framebuffer and leaves
 * the actual frame rendering for later. Rendering work posted from entity callbacks waits in
 * taskQueue until draw drains it on the caller's thread.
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

public class TuSdkEvaImageRender extends TuSdkEvaRender implements TuSdkEvaCropRectUpdataCallback {

	private SelesImageCropFilter cropFilter;
	private TuSdkEvaImageEntity imageEntity;
	/**
	 * When this is still null at the first load, it is taken from the asset's own width and
	 * height.
	 */
	private TuSdkSize outputSize;

	private SelesFramebuffer framebuffer;
	private SelesCopyTextureOutput copyOutput;

	private BlockingQueue<Runnable> taskQueue;

	@Override
	public void setUseSoftCodec(boolean useSoftCodec) {

	}

	@Override
	public void draw(boolean isSkip, TuSdkEvaReceiver receiver) {
		drainTasks();
	}

	public void setImageEntity(TuSdkEvaImageEntity imageEntity){
		this.imageEntity = imageEntity;
		imageEntity.setEvaAssetPathUpdateCallback(this);
		imageEntity.setCropRectUpdataCallbackt(this);
		// The queue is created here, so draw and postTask need setImageEntity to have been called
		// first.
		this.taskQueue = new LinkedBlockingQueue<>();
	}

	public TuSdkEvaImageEntity getImageEntity(){
		return this.imageEntity;
	}
	
	public void setOutputSize(TuSdkSize outputSize){
	    this.outputSize = outputSize;
	}

	@Override
	public int loadToTexture() {
		try {
			Bitmap bitmap = loadBitmap(this.imageEntity);
			if(outputSize == null){
			    outputSize = TuSdkSize.create(imageEntity.getEvaImageAsset().width(), imageEntity.getEvaImageAsset().height());
			}
			if(copyOutput == null){
				copyOutput = new SelesCopyTextureOutput();
				// Fetched from the shared framebuffer cache only on the first load. Later loads
				// reuse it, and return the same texture id, even if outputSize has changed since.
				framebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, outputSize, new SelesFramebuffer.SelesTextureOptions());
				copyOutput.setOutputFrameBuffer(framebuffer);
			}

			// A repeated load replaces the crop filter: the previous one is destroyed first.
			if (cropFilter != null) cropFilter.destroy();
			cropFilter = new SelesImageCropFilter();
			cropFilter.initGlResources();
			cropFilter.setOutputSize(outputSize);
			cropFilter.setCropRecrF(this.imageEntity.getCropRectF());
			cropFilter.subBitmap(bitmap);
			// Replaceable assets render into copyOutput's framebuffer, whose texture is returned
			// before anything is drawn; the frame itself is drawn at the next draw() through the
			// queue. Other assets render immediately and return the filter's own output texture.
			if (this.imageEntity.getEvaImageAsset().isReplace()){
				cropFilter.addTarget(copyOutput);
				postTask(new Runnable() {
					@Override
					public void run() {
						cropFilter.newFrameReady(0, 0);
					}
				});
				return framebuffer.getTexture();
			}else{
				cropFilter.newFrameReady(0, 0);
				return cropFilter.getOutputFrameBuffer().getTexture();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 signals failure, for example when decoding or GL setup throws.
		return 0;
	}

	private Bitmap loadBitmap(TuSdkEvaImageEntity mImageEntity){
		return mImageEntity.loadImage();
	}

	@Override
	public void release() {
		if (cropFilter != null){
			cropFilter.destroy();
		}
		// Destroying the copy output unlocks its framebuffer, which goes back to the shared cache.
		if (copyOutput != null){
			copyOutput.destroy();
		}
	}

	@Override
	public void onAssetUpdate(TuSdkEvaBaseEntity entity) {
		if(cropFilter != null){
			// Before the first loadToTexture there is no filter, so updates are ignored until
			// then. The bitmap is decoded here on the notifying thread; only newFrameReady is
			// deferred until the next draw().
			Bitmap bitmap = loadBitmap(imageEntity);
			cropFilter.setCropRecrF(this.imageEntity.getCropRectF());
			cropFilter.subBitmap(bitmap);
			postTask(new Runnable() {
				@Override
				public void run() {
					cropFilter.newFrameReady(0, 0);
				}
			});
		}
	}

	/**
	 * 裁切框位置更新回调
	 */
	@Override
	public void onCropRectUpdata(RectF cropRect) {
		if(cropFilter != null){
			// Only changes the filter's crop and queues nothing, so the new rectangle shows the
			// next time the filter renders a frame.
			cropFilter.setCropRecrF(cropRect);
		}
	}

	protected void drainTasks(){
		// The isEmpty check runs first, so take() finds a task waiting instead of blocking the
		// drawing thread.
		while (!this.taskQueue.isEmpty())
		{
			try
			{
				this.taskQueue.take().run();
			}
			catch (InterruptedException e)
			{
				TLog.e(e, "SelesOutput: %s", getClass());
			}
		}
	}
	protected void postTask(Runnable task){
		if (task == null) return;
		synchronized (this.taskQueue) {
			this.taskQueue.add(task);

		}
	}
}
