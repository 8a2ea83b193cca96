/*
 * Holds one text asset and an optional replacement string, decides which text and colour to show,
 * and supplies the asset's start frame as the weight used through TuSdkEvaEntityCompari.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityCompari;

public class TuSdkEvaTextEntity implements TuSdkEvaEntityCompari{

    protected EvaTextAsset asset;

    private String replaceText;

    private int fallbackTextColor;

    public TuSdkEvaTextEntity(EvaTextAsset asset){
        this.asset = asset;
    }

    /** 替换文字 */
    public void setReplaceText(String replaceText) {
        // When the SDK permission check fails, the call is only logged and the previous
        // replacement is kept.
        if (!SdkValid.shared.evaReplaceTxt()){
            TLog.e("You are not allowed to replace text, please see https://vendor.example");
            return;
        }
        this.replaceText = replaceText;
    }

    /** 显示的文字 */
    public String getDisplayText(){
        if (asset == null) {
            TLog.w("are you sure set text asset ?");
            return replaceText;
        }
        // A replacement that StringHelper.isBlank rejects falls back to the asset's own text.
        if (StringHelper.isBlank(this.replaceText)){
            return this.asset.getText();
        }
        return this.replaceText;
    }

    public int getDisplayTextColor(){
        if (asset == null) {
            TLog.w("are you sure set text asset ?");
            // Nothing here assigns this field, so it is 0 when no asset is set.
            return fallbackTextColor;
        }
        return this.asset.getTextColor();
    }

    public String getReplaceText() {
        return replaceText;
    }

    public boolean isReplace(){
        if (this.asset == null) {
            TLog.e("asset not set.");
            return false;
        }
        return this.asset.isReplace();
    }

    @Override
    public float getWeight() {
        // Entities without an asset weigh 0.
        if (asset == null) return 0;
        return asset.getStartFrame();
    }
}
