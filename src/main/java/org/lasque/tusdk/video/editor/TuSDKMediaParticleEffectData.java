/*
 * Describes a particle emitter as a time-ranged effect: a code, a size, a colour, and a path of
 * emitter points keyed by time in microseconds. Both path methods lock the object, so points can
 * be recorded on one thread while another reads them.
 */
package org.lasque.tusdk.video.editor;
// A particle effect: a particle filter code, its emitter path over time, size and colour.

import android.graphics.PointF;

import java.util.Map;
import java.util.TreeMap;

import org.lasque.tusdk.core.utils.StringHelper;

/**
 * 粒子特效数据
 * The emitter path is a list of points by time; at a time the latest point at or before it holds.
 */
public class TuSDKMediaParticleEffectData extends TuSDKMediaEffectData
{
    /** 粒子特效代号 */
    private final String mParticleCode;
    /** 发射源轨迹 (时间 -> 位置) */
    private final TreeMap<Long, PointF> mPoints = new TreeMap<>();
    /** 粒子大小 */
    private float mSize;
    /** 粒子颜色 */
    private int mColor;

    public TuSDKMediaParticleEffectData(String particleCode)
    {
        mParticleCode = particleCode;
    }

    public String getParticleCode()
    {
        return mParticleCode;
    }

    /** 记录发射源位置 */
    public synchronized void putPoint(long timeUS, PointF point)
    {
        // A second point at the same time replaces the first.
        mPoints.put(timeUS, point);
    }

    /** 该时间点的发射源位置 (最近的不晚于该时间的点; 均晚于时取第一个点) */
    public synchronized PointF getPointF(long timeUS)
    {
        // Example: with points at 100 and 300, a time of 250 gives the 100 point, a time of 50
        // also gives it through firstEntry, and an empty path gives null.
        Map.Entry<Long, PointF> entry = mPoints.floorEntry(timeUS);
        if (entry == null) entry = mPoints.firstEntry();
        return entry == null ? null : entry.getValue();
    }

    public float getSize()
    {
        return mSize;
    }

    public void setSize(float size)
    {
        mSize = size;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        mColor = color;
    }

    @Override
    public boolean isVaild()
    {
        return super.isVaild() && StringHelper.isNotBlank(mParticleCode);
    }
}
