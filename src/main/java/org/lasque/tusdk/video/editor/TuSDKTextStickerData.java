/*
 * Pairs a rendered text image with the rectangle it covers, as fractions of the frame, and an
 * on/off flag. The constructor never sets the flag, so a new sticker starts disabled until
 * setEnabled(true) is called.
 */
package org.lasque.tusdk.video.editor;
// One text sticker drawn over the video: its rendered text image, where it shows, and whether it shows now.

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * 文字贴纸数据
 * The renderer draws enabled stickers.
 */
public class TuSDKTextStickerData
{
    /** 文字图片 */
    public Bitmap textBitmap;
    /** 显示区域 (相对于画面, 0-1) */
    public RectF displayRect;
    /** 是否显示 */
    private boolean mEnabled;

    public TuSDKTextStickerData(Bitmap textBitmap, RectF displayRect)
    {
        // Both references are stored as given, so later changes to the same Bitmap or RectF show
        // through.
        this.textBitmap = textBitmap;
        this.displayRect = displayRect;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    /** 重新开始显示 (the sticker keeps no showing state of its own: nothing to clear) */
    public void reset()
    {
    }
}
