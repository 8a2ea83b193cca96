/*
 * Builds its sticker and audio effects itself from a sticker group and an audio entry, and gives
 * them the same time range as its own. The adapter never stores this object, only the two parts,
 * so the applied state lives on the parts.
 */
package org.lasque.tusdk.video.editor;
// A sticker group together with its music (an MV): one sticker effect and one audio effect over one range.

import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/**
 * 贴纸 + 音乐特效数据
 * The effects adapter files its two parts under the sticker and the audio effects.
 */
public class TuSDKMediaStickerAudioEffectData extends TuSDKMediaEffectData
{
    /** 贴纸部分 */
    private final TuSDKMediaStickerEffectData mStickerEffectData;
    /** 音乐部分 */
    private final TuSDKMediaAudioEffectData mAudioEffectData;

    public TuSDKMediaStickerAudioEffectData(StickerGroup stickerGroup, TuSDKAudioEntry audioEntry)
    {
        mStickerEffectData = new TuSDKMediaStickerEffectData(stickerGroup);
        mAudioEffectData = new TuSDKMediaAudioEffectData(audioEntry);
    }

    public TuSDKMediaStickerEffectData getStickerEffectData()
    {
        return mStickerEffectData;
    }

    public TuSDKMediaAudioEffectData getAudioEffectData()
    {
        return mAudioEffectData;
    }

    @Override
    public void setAtTimeRange(TuSDKTimeRange atTimeRange)
    {
        // Hands the same range object to both parts; a range set later on one part directly is not
        // copied to the other or back here.
        super.setAtTimeRange(atTimeRange);
        mStickerEffectData.setAtTimeRange(atTimeRange);
        mAudioEffectData.setAtTimeRange(atTimeRange);
    }

    @Override
    public boolean isVaild()
    {
        // Valid only when this range and both parts are valid; since the parts share the range,
        // that means a valid range, a non-null group and a valid entry.
        return super.isVaild() && mStickerEffectData.isVaild() && mAudioEffectData.isVaild();
    }
}
