/*
 * Text asset whose fifteen properties, from text and font to stroke and frame range, are read as
 * strings from a native handle and parsed in setNativePtr. The type is derived from the fid
 * through EvaAsset's prefix rules, while isReplace checks the name, so the two can answer
 * differently for the same asset. Getters expose the parsed values, and setText replaces only the
 * Java-side text.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.utils.TLog;

public class EvaTextAsset extends EvaAsset {

    private long mNativePtr;

    /**
     * text
     */
    private String text;

    /**
     * 字体名称
     */
    private String fontName;

    /**
     * 动画分组名称
     */
    private String name;

    /**
     * 字体大小
     */
    private double size;

    /**
     * 字体对齐方式
     */
    private int justification;

    /**
     * 跟踪
     */
    private int tracking;

    /**
     * 行高
     */
    private double lineHeight;

    /**
     * 基线搬移
     */
    private double baselineShift;

    /**
     * 字体颜色
     */
    private int color;

    /**
     * 边缘描边颜色
     */
    private int strokeColor;

    /**
     * 边缘宽度
     */
    private double strokeWidth;

    /**
     * 描边是否覆盖在填充之上
     */
    private boolean strokeOverFill;

    /**
     * Eva 素材开始帧
     */
    private float startFrame;

    /**
     * Eva 素材结束帧
     */
    private float endFrame;

    /**
     * Eva 内置素材 id
     */
    private String fid;

    /**
     * Can be called on an existing asset: if parsing fails partway, the earlier fields are already
     * overwritten and the later ones keep their previous values.
     */
    public void setNativePtr(long ptr){
        mNativePtr = ptr;

        Object[] objects = getValuesFroNative(ptr);
        // A null result leaves every field unchanged except the stored pointer.
        if(objects == null){
            TLog.e("[error]");
            return;
        }

        try{
            this.text = (String) objects[0];
            this.fontName = (String) objects[1];
            this.name = (String) objects[2];
            // Numbers arrive as decimal strings, e.g. "48.0" for size; a malformed one throws and
            // is caught below.
            this.size = Double.valueOf((String) objects[3]);
            this.justification = Integer.valueOf((String) objects[4]);
            this.tracking = Integer.valueOf((String) objects[5]);
            this.lineHeight = Double.valueOf((String) objects[6]);
            this.baselineShift = Double.valueOf((String) objects[7]);
            this.color = Integer.valueOf((String) objects[8]);
            this.strokeColor = Integer.valueOf((String) objects[9]);
            this.strokeWidth = Double.valueOf((String) objects[10]);
            // Only the value 1 sets strokeOverFill; any other integer clears it.
            this.strokeOverFill = Integer.valueOf((String) objects[11]) == 1;
            this.startFrame = Float.valueOf((String) objects[12]);
            this.endFrame = Float.valueOf((String) objects[13]);
            this.fid = (String) objects[14];

        }catch (Exception e){
            TLog.e(e);
        }
    }

    private native Object[] getValuesFroNative(long src);

    @Override
    public boolean isReplace() {
        // Uses the name, not the fid that decides mAssetType.
        return getName().startsWith(RES_PREFIX);
    }

    @Override
    public TuSdkEvaAssetType getAssetType() {
        return mAssetType;
    }

    @Override
    public String toString(){
        return String.format("{fid : %s text :%s}",name, text);
    }

    @Override
    protected EvaTextAsset clone() {
        // Copies every field, the native pointer included, into an instance built directly.
        EvaTextAsset asset = new EvaTextAsset();
        asset.mNativePtr  = mNativePtr;
        asset.mAssetType = mAssetType;
        asset.text = text;
        asset.fontName = fontName;
        asset.name = name;
        asset.size = size;
        asset.justification = justification;
        asset.tracking = tracking;
        asset.lineHeight = lineHeight;
        asset.baselineShift = baselineShift;
        asset.color = color;
        asset.strokeColor = strokeColor;
        asset.strokeWidth = strokeWidth;
        asset.strokeOverFill = strokeOverFill;
        asset.startFrame = startFrame;
        asset.endFrame = endFrame;
        asset.fid = fid;
        return asset;
    }

    public EvaTextAsset(){}

    public EvaTextAsset(long src){
        setNativePtr(src);

        // The type is taken from the fid after parsing; if parsing stopped early, the fid may
        // still be unset.
        mAssetType = TuSdkEvaAssetType.getTypeEnum(getRefid());
    }

    /**
     * Changes only the field that getText reads; nothing is written through mNativePtr.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getTextColor(){
        return color;
    }

    public String getFontName() {
        return fontName;
    }

    public  String getRefid() {
        return fid;
    }

    public String getName() {
        return name;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public static native String getRefidFromNative(long src);
}
