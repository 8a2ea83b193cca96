/*
 * Wraps one text asset of an animation and decides which text and color to draw. Replacement text
 * is stored only when the SDK validity check allows it, and it wins over the asset's own text
 * unless it is blank. The asset's start frame serves as the comparison weight.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityCompari;

/**
 * 动图渲染文字实体
 */
public class TuSdkEvaTextEntity implements TuSdkEvaEntityCompari{
    protected EvaTextAsset textAsset;
    private String replaceText;
    private int textColor;

    public TuSdkEvaTextEntity(EvaTextAsset asset) {
        setEvaTextAsset(asset);
    }

    public void setEvaTextAsset(EvaTextAsset asset) {
        textAsset = asset;
    }

    /**
     * 设置替换文字
     *
     * @param text 替换后的文字
     */
    public void setReplaceText(String text){
        // When the check fails the call only logs, so any earlier replacement text stays in place.
        if (!SdkValid.shared.evaReplaceTxt()) {
            TLog.e("You are not allowed to replace text, please see https://vendor.example");
            return;
        }
        replaceText = text;
    }

    public String getDisplayText() {
        if (textAsset == null) {
            TLog.w("are you sure set text asset ?");
            return replaceText;
        }
        // A blank replacement falls back to the asset's own text.
        if (StringHelper.isBlank(replaceText)) {
            return textAsset.getText();
        }
        return replaceText;
    }

    public int getDisplayTextColor() {
        // Without an asset the entity's own color field is returned; once an asset is set, the
        // asset's color always wins.
        if (textAsset == null) {
            TLog.w("are you sure set text asset ?");
            return textColor;
        }
        return textAsset.getTextColor();
    }

    /**
     * 获取替换文字
     *
     * @return 替换文字
     */
    public String getReplaceText() {
        return replaceText;
    }

    /**
     * 是否需要替换
     *
     * @return true：替换文字，false：不替换，使用动图原文字
     */
    public boolean isReplace(){
        if (textAsset == null) {
            TLog.e("asset not set.");
            return false;
        }
        return textAsset.isReplace();
    }



    @Override
    public float getWeight() {
        // An entity without an asset weighs the same as one starting at frame 0.
        if (textAsset == null) return 0;
        return textAsset.getStartFrame();
    }
}
