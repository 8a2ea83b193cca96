/*
 * Single-method callback that receives the new crop rectangle of a replaceable layer.
 */
package org.lasque.tusdk.eva.event;
// Told when a replaceable layer's crop rectangle changes.

import android.graphics.RectF;

/**
 * 裁剪区域更新回调
 */
public interface TuSdkEvaCropRectUpdataCallback {
    void onCropRectUpdata(RectF cropRectF);
}
