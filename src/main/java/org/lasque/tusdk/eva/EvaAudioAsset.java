/*
 * Wraps an audio asset held by native code. Passing a pointer to the constructor or to
 * setNativePtr pulls seven values from the native side into Java fields, which the getters then
 * return. The asset type is derived from the display name, and isReplace reports whether that type
 * is anything other than EvaNormal. clone copies every field, including the same native pointer,
 * into a new instance.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.utils.TLog;

/**
 * eva音频
 * 
 */
public class EvaAudioAsset extends EvaAsset {
    private static final String TAG = "EvaAudioAsset";
    /**
     * Native handle for the asset; stays 0 when the no-argument constructor is used.
     */
    private long mNativePtr;
    /** id */
    private String fid;
    /** 素材路径名 */
    private String fileName;
    /** 素材目录 */
    private String dirName;
    /** 显示名称 */
    private String name;
    /** 音频时长 */
    private double duration;

    /** 音频开始帧 */
    private float startFrame;
    /** 音频结束帧 */
    private float endFrame;

    public EvaAudioAsset() {
        
    }
    
    public EvaAudioAsset(long ptr) {
        setNativePtr(ptr);
        // Must run after setNativePtr, because the name is only filled in from the native values.
        mAssetType = TuSdkEvaAssetType.getTypeEnum(getName());
    }
    
    public void setNativePtr(long ptr)
    {
        mNativePtr = ptr;
        
        // Index order is fid, fileName, dirName, name, duration, startFrame, endFrame; the last
        // three arrive as strings and are parsed here.
        Object[] values = getValuesFroNative(mNativePtr);// 注意顺序
        try {
            // On null the pointer is already stored but every field keeps its previous value.
            if(values == null) return;
            
            fid = (String) values[0];
            fileName = (String) values[1];
            dirName = (String) values[2];
            name = (String) values[3];
            duration = Double.valueOf((String) values[4]);
            startFrame = Float.valueOf((String) values[5]);
            endFrame = Float.valueOf((String) values[6]);

        } catch (Exception e) {
            // Fields assigned before the failure stay set. For example, if values[4] is not
            // numeric, fid through name are updated while duration and both frames keep their old
            // values.
            TLog.e("%s load audio asset error !", TAG);
            TLog.e(e);
        }
    }

    /**
     * 是否动画资源
     * 
     * @return
     */
    public boolean isReplace() {
        return (mAssetType != TuSdkEvaAssetType.EvaNormal ? true : false);
    }

    /**
     * 获取资源类型
     * 
     * @return
     */
    public TuSdkEvaAssetType getAssetType() {
        return mAssetType;
    }

    @Override
    protected EvaAudioAsset clone() {
        // Uses the no-argument constructor, so no native call is made and the copy shares the same
        // native pointer.
        EvaAudioAsset asset = new EvaAudioAsset();

        asset.mAssetType = mAssetType;
        asset.mNativePtr = mNativePtr;
        asset.fid = fid;
        asset.fileName = fileName;
        asset.dirName = dirName;
        asset.name = name;
        asset.duration = duration;

        asset.startFrame = startFrame;
        asset.endFrame = endFrame;

        return asset;
    }

    /**
     * 获取Native的图层数据
     * 
     * @param nativePtr
     * @return
     */
    private native Object[] getValuesFroNative(long nativePtr);
    
    /**
     * 资源指针
     * 
     * @return
     */
    public long getNativePtr() {
        return mNativePtr;
    }
    
    /**
     * id
     * 
     * @return
     */
    public String getFid()
    {
        return fid;
    }

    /**
     * 素材路径名
     * 
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     *   素材目录
     * 
     * @return
     */
    public String getDirName() {
        return dirName;
    }
    
    /**
     * 显示名称
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 音频时长
     * 
     * @return
     */
    public double getDuration() {
        return duration;
    }
    
    /**
     * 音频开始帧
     * 
     * @return
     */
    public float getStartFrame() {
        return startFrame;
    }
    
    /**
     * 音频结束帧
     * 
     * @return
     */
    public float getEndFrame() {
        return endFrame;
    }
}
