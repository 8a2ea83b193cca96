/*
 * Pairs a filter code with optional parameters as a time-ranged effect that the adapter files
 * under its filter effects.
 */
package org.lasque.tusdk.video.editor;
// A filter effect: a filter code and its arguments, switched on for a time range.

import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.utils.StringHelper;

/**
 * 滤镜特效数据
 */
public class TuSDKMediaFilterEffectData extends TuSDKMediaEffectData
{
    /** 滤镜代号 */
    private final String mFilterCode;
    /** 滤镜参数 (null: 滤镜自身的参数) */
    private final FilterParameter mFilterParameters;

    public TuSDKMediaFilterEffectData(String filterCode, FilterParameter filterParameters)
    {
        mFilterCode = filterCode;
        mFilterParameters = filterParameters;
    }

    public String getFilterCode()
    {
        return mFilterCode;
    }

    public FilterParameter getFilterParameters()
    {
        return mFilterParameters;
    }

    @Override
    public boolean isVaild()
    {
        // A blank code makes the effect invalid even when its time range is valid; the parameters
        // are not checked, so null passes.
        return super.isVaild() && StringHelper.isNotBlank(mFilterCode);
    }
}
