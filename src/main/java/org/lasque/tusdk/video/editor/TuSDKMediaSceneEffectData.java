/*
 * Wraps a scene effect code as a time-ranged effect that the adapter files under its scene
 * effects.
 */
package org.lasque.tusdk.video.editor;
// A scene effect: a scene filter code switched on for a time range.

import org.lasque.tusdk.core.utils.StringHelper;

/**
 * 场景特效数据
 */
public class TuSDKMediaSceneEffectData extends TuSDKMediaEffectData
{
    /** 场景特效代号 */
    private final String mEffectCode;

    public TuSDKMediaSceneEffectData(String effectCode)
    {
        mEffectCode = effectCode;
    }

    public String getEffectCode()
    {
        return mEffectCode;
    }

    @Override
    public boolean isVaild()
    {
        // A blank code makes the effect invalid whatever its range.
        return super.isVaild() && StringHelper.isNotBlank(mEffectCode);
    }
}
