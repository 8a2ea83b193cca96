/*
 * Shared state for an entity tied to one image or video asset of a file. It keeps the asset, a
 * normalized crop rectangle, and the callbacks through which renderers learn of path and crop
 * changes. Frame range, size, name and id come from the image asset when one is set, otherwise
 * from the video asset.
 */
package org.lasque.tusdk.eva;

import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.event.TuSdkEvaAssetPathUpdateCallback;
import org.lasque.tusdk.eva.event.TuSdkEvaCropRectUpdataCallback;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityCompari;

public abstract class TuSdkEvaBaseEntity implements TuSdkEvaEntityCompari
{
    protected TuSdkEvaFile file;
    protected EvaImageAsset imageAsset;

    protected EvaVideoAsset videoAsset;

    protected TuSdkEvaAssetPathUpdateCallback assetPathUpdateCallback;

    protected TuSdkEvaCropRectUpdataCallback cropRectUpdateCallback;

    /**
     * Normalized crop that starts as the full frame, 0 to 1 on both axes.
     */
    protected RectF cropRectF = new RectF(0,0,1,1);

    public TuSdkEvaBaseEntity(TuSdkEvaFile file)
    {
        this.file = file;
    }

    public String resName()
    {
        // With neither asset set, this method, getFid and getSize throw NullPointerException,
        // while getWeight and getEndFrame return 0.
        return imageAsset != null ?  imageAsset.dirName() + imageAsset.fileName() : videoAsset.dirName() + videoAsset.fileName();
    }

    public String getFid()
    {
        return imageAsset != null ? imageAsset.fid() : videoAsset.fid();
    }

    public void setCropRectF(RectF cropRectF)
    {
        if (cropRectF == null)
        {
            TLog.e("CropRectF is null");
            return;
        }

        // Keeps the caller's rectangle object itself and does not invoke cropRectUpdateCallback.
        this.cropRectF = cropRectF;
    }

    public RectF getCropRectF()
    {
        return cropRectF;
    }

    public void setEvaAssetPathUpdateCallback(TuSdkEvaAssetPathUpdateCallback callback)
    {
        this.assetPathUpdateCallback = callback;
    }

    public void setCropRectUpdataCallbackt(TuSdkEvaCropRectUpdataCallback callback)
    {
        this.cropRectUpdateCallback = callback;
    }

    protected void notifyAssetUpdate()
    {
        if (assetPathUpdateCallback != null)
        {
            // Subclasses call this after storing a new path so a registered renderer can reload
            // the asset.
            assetPathUpdateCallback.onAssetUpdate(this);
        }
    }

    public abstract EvaAsset.TuSdkEvaAssetType getAssetType();

    @Override
    public float getWeight()
    {
        if (imageAsset != null)
            return imageAsset.startFrame();
        else if (videoAsset != null)
            return videoAsset.startFrame();

        return 0;
    }

    public float getEndFrame()
    {
        if (imageAsset != null)
            return imageAsset.endFrame();
        else if (videoAsset != null)
            return videoAsset.endFrame();

        return 0;
    }

    public TuSdkSize getSize()
    {
        if (imageAsset != null)
            return new TuSdkSize(imageAsset.width(),imageAsset.height());
        else
            return new TuSdkSize(videoAsset.width(),videoAsset.height());
    }
}
