/*
 * Holds one replaceable EVA asset slot that shows either its packaged media or a user-supplied
 * video or image path, and calls notifyAssetUpdate when a path changes. The setters accept a path
 * only when the slot's asset type allows it and the SDK permission check passes. The render side
 * then reads getVideoPath, getImagePath or loadImageAssetBitmap. getVideoPath falls back to the
 * packaged video by copying its bytes into the app temp directory once and caching that file path.
 * Asset type, alpha direction and alpha flag come from the image asset first, then the video
 * asset.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;

public class TuSdkEvaVideoEntity extends TuSdkEvaBaseEntity {
    /**
     * User replacement paths, blank when unset; the renderer reads videoPath directly to decide
     * between the still-image and decoding paths.
     */
    protected String videoPath;
    protected String imagePath;
    /**
     * Temp file holding the packaged video, filled lazily by getVideoPath; it stays null while
     * extraction fails.
     */
    private String generatedVideoPath;

    public TuSdkEvaVideoEntity(TuSdkEvaFile tuSdkEvaFile) {
        super(tuSdkEvaFile);
    }

    /**
     * 设置视频路径
     */
    public void setVideoPath(String videoPath) {
        // Accepted only for the three video-capable types: the matching call clears both paths and
        // returns false, so the setter goes on with imagePath now null. For any other type every
        // call returns true and nothing changes.
        if (clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType.EvaVideoImage) && clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType.EvaOnlyVideo) && clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType.EvaAlphaVideo)) {
            return;
        }

        if (!SdkValid.shared.evaReplaceVideo()){
            TLog.e("You are not allowed to replace video, please see https://vendor.example");
            return;
        }

        this.videoPath = videoPath;
        notifyAssetUpdate();
    }

    /**
     * 设置图片路径
     */
    public void setImagePath(String imagePath) {
        // Same gate as setVideoPath, but only the video-image and image-only types pass; a pass
        // clears videoPath as well.
        if (clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType.EvaVideoImage) && clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType.EvaOnlyImage)) {
            return;
        }

        if (!SdkValid.shared.evaReplaceImg()){
            TLog.e("You are not allowed to replace image, please see https://vendor.example");
            return;
        }

        this.imagePath = imagePath;
        notifyAssetUpdate();
    }

    /**
     * Returns true, touching nothing, when the type differs; on a match it clears both paths and
     * returns false, which lets the callers' && chains stop at the first match.
     */
    private boolean clearPathsUnlessType(EvaAsset.TuSdkEvaAssetType assetType) {
        if (getAssetType() != assetType) {
            return true;
        }
        this.videoPath = null;
        this.imagePath = null;
        return false;
    }

    /**
     * load image bitamp
     */
    public Bitmap loadImageAssetBitmap() {
        // With no replacement the packaged image named by resName() is used unchanged; a
        // replacement whose longer side exceeds 2000 pixels is resized using the maxSide of
        // getSize().
        Bitmap bm;
        if (StringHelper.isBlank(imagePath)) {
            bm = file.loadImage(resName());
        } else {
            if (imagePath.startsWith("/storage/")) {
                bm = BitmapFactory.decodeFile(imagePath);
            } else {
                bm = BitmapFactory.decodeFile(imagePath);
            }

            TuSdkSize size = TuSdkSize.create(bm);
            if (size.maxSide() > 2000) {
                bm = BitmapHelper.imageResize(bm, TuSdkSize.create(getSize().maxSide()));
            }
        }

        return bm;
    }

    /**
     * Copies the packaged video bytes to the app temp path under the asset's file name and returns
     * that path. It returns null when the bytes are missing or empty, or when writing throws.
     */
    private String extractBinaryToTempFile() {
        String outputFileName = null;
        byte[] data = file.loadBinary(videoAsset.dirName() + videoAsset.fileName());
        if (data != null && data.length > 0) {
            FileOutputStream outputStream = null;
            try {
                outputFileName = TuSdk.getAppTempPath() + "/" + videoAsset.fileName();
                outputStream = new FileOutputStream(outputFileName);
                outputStream.write(data);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return outputFileName;
    }

    /**
     * 获取视频路径
     */
    public String getVideoPath() {
        // With neither a replacement nor a packaged video, an empty string is returned rather than
        // null.
        if (StringHelper.isBlank(videoPath)&&videoAsset==null){
            TLog.w("%s get video path error !  is blank or audio asset is null !", TuSdkEvaVideoEntity.class.getSimpleName());
            return "";
        }

        if (StringHelper.isBlank(videoPath)){
            // Extraction happens at most once per successful copy; a null result is retried on the
            // next call.
            if (generatedVideoPath==null){
                generatedVideoPath = extractBinaryToTempFile();
            }
            return generatedVideoPath;
        }else {
            return videoPath;
        }

    }

    /**
     * 获取图片路径
     */
    public String getImagePath() {
        return this.imagePath;
    }

    @Override
    public EvaAsset.TuSdkEvaAssetType getAssetType(){
        // The image asset takes precedence; with neither asset the slot reports EvaNormal.
        if (imageAsset!=null){
            return imageAsset.getAssetType();
        }else if (videoAsset!=null){
            return videoAsset.getAssetType();
        }else {
            return EvaAsset.TuSdkEvaAssetType.EvaNormal;
        }
    }

    public SelesAlphaVideoFilter.Direction getAlphaVideoDirection(){
        if (imageAsset!=null){
            return imageAsset.getAlphaVideoDirection();
        }else if (videoAsset!=null){
            return videoAsset.getAlphaVideoDirection();
        }else {
           // VERTICAL is the default when the slot has no asset.
           return SelesAlphaVideoFilter.Direction.VERTICAL;
        }
    }

    public boolean isAlpha(){
        if (imageAsset!=null){
            return imageAsset.isAlphaVideo();
        }else if (videoAsset!=null){
            return videoAsset.isAlphaVideo();
        }else {
            return false;
        }
    }
}
