/*
 * Wraps a sticker group as a time-ranged effect that the adapter files under its sticker effects.
 */
package org.lasque.tusdk.video.editor;
// A live sticker group shown over the video for a time range.

import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/**
 * 贴纸特效数据
 */
public class TuSDKMediaStickerEffectData extends TuSDKMediaEffectData
{
    /** 贴纸组 */
    private final StickerGroup mStickerGroup;

    public TuSDKMediaStickerEffectData(StickerGroup stickerGroup)
    {
        mStickerGroup = stickerGroup;
    }

    public StickerGroup getStickerGroup()
    {
        return mStickerGroup;
    }

    @Override
    public boolean isVaild()
    {
        // A null group makes the effect invalid; the group's stickers are not checked.
        return super.isVaild() && mStickerGroup != null;
    }
}
