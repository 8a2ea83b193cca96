/*
 * Holds the replacement media for one EVA layer: a video path, an image path, or neither, in which
 * case the layer's bundled image is used. Each setter accepts a path only for matching asset types
 * and only when the SdkValid flag allows it. It then calls notifyAssetUpdate so a registered
 * callback can reload. A blank videoPath is what puts the renderer into image mode.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;

/**
 * EVA 图层相关的实体
 */
public class TuSdkEvaVideoEntity extends TuSdkEvaBaseEntity {
    protected String videoPath;
    protected String imagePath;

    public TuSdkEvaVideoEntity(TuSdkEvaFile file)
    {
        super(file);
    }

    /**
     * Proceeds only for EvaVideoImage, EvaOnlyVideo or EvaAlphaVideo assets. The && chain stops at
     * the first matching type, which clears both paths and returns false.
     */
    public void setVideoPath(String path)
    {
        // 资源类型匹配时会先清空已有路径
        if (clearPathsForAssetType(EvaAsset.TuSdkEvaAssetType.EvaVideoImage)
                && clearPathsForAssetType(EvaAsset.TuSdkEvaAssetType.EvaOnlyVideo)
                && clearPathsForAssetType(EvaAsset.TuSdkEvaAssetType.EvaAlphaVideo))
            return;

        if(!SdkValid.shared.evaReplaceVideo()){
            TLog.e("You are not allowed to replace video, please see https://www.vendor.example");
            return;
        }

        this.videoPath = path;

        notifyAssetUpdate();
    }

    /**
     * Accepted only for EvaVideoImage assets.
     */
    public void setImagePath(String path)
    {
        if (clearPathsForAssetType(EvaAsset.TuSdkEvaAssetType.EvaVideoImage))
            return;
        if(!SdkValid.shared.evaReplaceImg()){
            TLog.e("You are not allowed to replace image, please see https://www.vendor.example");
            return;
        }
        this.imagePath = path;

        notifyAssetUpdate();
    }

    /**
     * Returns true and leaves both paths untouched when the type does not match.
     */
    private boolean clearPathsForAssetType(EvaAsset.TuSdkEvaAssetType type)
    {
        if (getAssetType() != type)
            return true;

        videoPath = null;
        imagePath = null;
        return false;
    }

    /**
     * A blank imagePath loads the layer's resource from the EVA file by resName; any other path is
     * decoded from disk.
     */
    public Bitmap loadImageAssetBitmap()
    {
        if(StringHelper.isBlank(imagePath)){
            return file.loadImage(resName());
        }else if(imagePath.startsWith("/storage/")){
            return BitmapFactory.decodeFile(imagePath);
        } else {
            return BitmapFactory.decodeFile(imagePath);
        }
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Without an image asset the layer counts as EvaNormal, so both setters reject paths.
     */
    @Override
    public EvaAsset.TuSdkEvaAssetType getAssetType()
    {
        if (imageAsset == null)
            return EvaAsset.TuSdkEvaAssetType.EvaNormal;

        return imageAsset.getAssetType();
    }

    /**
     * Defaults to VERTICAL when there is no image asset.
     */
    public SelesAlphaVideoFilter.Direction getAlphaVideoDirection()
    {
        if (imageAsset == null)
            return SelesAlphaVideoFilter.Direction.VERTICAL;

        return imageAsset.getAlphaVideoDirection();
    }

    public boolean isAlpha(){
        return imageAsset.isAlphaVideo();
    }
}
