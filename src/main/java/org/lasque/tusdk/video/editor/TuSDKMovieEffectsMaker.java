/*
 * Drives a TuSDKFilterEngine from a time-keyed list of editing effects (filters, scenes,
 * particles, live stickers and text stickers) so each video frame is rendered with the effects
 * active at its time. Callers set the list with setMediaEffectList and then call
 * applyMediaEffect(timeUS) for each frame. The adapter seeks to that time and calls back
 * onApplyMediaEffect or onUnApplyMediaEffect, which dispatch by data type to the overloads here.
 * Each data object's applied flag keeps repeated callbacks from switching filters again. Work that
 * touches the filter wrap's parameters is queued with runOnDraw, and processFrame renders a
 * texture through the engine.
 */
package org.lasque.tusdk.video.editor;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.sticker.LiveStickerPlayController;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * TuSDK 视频编辑特效制作类
 *   增加参数相关数据(在时间区间内)调用处理类
 */
public class TuSDKMovieEffectsMaker extends SelesOutput
{
    /**
     * Created in the constructor and set to null by onDestroy; the sticker helpers at the end of
     * the class return early when it is null.
     */
    private TuSDKFilterEngine filterEngine;
    /**
     * 特效适配器
     */
    private TuSDKMediaEffectsAdapter mediaEffectsAdapter;

    /**
     * 滤镜引擎代理
     */
    private TuSDKFilterEngine.TuSDKFilterEngineDelegate filterEngineDelegate = new TuSDKFilterEngine.TuSDKFilterEngineDelegate()
    {
        // The engine's callbacks are accepted and ignored; frame results reach callers only
        // through processFrame's return value.
        @Override
        public void onPictureDataCompleted(IntBuffer data, TuSdkSize imageSize)
        {}

        @Override
        public void onPreviewScreenShot(Bitmap bitmap)
        {}

        @Override
        public void onFilterChanged(FilterWrap selesWrap)
        {}
    };

    /**
     * The adapter calls these as the timeline is sought. Each branch casts to the concrete data
     * type so overload resolution picks the matching method; particle, sticker and text effects
     * also receive timeUS. A data object of any other type is ignored.
     */
    private TuSDKMediaEffectsAdapter.MediaEffectsAdapterDelegate mediaEffectsAdapterDelegate = new TuSDKMediaEffectsAdapter.MediaEffectsAdapterDelegate()
    {
        @Override
        public void onApplyMediaEffect(TuSDKMediaEffectData mediaEffectData, long timeUS)
        {
            if(mediaEffectData instanceof TuSDKMediaFilterEffectData)
                TuSDKMovieEffectsMaker.this.applyMediaEffect((TuSDKMediaFilterEffectData) mediaEffectData);
            else  if(mediaEffectData instanceof TuSDKMediaSceneEffectData)
                TuSDKMovieEffectsMaker.this.applyMediaEffect((TuSDKMediaSceneEffectData) mediaEffectData);
            else  if(mediaEffectData instanceof TuSDKMediaParticleEffectData)
                TuSDKMovieEffectsMaker.this.applyMediaEffect((TuSDKMediaParticleEffectData) mediaEffectData,timeUS);
            else  if(mediaEffectData instanceof TuSDKMediaStickerEffectData)
                TuSDKMovieEffectsMaker.this.applyMediaEffect((TuSDKMediaStickerEffectData) mediaEffectData,timeUS);
            else  if(mediaEffectData instanceof TuSDKMediaTextEffectData)
                TuSDKMovieEffectsMaker.this.applyMediaEffect((TuSDKMediaTextEffectData) mediaEffectData,timeUS);
        }
        // Text effects go to the private unApplyTextEffect because there is no public unApply
        // overload for them.
        @Override
        public void onUnApplyMediaEffect(TuSDKMediaEffectData mediaEffectData)
        {
            if(mediaEffectData instanceof TuSDKMediaFilterEffectData)
                TuSDKMovieEffectsMaker.this.unApplyMediaEffect((TuSDKMediaFilterEffectData) mediaEffectData);
            else  if(mediaEffectData instanceof TuSDKMediaSceneEffectData)
                TuSDKMovieEffectsMaker.this.unApplyMediaEffect((TuSDKMediaSceneEffectData) mediaEffectData);
            else  if(mediaEffectData instanceof TuSDKMediaParticleEffectData)
                TuSDKMovieEffectsMaker.this.unApplyMediaEffect((TuSDKMediaParticleEffectData) mediaEffectData);
            else if(mediaEffectData instanceof TuSDKMediaStickerEffectData)
                TuSDKMovieEffectsMaker.this.unApplyMediaEffect((TuSDKMediaStickerEffectData) mediaEffectData);
            else  if(mediaEffectData instanceof TuSDKMediaTextEffectData)
                TuSDKMovieEffectsMaker.this.unApplyTextEffect((TuSDKMediaTextEffectData) mediaEffectData);
        }
    };

    /**
     * 视频编辑器滤镜构造函数
     */
    public TuSDKMovieEffectsMaker()
    {
        // The delegate is attached here, before any effect list is set, so every later seek
        // reaches the callbacks above.
        mediaEffectsAdapter = new TuSDKMediaEffectsAdapter();
        mediaEffectsAdapter.setDelegate(mediaEffectsAdapterDelegate);

        // 初始化滤镜引擎
        filterEngine =  new TuSDKFilterEngine(null, true);
        // Live stickers are enabled for the sticker effect path. Face detection is off, input
        // frames are treated as upright, and output is not turned back to the original
        // orientation.
        filterEngine.setEnableLiveSticker(true);
        filterEngine.setEnableFaceDetection(false);
        filterEngine.setInputImageOrientation(ImageOrientation.Up);
        filterEngine.setOutputOriginalImageOrientation(false);
        filterEngine.setDelegate(filterEngineDelegate);
    }

    /**
     * Destroys the engine and drops both references; the maker is unusable afterwards.
     */
    protected void onDestroy()
    {
        filterEngine.destroy();
        filterEngine = null;
        mediaEffectsAdapter = null;
    }

    /**
     * 动态贴纸处理类
     *
     * @return
     */
    public LiveStickerPlayController getLiveStickerPlayController()
    {
        // Delegates straight to the engine, so it reflects whatever sticker state the engine
        // currently holds.
        return filterEngine.getLiveStickerPlayController();
    }

    /**
     * 准备绘制表面
     *
     * @param size
     */
    public void prepareSurface(TuSdkSize size){
        // Surface creation is reported before the size change, so the engine learns the drawing
        // size only after the surface exists.
        this.filterEngine.onSurfaceCreated();
        this.filterEngine.onSurfaceChanged(size.width, size.height);
    }
    /**
     * 获取实际的滤镜
     *
     * @return
     */
    public FilterWrap getFilterWrap()
    {
        return filterEngine.getFilterWrap();
    }

    public TuSDKFilterEngine getFilterEngine()
    {
        return filterEngine;
    }

    /**
     * 处理帧数据
     *
     * @param textureID
     * @param sizeWidth
     * @param sizeHeight
     * @param timeStamp
     * @return
     */
    public int processFrame(int textureID, int sizeWidth, int sizeHeight,long timeStamp)
    {
        // Returns the engine's result unchanged; the timestamp is passed through as given.
        return filterEngine.processFrame(textureID, sizeWidth, sizeHeight,timeStamp);
    }
    /**
     * 处理帧数据
     *
     * @param textureID
     * @param sizeWidth
     * @param sizeHeight
     * @return
     */
    public int processFrame(int textureID, int sizeWidth, int sizeHeight)
    {
        // Uses the monotonic nanosecond clock rather than the media time. Which effects are active
        // still depends only on applyMediaEffect(timeUS).
        long timeStamp = System.nanoTime();
        return processFrame(textureID, sizeWidth, sizeHeight, timeStamp);
    }

    /**
     * 应用视频特效
     *
     * @param timeUS 当前使用的时间 单位 ：US
     */
    public void applyMediaEffect(long timeUS){
        // Seeking triggers the adapter delegate above, which applies effects whose range covers
        // timeUS and unapplies the others.
        mediaEffectsAdapter.seekMediaEffects(timeUS);
    }

    /**
     * 设置特效列表
     *
     * @param mediaEffectList 特效数据列表
     */
    public final void setMediaEffectList(List<? extends TuSDKMediaEffectData> mediaEffectList){
        // Hands the list to the adapter, which is what the seek in applyMediaEffect(long) later
        // works from.
        mediaEffectsAdapter.setMediaEffectList(mediaEffectList);
    }
    /**
     * 应用场景特效数据
     *
     * @param sceneEffectData 场景特数据
     */
    public void applyMediaEffect(TuSDKMediaSceneEffectData sceneEffectData)
    {
        // Returns for null, already applied or invalid data. For example, frames at 1.000 s and
        // 1.033 s inside one scene's range switch the filter once; the second call stops here.
        if(sceneEffectData == null || sceneEffectData.isApplied() || !sceneEffectData.isVaild())
            return;
        sceneEffectData.setIsApplied(true);
        filterEngine.switchFilter(sceneEffectData.getEffectCode());
    }
    /**
     * 取消应用场景特效
     *
     * @param sceneEffectData 场景特数据
     */
    public void unApplyMediaEffect(TuSDKMediaSceneEffectData sceneEffectData)
    {
        if(sceneEffectData == null || !sceneEffectData.isApplied() || !sceneEffectData.isVaild())
            return;
        sceneEffectData.setIsApplied(false);
        // Scene, particle and filter unapply all fall back to the filter code "Normal", so ending
        // any one of them also clears whichever of these is showing.
        filterEngine.switchFilter("Normal");
    }
    /**
     * 应用粒子效果数据
     *
     * @param particleEffectData 粒子特效
     */
    public void applyMediaEffect(TuSDKMediaParticleEffectData particleEffectData,long timeUS)
    {
        // There is no applied check yet, so the emitter position below is updated on every frame
        // the effect covers.
        if(particleEffectData == null || !particleEffectData.isVaild())
            return;

        // 动态粒子中 更新粒子位置
        final PointF point = particleEffectData.getPointF(timeUS);
        // Moves the emitter to the point the effect data gives for this time, following its path
        // even while the effect is already applied.
        updateParticleEmitPosition(point);

        // Only the first call in a run goes on to switch the filter and apply the style.
        if(particleEffectData.isApplied())
            return;
        particleEffectData.setIsApplied(true);
        filterEngine.switchFilter(particleEffectData.getParticleCode());
        // Queued on the draw thread after the switch, so the point captured above plus the size
        // and color are applied to the filter wrap that is current then.
        filterEngine.runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                updateParticleEmitPosition(point);
                applyParticleStyle(particleEffectData);
            }
        });
    }
    /**
     * 更新粒子特效位置
     *
     * @param point
     */
    public void updateParticleEmitPosition(PointF point)
    {
        // Calls the current filter wrap without a null check, so the engine must already have a
        // filter wrap.
        this.filterEngine.getFilterWrap().updateParticleEmitPosition(point);
    }


    /**
     * 应用一个样式
     *
     * @param particleEffectData 特效样式数据
     */
    private void applyParticleStyle(TuSDKMediaParticleEffectData particleEffectData)
    {
        // Size is applied before color; each reads straight from the data object.
        if(particleEffectData == null)  return;
        // 应用参数设置
        // 应用粒子效果的大小
        filterEngine.getFilterWrap().setParticleSize(particleEffectData.getSize());
        // 应用粒子效果的颜色
        filterEngine.getFilterWrap().setParticleColor(particleEffectData.getColor());
    }
    /**
     * 取消应用一个粒子特效
     *
     * @param particleEffectData 特效样式数据
     */
    public void unApplyMediaEffect(TuSDKMediaParticleEffectData particleEffectData)
    {
        // Only valid data that was applied is reset, so an extra unapply for the same effect does
        // nothing.
        if(particleEffectData == null || !particleEffectData.isApplied() || !particleEffectData.isVaild())
            return;
        particleEffectData.setIsApplied(false);
        filterEngine.switchFilter("Normal");
    }

    /**
     * 应用动态贴纸特效数据
     *
     * @param stickerEffectData 动态贴纸特效数据
     */
    public void applyMediaEffect(TuSDKMediaStickerEffectData stickerEffectData,long timeUS)
    {
        // Unlike unapply, there is no validity check, so invalid sticker data can still be shown.
        if(stickerEffectData == null)  return;

        // The sticker follows the frame time on every call, so a non-realtime save or a seek
        // sets it exactly.
        seekStickerToFrameTime(timeUS);
        if(stickerEffectData.isApplied()){
            return;
        }
        stickerEffectData.setIsApplied(true);
        // Autoplay is turned off before the group is shown, so the sticker animates only through
        // seekStickerToFrameTime and not by the wall clock.
        setStickerAutoplay(false);
        // Shows the data's sticker group through the engine.
        filterEngine.showGroupSticker(stickerEffectData.getStickerGroup());
    }
    /**
     * 动态贴纸特效取消应用数据
     *
     * @param stickerEffectData 动态贴纸特效数据
     */
    public void unApplyMediaEffect(TuSDKMediaStickerEffectData stickerEffectData)
    {
        if(stickerEffectData == null || !stickerEffectData.isApplied() || !stickerEffectData.isVaild())
            return;
        stickerEffectData.setIsApplied(false);
        // Removes every live sticker, not only this effect's group.
        filterEngine.removeAllLiveSticker();
    }
    /**
     * 应用滤镜数据
     *
     * @param filterEffectData 滤镜数据
     */
    public void applyMediaEffect(final TuSDKMediaFilterEffectData filterEffectData)
    {
        // The filter code is switched at once, while its parameters wait for the draw thread
        // below.
        if(filterEffectData == null || filterEffectData.isApplied()) return;
        filterEffectData.setIsApplied(true);
        filterEngine.switchFilter(filterEffectData.getFilterCode());
        filterEngine.runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                // A null parameter set keeps the filter's own defaults. Otherwise parameters are
                // set and then submitted, and the submit is what pushes them to the filter.
                if(filterEffectData.getFilterParameters() != null)
                {
                    filterEngine.getFilterWrap().setFilterParameter(filterEffectData.getFilterParameters());
                    filterEngine.getFilterWrap().submitFilterParameter();
                }
            }
        });
    }
    /**
     * 取消应用滤镜数据
     *
     * @param filterEffectData 滤镜数据
     */
    public void unApplyMediaEffect(TuSDKMediaFilterEffectData filterEffectData)
    {
        if(filterEffectData == null || !filterEffectData.isApplied() || !filterEffectData.isVaild())
            return;
        filterEffectData.setIsApplied(false);
        filterEngine.switchFilter("Normal");
    }

    /**
     * 应用文字水印数据
     *
     * @param textEffectData
     */
    public void applyMediaEffect(final TuSDKMediaTextEffectData textEffectData,long timeUS)
    {
        // Enables the text sticker data before queuing, so the rebuild below includes it as
        // visible.
        if(textEffectData == null || textEffectData.isApplied()) return;
        textEffectData.setIsApplied(true);
        textEffectData.getTextStickerData().setEnabled(true);
        // 在GPU线程中执行
        filterEngine.runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the draw thread, so the adapter's text list is read there and not on the
                // caller's thread.
                updateTextStickerData(textEffectData);
            }
        });
    }
    /**
     * 取消应用文字的特效
     *
     * @param textEffectData
     */
    private void unApplyTextEffect(final TuSDKMediaTextEffectData textEffectData)
    {
        // Same guard as the other unapply methods; after it, the sticker data is disabled but
        // stays in the adapter's text list.
        if(textEffectData == null || !textEffectData.isApplied() || !textEffectData.isVaild())
            return;
        textEffectData.setIsApplied(false);
        textEffectData.getTextStickerData().setEnabled(false);
        // 在GPU线程中执行
        filterEngine.runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                updateTextStickerData(textEffectData);
            }
        });
    }
    /**
     *  文字水印应用更新
     *
     * @param textEffectData
     */
    protected void updateTextStickerData(TuSDKMediaTextEffectData textEffectData)
    {
        // Does nothing when the engine is gone or the current filter wrap cannot take text
        // stickers.
        if(filterEngine != null && this.filterEngine.getFilterWrap() instanceof SelesParameters.TextStickerInterface)
        {
            // For an unapplied effect, all text stickers from the adapter are re-sent, including
            // this one, which is now disabled.
            if(!textEffectData.isApplied())
            {
                // 重新设置逻辑
                List textStickerDatas = new ArrayList();
                // The full list is rebuilt on each call, so the filter wrap always receives every
                // text sticker the adapter holds, not only the one that changed.
                for (TuSDKMediaTextEffectData mediaTextEffectData : mediaEffectsAdapter.getTextMediaEffectList()){
                    textStickerDatas.add(mediaTextEffectData.getTextStickerData());
                }
                ((SelesParameters.TextStickerInterface)filterEngine.getFilterWrap()).updateTextStickers(textStickerDatas);
            }else{
                // Resets the applied sticker's data, then adds the effect to the adapter only if
                // it is missing, so repeated applies never create a duplicate entry.
                textEffectData.getTextStickerData().reset();
                if(!mediaEffectsAdapter.getTextMediaEffectList().contains(textEffectData)){
                    mediaEffectsAdapter.addMediaEffectData(textEffectData);
                }

                // 重新设置逻辑
                List textStickerDatas = new ArrayList();
                // Built after the possible add above, so a newly added effect is part of the list
                // sent to the filter wrap.
                for (TuSDKMediaTextEffectData mediaTextEffectData : mediaEffectsAdapter.getTextMediaEffectList()){
                    textStickerDatas.add(mediaTextEffectData.getTextStickerData());
                }

                ((SelesParameters.TextStickerInterface)filterEngine.getFilterWrap()).updateTextStickers(textStickerDatas);
            }
        }
    }

    /**
     * 设置贴纸播放的时间
     *
     * @param timeUS
     */
    public void seekStickerToFrameTime(long timeUS) {
        // Only filter wraps that implement FilterStickerInterface can be sought; any other wrap
        // ignores the time.
        if(this.filterEngine == null || this.filterEngine.getFilterWrap() == null) return;
        if(this.filterEngine.getFilterWrap() instanceof SelesParameters.FilterStickerInterface)
            ((SelesParameters.FilterStickerInterface) this.filterEngine.getFilterWrap()).seekStickerToFrameTime(timeUS);
    }

    /**
     * 设置贴纸参考时间点
     */
    public void setLiveStickerBenchmarkTime(long benchmarkTime) {
        // Same guards as the seek; the benchmark time is passed to the sticker filter unchanged.
        if(this.filterEngine == null || this.filterEngine.getFilterWrap() == null) return;
        if(this.filterEngine.getFilterWrap() instanceof SelesParameters.FilterStickerInterface)
            ((SelesParameters.FilterStickerInterface) this.filterEngine.getFilterWrap()).setBenchmarkTime(benchmarkTime);
    }

    /**
     * 设置贴纸自动更变、取消更变
     *
     * @param autoplay
     */
    private void setStickerAutoplay(boolean autoplay){
        // Called with false by the sticker apply path, so sticker frames follow
        // seekStickerToFrameTime; other wraps are left unchanged.
        if(this.filterEngine == null || this.filterEngine.getFilterWrap() == null) return;
        if(this.filterEngine.getFilterWrap() instanceof SelesParameters.FilterStickerInterface)
            ((SelesParameters.FilterStickerInterface) this.filterEngine.getFilterWrap()).setEnableAutoplayMode(autoplay);
    }

}
