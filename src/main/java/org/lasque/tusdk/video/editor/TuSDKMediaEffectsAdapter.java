/*
 * Keeps the editor's effects in one list per kind, chosen by listOf, and drives applying and
 * undoing them through the delegate. A sticker-plus-music effect is never stored itself: add and
 * remove split it into its sticker and audio parts. Every public method is synchronized on the
 * adapter, and every getter returns a fresh copy, so callers can iterate while effects change.
 * Undoing always goes through unApply, which hands the effect to the delegate or, with no
 * delegate, just clears its applied flag.
 */
package org.lasque.tusdk.video.editor;
// Holds the editor's media effects by kind and applies or unapplies them by time through a delegate.

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体特效适配器
 * seekMediaEffects(t) first unapplies the applied effects that do not cover t, then offers every effect
 * that covers t to the delegate (the delegate skips those already applied).
 */
public class TuSDKMediaEffectsAdapter
{
    /** 特效应用代理 */
    public interface MediaEffectsAdapterDelegate
    {
        /** 应用特效 */
        void onApplyMediaEffect(TuSDKMediaEffectData data, long timeUs);

        /** 撤销特效 */
        void onUnApplyMediaEffect(TuSDKMediaEffectData data);
    }

    /**
     * May be null; seeking then only undoes effects and never applies any.
     */
    private MediaEffectsAdapterDelegate mDelegate;

    private final List<TuSDKMediaStickerEffectData> mStickerList = new ArrayList<>();
    private final List<TuSDKMediaAudioEffectData> mAudioList = new ArrayList<>();
    private final List<TuSDKMediaFilterEffectData> mFilterList = new ArrayList<>();
    private final List<TuSDKMediaParticleEffectData> mParticleList = new ArrayList<>();
    private final List<TuSDKMediaSceneEffectData> mSceneList = new ArrayList<>();
    private final List<TuSDKMediaTextEffectData> mTextList = new ArrayList<>();

    public void setDelegate(MediaEffectsAdapterDelegate delegate)
    {
        mDelegate = delegate;
    }

    /** 添加特效 (贴纸 + 音乐分为贴纸与音频两项) */
    public synchronized boolean addMediaEffectData(TuSDKMediaEffectData data)
    {
        if (data == null) return false;

        if (data instanceof TuSDKMediaStickerAudioEffectData)
        {
            TuSDKMediaStickerAudioEffectData mv = (TuSDKMediaStickerAudioEffectData) data;
            // True needs both parts added; if the sticker part is refused, && skips the audio
            // part, and if only the audio part is refused the sticker part stays added.
            return addMediaEffectData(mv.getStickerEffectData()) && addMediaEffectData(mv.getAudioEffectData());
        }

        List list = listOf(data);
        // A null list means an unknown effect kind; contains uses equals, so adding the same
        // object twice is refused with false.
        if (list == null || list.contains(data)) return false;
        list.add(data);
        return true;
    }

    /** 替换全部特效 */
    public synchronized void setMediaEffectList(List<? extends TuSDKMediaEffectData> effectList)
    {
        // Undoes every applied effect before clearing, so the delegate sees each removal; a null
        // list just leaves the adapter empty.
        removeAllMediaEffects();
        if (effectList == null) return;
        for (TuSDKMediaEffectData data : effectList)
            addMediaEffectData(data);
    }

    /** 移除特效 (已应用的先撤销) */
    public synchronized void removeMediaEffect(TuSDKMediaEffectData data)
    {
        if (data == null) return;

        if (data instanceof TuSDKMediaStickerAudioEffectData)
        {
            TuSDKMediaStickerAudioEffectData mv = (TuSDKMediaStickerAudioEffectData) data;
            removeMediaEffect(mv.getStickerEffectData());
            removeMediaEffect(mv.getAudioEffectData());
            return;
        }

        List list = listOf(data);
        // Stops when the kind is unknown or the effect was not stored; an applied effect is undone
        // only after it has left its list.
        if (list == null || !list.remove(data)) return;
        if (data.isApplied()) unApply(data);
    }

    /** 移除多组特效 */
    public synchronized void removeMediaEffects(List<? extends TuSDKMediaEffectData>... effectLists)
    {
        if (effectLists == null) return;
        for (List<? extends TuSDKMediaEffectData> effectList : effectLists)
        {
            if (effectList == null) continue;
            // A copy, since the list may be one of this adapter's own.
            for (TuSDKMediaEffectData data : new ArrayList<>(effectList))
                removeMediaEffect(data);
        }
    }

    /** 移除全部特效 */
    public synchronized void removeAllMediaEffects()
    {
        unApplyAllMediaEffects();
        mStickerList.clear();
        mAudioList.clear();
        mFilterList.clear();
        mParticleList.clear();
        mSceneList.clear();
        mTextList.clear();
    }

    /** 撤销全部已应用的特效 */
    public synchronized void unApplyAllMediaEffects()
    {
        // Iterates a copy from getAllMediaEffectList, so a delegate that adds or removes effects
        // during unApply does not disturb the loop.
        for (TuSDKMediaEffectData data : getAllMediaEffectList())
        {
            if (data.isApplied()) unApply(data);
        }
    }

    /** 按时间应用或撤销特效 */
    public synchronized void seekMediaEffects(long timeUs)
    {
        // One snapshot serves both passes, so an effect added by the delegate during this call
        // waits for the next seek.
        List<TuSDKMediaEffectData> all = getAllMediaEffectList();
        for (TuSDKMediaEffectData data : all)
        {
            // The undo pass comes first, so an effect whose range no longer covers the time is
            // undone before any other is offered.
            if (data.isApplied() && !data.isAtTime(timeUs)) unApply(data);
        }

        if (mDelegate == null) return;
        for (TuSDKMediaEffectData data : all)
        {
            // Every covering effect is offered on each seek, applied or not, in the
            // getAllMediaEffectList order, so filters reach the delegate before stickers and
            // audio.
            if (data.isAtTime(timeUs)) mDelegate.onApplyMediaEffect(data, timeUs);
        }
    }

    /** 是否有音频特效 */
    public synchronized boolean hasMediaAudioEffects()
    {
        return !mAudioList.isEmpty();
    }

    public synchronized List<TuSDKMediaStickerEffectData> getStickerMediaEffectList()
    {
        // A copy: later adds or removes do not show in it, and changing it does not touch the
        // adapter.
        return new ArrayList<>(mStickerList);
    }

    public synchronized List<TuSDKMediaAudioEffectData> getAudioMediaEffectList()
    {
        return new ArrayList<>(mAudioList);
    }

    public synchronized List<TuSDKMediaFilterEffectData> getFilterMediaEffectList()
    {
        return new ArrayList<>(mFilterList);
    }

    public synchronized List<TuSDKMediaParticleEffectData> getParticleMediaEffectList()
    {
        return new ArrayList<>(mParticleList);
    }

    public synchronized List<TuSDKMediaSceneEffectData> getScenceMediaEffectList()
    {
        return new ArrayList<>(mSceneList);
    }

    public synchronized List<TuSDKMediaTextEffectData> getTextMediaEffectList()
    {
        return new ArrayList<>(mTextList);
    }

    /** 全部特效 (滤镜、场景、粒子、贴纸、文字、音频的顺序) */
    public synchronized List<TuSDKMediaEffectData> getAllMediaEffectList()
    {
        // This order also sets the order of delegate calls in seekMediaEffects and
        // unApplyAllMediaEffects.
        List<TuSDKMediaEffectData> all = new ArrayList<>();
        all.addAll(mFilterList);
        all.addAll(mSceneList);
        all.addAll(mParticleList);
        all.addAll(mStickerList);
        all.addAll(mTextList);
        all.addAll(mAudioList);
        return all;
    }

    private void unApply(TuSDKMediaEffectData data)
    {
        // With a delegate, clearing the applied flag is left to it; without one the flag is
        // cleared here so the effect is not undone twice.
        if (mDelegate != null)
            mDelegate.onUnApplyMediaEffect(data);
        else
            data.setIsApplied(false);
    }

    private List listOf(TuSDKMediaEffectData data)
    {
        // Checks run in this order, so an object matching several kinds lands in the first;
        // anything else, including the sticker-plus-music type, gets null and is refused.
        if (data instanceof TuSDKMediaStickerEffectData) return mStickerList;
        if (data instanceof TuSDKMediaAudioEffectData) return mAudioList;
        if (data instanceof TuSDKMediaFilterEffectData) return mFilterList;
        if (data instanceof TuSDKMediaParticleEffectData) return mParticleList;
        if (data instanceof TuSDKMediaSceneEffectData) return mSceneList;
        if (data instanceof TuSDKMediaTextEffectData) return mTextList;
        return null;
    }
}
