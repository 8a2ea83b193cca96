/*
 * Wraps a text sticker as a time-ranged effect that the adapter files under its text effects.
 */
package org.lasque.tusdk.video.editor;
// A text sticker shown over the video for a time range.

/**
 * 文字特效数据
 */
public class TuSDKMediaTextEffectData extends TuSDKMediaEffectData
{
    /** 文字贴纸 */
    private final TuSDKTextStickerData mTextStickerData;

    public TuSDKMediaTextEffectData(TuSDKTextStickerData textStickerData)
    {
        mTextStickerData = textStickerData;
    }

    public TuSDKTextStickerData getTextStickerData()
    {
        return mTextStickerData;
    }

    @Override
    public boolean isVaild()
    {
        // A null text sticker makes the effect invalid.
        return super.isVaild() && mTextStickerData != null;
    }
}
