/*
 * Wraps one audio entry as a time-ranged media effect, which the effects adapter files under its
 * audio effects.
 */
package org.lasque.tusdk.video.editor;
// A background-music entry played and mixed with the video.

import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;

/**
 * 音频特效数据
 */
public class TuSDKMediaAudioEffectData extends TuSDKMediaEffectData
{
    /** 音频实体 */
    private final TuSDKAudioEntry mAudioEntry;

    public TuSDKMediaAudioEffectData(TuSDKAudioEntry audioEntry)
    {
        mAudioEntry = audioEntry;
    }

    public TuSDKAudioEntry getAudioEntry()
    {
        return mAudioEntry;
    }

    @Override
    public boolean isVaild()
    {
        // Valid only when the base time range is valid and the entry is present and itself valid.
        return super.isVaild() && mAudioEntry != null && mAudioEntry.isValid();
    }
}
