/*
 * Holds the state shared by Eva asset entities: the owning TuSdkEvaFile, the image asset record, a
 * crop rectangle and two listener slots. Subclasses set imageAsset and report their asset type.
 * Renderers register themselves as callbacks, and notifyAssetUpdate tells them when the asset
 * changes. getWeight exposes the asset's start frame for TuSdkEvaEntityCompari.
 */
package org.lasque.tusdk.eva;

import android.graphics.RectF;

import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.event.TuSdkEvaAssetPathUpdateCallback;
import org.lasque.tusdk.eva.event.TuSdkEvaCropRectUpdataCallback;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityCompari;

public abstract class TuSdkEvaBaseEntity implements TuSdkEvaEntityCompari{


	protected TuSdkEvaFile file;
	protected EvaImageAsset imageAsset;
	/**
	 * Defaults to the unit square (0,0)-(1,1), so getCropRectF never returns null; setCropRectF
	 * rejects null to keep that true.
	 */
	protected RectF cropRectF = new RectF(0f,0f,1f,1f);
	protected TuSdkEvaAssetPathUpdateCallback assetPathUpdateCallback;
	protected TuSdkEvaCropRectUpdataCallback cropRectUpdateCallback;

	public TuSdkEvaBaseEntity(TuSdkEvaFile mFile) {
		this.file = mFile;
	}

	public abstract EvaAsset.TuSdkEvaAssetType getAssetType();

	public String resName () {
		// Needs imageAsset to be set. The key joins the directory name and the file name with
		// nothing between them, the same key TuSdkEvaImageEntity.loadImage builds.
		return imageAsset.dirName() + imageAsset.fileName();
	}

	public String getFid(){
		return imageAsset.fid();
	}

	public void setCropRectF(RectF cropRectF) {
		if(cropRectF == null){
			TLog.e("CropRectF is null");
			return;
		}
		this.cropRectF = cropRectF;
	}

	public RectF getCropRectF() {
		return cropRectF;
	}

	public void setEvaAssetPathUpdateCallback(TuSdkEvaAssetPathUpdateCallback cb){
		this.assetPathUpdateCallback = cb;
	}

	public void setCropRectUpdataCallbackt(TuSdkEvaCropRectUpdataCallback cb){
		this.cropRectUpdateCallback = cb;
	}

	protected void notifyAssetUpdate(){
		if(assetPathUpdateCallback != null){
			assetPathUpdateCallback.onAssetUpdate(this);
		}
	}

	@Override
	public float getWeight() {
		// An entity without an image asset reports weight 0 instead of failing.
		if(imageAsset == null ){
			return 0f;
		}

		return imageAsset.startFrame();
	}

	public float getEndFrame() {
		if(imageAsset == null ){
			return 0f;
		}

		return imageAsset.endFrame();
	}

}
