package org.lasque.tusdk.video.editor;
// One text sticker drawn over the video: its rendered text image, where it shows, and whether it shows now.

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * 文字贴纸数据
 * The renderer draws enabled stickers; reset() makes a sticker start its showing over again.
 */
public class TuSDKTextStickerData
{
    /** 文字图片 */
    public Bitmap textBitmap;
    /** 显示区域 (相对于画面, 0-1) */
    public RectF displayRect;
    /** 是否显示 */
    private boolean mEnabled;
    /** 开始显示的时间 (微秒, -1: 未开始) */
    private long mShowTimeUS = -1;

    public TuSDKTextStickerData(Bitmap textBitmap, RectF displayRect)
    {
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

    /** 开始显示的时间 (微秒, -1: 未开始) */
    public long getShowTimeUS()
    {
        return mShowTimeUS;
    }

    /** 记录开始显示的时间 (仅第一次) */
    public void markShown(long timeUS)
    {
        if (mShowTimeUS < 0) mShowTimeUS = timeUS;
    }

    /** 重新开始显示 */
    public void reset()
    {
        mShowTimeUS = -1;
    }
}
