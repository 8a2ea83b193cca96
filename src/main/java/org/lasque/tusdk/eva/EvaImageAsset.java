/*
 * Image asset whose fields are read once from a native handle as strings and parsed into sizes,
 * names and a frame range. The asset type comes from the parsed name through EvaAsset's prefix
 * rules. For alpha-video assets the name also selects a horizontal or vertical layout.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;

public class EvaImageAsset extends EvaAsset {
    /**
     * The native handle this asset was read from; clones carry the same handle value.
     */
    private long mPtr;
    private int width;
    private int height;
    private String fid;
    private String filename;
    private String dirname;
    private String name;
    private float startFrame;
    private float endFrame;

    public int width(){
        return width;
    }

    public int height(){
        return height;
    }

    public String fid(){
        return fid;
    }

    public String fileName(){
        return filename;
    }

    public String dirName(){
        return dirname;
    }

    public String name(){
        return name;
    }

    public float startFrame(){
        return startFrame;
    }

    public float endFrame(){
        return endFrame;
    }

    /**
     * True for every type except EvaNormal, EvaAlphaVideo included.
     */
    @Override
    public boolean isReplace() {
        return mAssetType != TuSdkEvaAssetType.EvaNormal;
    }

    @Override
    public TuSdkEvaAssetType getAssetType() {
        return mAssetType;
    }

    public boolean isOnlyReplaceImage(){
        return mAssetType == TuSdkEvaAssetType.EvaOnlyImage;
    }

    public boolean isReplaceVideo(){
        return mAssetType == TuSdkEvaAssetType.EvaOnlyVideo;
    }

    public boolean isReplaceVideoImage(){
        return mAssetType == TuSdkEvaAssetType.EvaVideoImage;
    }

    public boolean isAlphaVideo(){
        return mAssetType == TuSdkEvaAssetType.EvaAlphaVideo;
    }

    /**
     * AlphaVideo asset direction
     */
    protected SelesAlphaVideoFilter.Direction mDirection = SelesAlphaVideoFilter.Direction.VERTICAL;

    /**
     * The horizontal marker wins when both appear, e.g. fix_mask_h_01 gives HORIZONTAL; a name
     * with neither marker returns the stored direction, which is VERTICAL by default. The result
     * is also written to mDirection, which clone carries over.
     */
    public SelesAlphaVideoFilter.Direction getAlphaVideoDirection(){
        if(name.contains(RES_PREFIX_ALPHA_VIDEO_HORIZONTAL)){
            mDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;
        }else if(name.contains(RES_PREFIX_ALPHA_VIDEO_VERTICAL)){
            mDirection = SelesAlphaVideoFilter.Direction.VERTICAL;
        }

        return mDirection;
    }

    @Override
    public String toString(){
        return String.format("{fid : %s,name : %s}",fid, name);
    }

    @Override
    protected EvaImageAsset clone() {
        // Builds a field-by-field copy directly rather than going through Object.clone.
        EvaImageAsset asset = new EvaImageAsset();
        asset.mPtr = mPtr;
        asset.width = width;
        asset.height = height;
        asset.fid = fid;
        asset.filename = filename;
        asset.dirname = dirname;
        asset.name = name;
        asset.startFrame = startFrame;
        asset.endFrame = endFrame;
        asset.mAssetType = mAssetType;
        asset.mDirection = mDirection;
        return asset;
    }

    private native Object[] getValuesFroNative(long src);

    public EvaImageAsset(){}

    public EvaImageAsset(long src){
        this.mPtr = src;
        Object[] objects = getValuesFroNative(src);
        // On a null result the constructor stops before setting the type, so the asset stays
        // EvaNormal with default fields.
        if(objects == null){
            TLog.e("[error]");
            return;
        }

        // Values arrive as strings in a fixed order; if one fails to parse, the fields after it
        // keep their defaults and the error is only logged.
        try{
            this.width = Integer.valueOf((String) objects[0]);
            this.height = Integer.valueOf((String) objects[1]);
            this.fid = (String) objects[2];
            this.filename = (String) objects[3];
            this.dirname = (String) objects[4];
            this.name = (String) objects[5];
            this.startFrame = Float.valueOf((String) objects[6]);
            this.endFrame = Float.valueOf((String) objects[7]);
        }catch (Exception e){
            TLog.e(e);
        }


        // The type is derived even after a parse failure, from whatever name was read.
        mAssetType = TuSdkEvaAssetType.getTypeEnum(name());
    }

    public static native String nativeFid(long src);

}
