/*
 * Abstract base for a per-layer renderer. It holds the error callback that subclasses report to,
 * and as an asset-update callback it is told when its layer's content changes. Subclasses supply
 * drawing, texture loading, release and the codec choice.
 */
package org.lasque.tusdk.eva;
// Base of the layer renders: turns one template layer into a texture (or sound) for the native renderer.

import org.lasque.tusdk.eva.event.TuSdkEvaAssetPathUpdateCallback;
import org.lasque.tusdk.eva.event.TuSdkEvaErrorCallback;

/**
 * 图层渲染
 */
public abstract class TuSdkEvaRender implements TuSdkEvaAssetPathUpdateCallback {
    /** 错误回调 */
    protected TuSdkEvaErrorCallback errorCallback;

    public void setErrorCallback(TuSdkEvaErrorCallback callback) {
        errorCallback = callback;
    }

    /** 绘制当前帧 */
    public abstract void draw(boolean isSkip, TuSdkEvaReceiver receiver);

    /** 加载到纹理 (texture id; 0 or -1 on failure) */
    public abstract int loadToTexture();

    public abstract void release();

    public abstract void setUseSoftCodec(boolean useSoftCodec);
}
