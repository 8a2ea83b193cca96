/*
 * Plays a source video in a preview with filters, live stickers, particle, scene and text effects
 * and mixed audio, then renders the edit to an output file. Public calls such as startPreview,
 * seekTimeUs and startRecording post numbered messages to an internal Handler, and its
 * handleMessage runs the matching internal method, so state changes happen one at a time on one
 * looper. mStatus gates every operation, and changeStatus reports it to the delegate, while
 * mSoundStatus tracks whether the multi-track audio player is prepared. Effects live in
 * mEffectsAdapter, which is given mEffectsAdapterDelegate so each effect kind is routed to its own
 * apply and unapply method. Recording builds a TuSDKMovieEffectsRecorder from a copy of the
 * current effects, the audio entries, the time range and the encoder settings. The output then
 * passes through saveVideoResult on a worker thread and notifyResult, which reports the result and
 * resets the output paths and the status.
 */
package org.lasque.tusdk.video.editor;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.api.audio.player.TuSDKMutiAudioPlayer;
import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.core.decoder.TuSDKAudioDecoderTaskManagaer;
import org.lasque.tusdk.core.decoder.TuSDKMediaDecoder;
import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.delegate.TuSDKVideoSaveDelegate;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.secret.StatisticsManger;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.sources.TuSDKMovieEditorBase;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.sticker.LiveStickerPlayController;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.AlbumHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.video.TuSDKVideoResult;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/**
 * 视频编辑接口
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TuSDKMovieEditor extends TuSDKMovieEditorBase 
{
    /**
     * Starts as Unknow, becomes Loaded in onFirstFrameRendered, and is reset to Unknow after every
     * result in notifyResult. isPreviewing and isRecording read only this field, so every preview
     * and recording guard depends on it.
     */
    private TuSDKMovieEditorStatus mStatus = TuSDKMovieEditorStatus.Unknow;

    /**
     * 输出视频文件
     */
    private File mMovieOutputFile;
    /** 临时文件 */
    private File mOutputTempFile;

    /** 是否保存到相册 */
    private boolean mSaveToAlbum = true;
    /** 保存到相册中目录名 */
    private String  mSaveToAlbumName;
    /** 是否会合并音视频 */
    private boolean mIncludeAudioInVideo = true;
    /** 是否在销毁时清理音频缓存 */
    private boolean mClearAudioDecodeCacheOnDestory = false;
    /** 是否自动开始预览 */
    private boolean mAutoPlay = false;
    
    /**
     * Gets status, sound status, progress and filter-change callbacks. Every call site checks for
     * null, so setting it is optional.
     */
    private TuSDKMovieEditorDelegate mDelegate;
    /**
     * Gets save progress forwarded through mRecorderSaveDelegate and the successful result from
     * notifyResult.
     */
    private TuSDKVideoSaveDelegate mSaveDelegate;

    /**
     * Created in onSurfaceCreated or lazily in showGroupSticker with the current EGL context. The
     * sticker methods treat null as having no stickers and skip their work.
     */
    private LiveStickerPlayController mLiveStickerController;
    /**
     * True when the shown live sticker group may not match the sticker effects. The next sticker
     * apply clears the live stickers, shows its own group and resets the flag. Adding sticker
     * effects, replacing the list, removing all effects and removeAllLiveSticker all set it again.
     */
    private boolean stickerDirty = true;

    /**
     * 效果处理器
     */
    private TuSDKMediaEffectsAdapter mEffectsAdapter;
    
    /**
     * 多音轨音频播放器
     */
    private TuSDKMutiAudioPlayer mAudioPlayer =new TuSDKMutiAudioPlayer();
    /**
     * 音频解码任务管理器
     */
    private TuSDKAudioDecoderTaskManagaer mAudioDecodeTaskManager = new TuSDKAudioDecoderTaskManagaer();
    
    /**
     * prepareAudioPlayer skips preparing while this is Loaded. stopAudioPlayback and adding an
     * audio effect drop it back to None, so the next preview prepares the player again with fresh
     * entries.
     */
    private TuSDKMovieEditorSoundStatus mSoundStatus = TuSDKMovieEditorSoundStatus.None;

    /**
     * 音频记录实体(记录镜头本身原始声音)
     */
    private TuSDKAudioEntry mAudioEntry;

    /**
     * 视频编码录制器
     */
    private TuSDKMovieEffectsRecorder mEffectsRecorder;
    /** 消息处理器 */
    private EventHandler mMessageHandler;

    /** 裁剪时间范围 */
    private TuSDKTimeRange mCutTimeRange;

    // region private members

    /** 媒体特效回调 */
    private TuSDKMediaEffectsAdapter.MediaEffectsAdapterDelegate mEffectsAdapterDelegate = new TuSDKMediaEffectsAdapter.MediaEffectsAdapterDelegate()
    {
        // Chooses by runtime type. An effect type that none of the branches matches is ignored.
        @Override
        public void onApplyMediaEffect(TuSDKMediaEffectData data, long timeUs)
        {
            if (data instanceof TuSDKMediaSceneEffectData)
            {
                applyMediaEffect((TuSDKMediaSceneEffectData) data);
            }
            else if (data instanceof TuSDKMediaParticleEffectData)
            {
                // Particle and text effects get the playback timestamp so that the emitter
                // position can follow the effect's path over time.
                applyMediaEffect((TuSDKMediaParticleEffectData) data,timeUs);
            }
            else if (data instanceof TuSDKMediaStickerEffectData)
            {
                applyMediaEffect((TuSDKMediaStickerEffectData) data);
            }
            else if (data instanceof TuSDKMediaAudioEffectData)
            {
                applyAudioEffect((TuSDKMediaAudioEffectData) data);
            }
            else if (data instanceof TuSDKMediaTextEffectData)
            {
                applyMediaEffect((TuSDKMediaTextEffectData) data,timeUs);
            }
        }

        // Mirrors onApplyMediaEffect and routes each effect kind to its undo method.
        @Override
        public void onUnApplyMediaEffect(TuSDKMediaEffectData data)
        {
            if (data instanceof TuSDKMediaSceneEffectData)
            {
                unApplyMediaEffect((TuSDKMediaSceneEffectData) data);
            }
            else if (data instanceof TuSDKMediaParticleEffectData)
            {
                unApplyMediaEffect((TuSDKMediaParticleEffectData) data);
            }
            else if (data instanceof TuSDKMediaStickerEffectData)
            {
                unApplyMediaEffect((TuSDKMediaStickerEffectData) data);
            }
            else if (data instanceof TuSDKMediaAudioEffectData)
            {
                unApplyAudioEffect((TuSDKMediaAudioEffectData) data);
            }
            else if (data instanceof TuSDKMediaTextEffectData)
            {
                unApplyTextEffect((TuSDKMediaTextEffectData) data);
            }
        }
    };

    /** 录制保存代理  */
    private TuSDKVideoSaveDelegate mRecorderSaveDelegate = new TuSDKVideoSaveDelegate()
    {
        @Override
        public void onProgressChaned(float progress)
        {
            // Encoding progress is forwarded unchanged, and only when the caller set a save
            // delegate.
            if (mSaveDelegate != null) mSaveDelegate.onProgressChaned(progress);
        }

        @Override
        public void onSaveResult(final TuSDKVideoResult result)
        {
            // 保存视频数据
            saveVideoResult(result.videoPath);
        }
    };

    // endregion

    /**
     * 视频编辑
     *
     * @param context
     * @param layout
     * @param options 编辑参数
     */
    public TuSDKMovieEditor(Context context, RelativeLayout layout, TuSDKMovieEditorOptions options)
    {
        super(context, layout);

        // When validation fails the constructor returns here, leaving mMessageHandler,
        // mEffectsAdapter and mAudioEntry unset.
        if (!validateOptions(options)) return;

        // A Handler built without a Looper argument binds to the constructing thread's looper. The
        // editor must therefore be built on a thread with a Looper, and every posted operation
        // later runs on that thread in queue order.
        mMessageHandler = new EventHandler();
        mEffectsAdapter = new TuSDKMediaEffectsAdapter();
        // From here on the adapter reports apply and unapply events through
        // mEffectsAdapterDelegate.
        mEffectsAdapter.setDelegate(mEffectsAdapterDelegate);

        // A data source wins. moviePath is used only when videoDataSource is null, and
        // validateOptions has already made sure one of them is set.
        if (options.videoDataSource != null)
            setVideoDataSource(options.videoDataSource);
        else
            setMoviePath(options.moviePath);

        // setTimeRange stores the range that preview and recording use. mCutTimeRange keeps the
        // option as given, for getCutTimeRange.
        setTimeRange(options.cutTimeRange);
        mCutTimeRange = options.cutTimeRange;
        setSaveToAlbum(options.saveToAlbum);
        setSaveToAlbumName(options.saveToAlbumName);
        setClearAudioDecodeCacheInfoOnDestory(options.clearAudioDecodeCacheInfoOnDestory);
        setOutputRegion(options.outputRegion);
        setLooping(options.loopingPlay);
        setOutputSize(options.outputSize);
        // A null path leaves mMovieOutputFile unset, so getMovieOutputPath later chooses a file
        // lazily.
        setMovieOutputPath(options.movieOutputFilePath);

        mAutoPlay = options.autoPlay;
        mIncludeAudioInVideo = options.includeAudioInVideo;

        // Holds the source video's own sound, limited to the cut range so that mixing plays only
        // that part.
        mAudioEntry = new TuSDKAudioEntry(getVideoDataSource());
        mAudioEntry.setTimeRange(getTimeRange());
        mAudioEntry.setTrunk(true);

        // With the original sound excluded, background audio loops on its own. startAudioPlayback
        // sets looping again from shouldMixAudio before each start.
        mAudioPlayer.setLooping(!mIncludeAudioInVideo);
    }

    /**
     * 消息处理器
     */
    private class EventHandler extends Handler
    {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            // Message codes: 1 to 3 start, pause and stop the preview; 4 to 6 start, stop and
            // cancel recording; 7 seeks the effects; 8 and 9 switch the particle effect; 10 seeks
            // the video.
            switch (msg.what)
            {
                case 1:
                {
                    startPreviewInternal();
                    break;
                }
                case 2:
                {
                    pausePreviewInternal();
                    break;
                }
                case 3:
                {
                    stopPreviewInternal();
                    break;
                }
                case 4:
                {
                    startRecordingInternal();
                    break;
                }
                case 5:
                {
                    stopRecordingInternal();
                    break;
                }
                case 6:
                {
                    cancelRecordingInternal();
                    break;
                }
                case 7:
                {
                    // msg.obj is the boxed Long sent by sendSeekPreview. seekEffects acts only
                    // while previewing.
                    long timeUS = (Long) msg.obj;
                    seekEffects(timeUS);
                    break;
                }
                case 8:
                {
                    String particleEffect = (String) msg.obj;
                    // Calls the base method directly. This class's override only posts message 8
                    // again, so calling it here would re-post without end.
                    TuSDKMovieEditor.super.switchParticleEffect(particleEffect);
                    break;
                }
                case 9:
                {
                    final TuSDKMediaParticleEffectData particleData = (TuSDKMediaParticleEffectData) msg.obj;
                    TuSDKMovieEditor.super.switchParticleEffect(particleData.getParticleCode());
                    // The size and colour are queued with runOnDraw after the particle code
                    // switch, so they are set during drawing.
                    runOnDraw(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            applyParticleAppearance(particleData);
                        }
                    });
                    break;
                }
                case 10:
                {
                    long timeUS = (Long) msg.obj;
                    // Negative times are dropped without seeking.
                    if (timeUS < 0)
                    {
                        return;
                    }
                    // Calls the base seek through seekTimeInternal. Calling seekTimeUs here would
                    // only post message 10 again.
                    seekTimeInternal(timeUS);
                    break;
                }
            }
        }
    }; // end class EventHandler

    // region public getter / setter methods

    /**
     * 视频编辑代理
     * 
     * @return
     */
    public TuSDKMovieEditorDelegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * 视频编辑代理
     * 
     * @param delegate
     * @return
     */
    public TuSDKMovieEditor setDelegate(TuSDKMovieEditorDelegate delegate)
    {
        // Returns this so that setters can be chained.
        mDelegate = delegate;
        return this;
    }

    /**
     * 视频保存代理
     * 
     * @param saveDelegate
     * @return
     */
    public TuSDKMovieEditor setSaveDelegate(TuSDKVideoSaveDelegate saveDelegate)
    {
        mSaveDelegate = saveDelegate;
        return this;
    }

    /**
     * 验证初始化参数
     * 
     * @param options
     * @return
     */
    private boolean validateOptions(TuSDKMovieEditorOptions options)
    {
        // A null options object is rejected without a log line.
        if(options == null) return false;
        
        if (options.moviePath == null && options.videoDataSource == null)
        {
            TLog.e("Please set moviePath");
            return false;
        }

        // The range checks run only when start >= 0 and end > 0. A null range, a negative start or
        // a zero end passes without checks.
        if (options.cutTimeRange != null && (options.cutTimeRange.getStartTimeUS()>=0 && options.cutTimeRange.getEndTimeUS()>0))
        {
            if (!options.cutTimeRange.isValid())
            {
                TLog.e("cutTimeRange is invalid");
                return false;
            }

            // A limit of zero or less turns its check off. With minCutDuration 3,000,000 and a
            // range whose duration() is 2,000,000 in the same unit, the options are rejected.
            if (options.minCutDuration > 0
                    && options.cutTimeRange.duration() < options.minCutDuration)
            {
                TLog.e("cutTimeRange duration < minCutDuration");
                return false;
            }

            if (options.maxCutDuration > 0
                    && options.cutTimeRange.duration() > options.maxCutDuration)
            {
                TLog.e("cutTimeRange duration > maxCutDuration");
                return false;
            }
        }
        return true;
    }


    // region movie save path

    /**
     * 是否保存到相册中 <br/>
     * 默认值： true
     *
     * @return 是否保存到相册中
     */
    @Override
    public boolean isSaveToAlbum()
    {
        return mSaveToAlbum;
    }

    /** 
     * 是否保存到相册中 <br/>
     * 默认值： true
     *
     * @param saveToAlbum 是否保存到相册中
     */
    @Override
    public void setSaveToAlbum(boolean saveToAlbum)
    {
        // getMovieOutputPath picks the file from this flag, and saveVideoResult decides on album
        // insertion from it, so the change is refused with a warning while recording.
        if (isRecording())
        {
            TLog.w("Could not set 'saveToAlbum' while recording.");
            return;
        }
        mSaveToAlbum = saveToAlbum;
    }

    /**
     * 保存的相册名称
     *
     * @return  保存的相册名称
     */
    @Override
    public String getSaveToAlbumName()
    {
        return mSaveToAlbumName;
    }

    /**
     * 保存的相册名称
     *
     * @param saveToAlbumName 保存的相册名称
     */
    @Override
    public void setSaveToAlbumName(String saveToAlbumName)
    {
        // Read only when mMovieOutputFile is first chosen. A blank name falls back to the default
        // album file.
        mSaveToAlbumName = saveToAlbumName;
    }
    // endregion

    // region getter / setter methods

    @Override
    public TuSDKVideoInfo getVideoInfo()
    {
        return super.getVideoInfo();
    }

    /**
     * 是否在销毁时清理音频缓存
     * @param clearCache
     */
    public void setClearAudioDecodeCacheInfoOnDestory(boolean clearCache)
    {
        // Read only in onDestroy.
        mClearAudioDecodeCacheOnDestory = clearCache;
    }

    public void setVideoSoundVolume(float volume)
    {
        // Clamps into [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.
        volume = Math.max(0, Math.min(volume, 1.0f));
        mVideoSoundVolume = volume;
        // The entry is null only when the constructor returned early.
        if(mAudioEntry!=null)
            mAudioEntry.setVolume(volume);
    }

    private float mVideoSoundVolume = 1;

    /**
     * Returns playback to a neutral state. It restores the original-audio range to the full cut
     * range, hides stickers, stops audio (sound status back to None) and undoes every applied
     * effect through the adapter. Pause, stop, record and destroy all call it.
     */
    private void resetEditing()
    {
        mAudioEntry.setTimeRange(getTimeRange());
        setStickerVisibility(false);
        stopAudioPlayback();
        mEffectsAdapter.unApplyAllMediaEffects();
    }

    public final boolean addMediaEffectData(TuSDKMediaEffectData data)
    {
        // Refused during recording and returns false. Null or invalid data also returns false;
        // otherwise the adapter's result is returned.
        if (isRecording()) return false;

        if (data != null && data.isVaild())
        {
            if (data instanceof TuSDKMediaStickerEffectData
                    || data instanceof TuSDKMediaStickerAudioEffectData)
            {
                // A new sticker effect means the live sticker group must be rebuilt on its next
                // apply.
                stickerDirty = true;
            }
            else if (data instanceof TuSDKMediaAudioEffectData)
            {
                // The prepared player does not hold the new track. Resetting to None makes
                // prepareAudioPlayer prepare again with the new entries.
                mSoundStatus = TuSDKMovieEditorSoundStatus.None;
            }
            return mEffectsAdapter.addMediaEffectData(data);
        }

        return false;
    }

    public final void setMediaEffectList(final List<? extends TuSDKMediaEffectData> effectList)
    {
        // Runs on the handler thread after any messages already queued. If recording has started
        // by then, the list is left unchanged.
        mMessageHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isRecording()) return;

                stickerDirty = true;

                mEffectsAdapter.setMediaEffectList(effectList);
            }
        });
    }

    public final void removeMediaEffect(final TuSDKMediaEffectData effect)
    {
        // Null is ignored. Removal is posted so it keeps its order with other queued operations.
        if (effect == null) return;

        mMessageHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mEffectsAdapter.removeMediaEffect(effect);
            }
        });
    }

    public final void removeMediaEffects(final List<? extends TuSDKMediaEffectData>... effectLists)
    {
        // The lists are forwarded as given. switchFilter uses this to drop filter, particle and
        // scene effects together.
        mMessageHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mEffectsAdapter.removeMediaEffects(effectLists);
            }
        });
    }

    public final void removeAllMediaEffects()
    {
        // Runs at once on the calling thread, unlike the other removal methods, which post to the
        // handler.
        removeAllLiveSticker();
        mEffectsAdapter.removeAllMediaEffects();
        stickerDirty = true;
    }

    private void sendSeekPreview(long targetTimeUS)
    {
        // Uses message 7. Unlike seekTimeUs it does not remove earlier pending seeks, so each
        // progress tick is delivered.
        Message msg = mMessageHandler.obtainMessage();
        msg.what = 7;
        msg.obj = targetTimeUS;
        mMessageHandler.sendMessage(msg);
    }

    private void seekEffects(long timeUS)
    {
        if (!isPreviewing()) return;

        mEffectsAdapter.seekMediaEffects(timeUS);
    }

    // endregion

    // region apply effects to filter

    // region sticker effect

    /**
     * 应用贴纸
     *
     * @param data
     */
    public void applyMediaEffect(TuSDKMediaStickerEffectData data)
    {
        // An already-applied sticker returns here, so repeated callbacks for the same sticker do
        // not rebuild the group.
        if (data == null || data.isApplied()) return;

        // Only the first sticker applied after a change rebuilds the controller. Later applies
        // reuse the group already shown.
        if (stickerDirty)
        {
            removeAllLiveSticker();
            showGroupSticker(data.getStickerGroup());
            stickerDirty = false;
        }

        // Marks every other sticker effect in the adapter as not applied and this one as applied.
        for (TuSDKMediaStickerEffectData md : mEffectsAdapter.getStickerMediaEffectList())
        {
            md.setIsApplied(md == data);
            if (!md.isApplied())
            {
                unApplyMediaEffect(md);
            }
        }

        setStickerVisibility(true);

        // Set again because data may be missing from the adapter's sticker list, in which case the
        // loop never marked it.
        data.setIsApplied(true);
    }

    /**
     * 撤销应用贴纸
     *
     * @param data
     */
    public void unApplyMediaEffect(TuSDKMediaStickerEffectData data)
    {
        if (data == null || !data.isApplied() || !data.isVaild()) return;

        // Hides every sticker, not only this effect's group, because visibility is one switch on
        // the filter.
        setStickerVisibility(false);

        data.setIsApplied(false);
    }


    // endregion

    // region audio effect

    /**
     * 应用音频效果
     *
     * @param data
     */
    private void applyAudioEffect(TuSDKMediaAudioEffectData data)
    {
        // With mixing on, startPreviewInternal starts the player together with the video. So audio
        // is started here only when the original sound is not mixed.
        if (data == null || data.isApplied() || !data.isVaild()) return;

        // 视频无声时，触发播放音频背景音乐
        if (!shouldMixAudio())
        {
            startAudioPlayback();
        }
    }

    /**
     * 撤销应用音频效果
     *
     * @param data
     */
    private void unApplyAudioEffect(TuSDKMediaAudioEffectData data)
    {
        // Mirrors applyAudioEffect: with mixing on, the player also carries the original sound and
        // keeps running.
        if (!shouldMixAudio())
        {
            stopAudioPlayback();
        }
        if(data != null)
        {
            data.setIsApplied(false);
        }
    }
    // endregion

    // region scene effect

    /**
     * 应用滤镜
     *
     * @param data
     */
    public void applyMediaEffect(TuSDKMediaSceneEffectData data)
    {
        if (data == null || data.isApplied() || !data.isVaild()) return;

        // Only one scene effect is active at a time, because switching the effect code replaces
        // whatever scene was running.
        data.setIsApplied(true);
        switchSceneEffect(data.getEffectCode());
    }

    /**
     * 撤销应用滤镜
     *
     * @param data
     */
    public void unApplyMediaEffect(TuSDKMediaSceneEffectData data)
    {
        if (data == null || !data.isApplied() || !data.isVaild()) return;

        data.setIsApplied(false);
        // "Normal" clears the scene effect. The same code restores the particle effect, and
        // recording skips it when picking up the plain filter.
        switchSceneEffect("Normal");
    }

    // endregion

    // region particle effect

    /**
     * 应用特效滤镜
     *
     * @param data
     */
    public void applyMediaEffect(TuSDKMediaParticleEffectData data)
    {
        // Places the emitter at the current decoded sample time.
        applyMediaEffect(data, getCurrentSampleTimeUs());
    }

    /**
     * 应用特效滤镜
     *
     * @param data
     * @param timeUS
     */
    public void applyMediaEffect(TuSDKMediaParticleEffectData data, long timeUS)
    {
        if (data == null || !data.isVaild()) return;

        // Updated on every call, even for an already-applied effect, so repeated callbacks move
        // the emitter along its path. Only the first call schedules the particle filter.
        updateParticleEmitPosition(data.getPointF(timeUS));
        if (data.isApplied()) return;

        data.setIsApplied(true);

        // The switch is delayed 100 ms through message 9, and any pending particle switch is
        // cancelled.
        scheduleParticleEffect(data);
    }

    /**
     * 撤销应用特效滤镜
     *
     * @param data
     */
    public void unApplyMediaEffect(TuSDKMediaParticleEffectData data)
    {
        if (data == null || !data.isApplied() || !data.isVaild()) return;

        data.setIsApplied(false);
        // Goes through this class's override, so returning to "Normal" is also delayed 100 ms
        // through message 8 and cancels a pending particle switch.
        switchParticleEffect("Normal");
    }

    /**
     * 更新粒子发射源位置
     *
     * @param pointF
     */
    public void updateParticleEmitPosition(PointF pointF)
    {
        // Passes the point straight to the current filter wrapper.
        mFilterWrap.updateParticleEmitPosition(pointF);
    }

    //endregion

    /**
     * 设置粒子大小颜色等，需在渲染线程中执行
     *
     * @param data
     */
    private void applyParticleAppearance(TuSDKMediaParticleEffectData data)
    {
        if (data == null) return;

        // The size and colour come from the effect data. The handler's message 9 calls this
        // through runOnDraw.
        mFilterWrap.setParticleSize(data.getSize());
        mFilterWrap.setParticleColor(data.getColor());
    }
    // endregion

    // region dynamic text

    /**
     * 应用动态文字特效
     *
     * @param data 文字特效数据
     * @param timeUS 视频时间戳
     *
     */
    public void applyMediaEffect(final TuSDKMediaTextEffectData data,long timeUS)
    {
        if (data == null  || data.isApplied()) return;
        // Marks the effect applied and enables its text sticker data. The filter's text list is
        // then rebuilt on the draw queue; timeUS is not read.
        data.setIsApplied(true);
        data.getTextStickerData().setEnabled(true);
        runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                updateTextStickerData(data);
            }
        });

    }

    /**
     * 撤销应用花字滤镜
     *
     * @param data
     */
    private void unApplyTextEffect(final TuSDKMediaTextEffectData data)
    {
        if (data == null || !data.isApplied() || !data.isVaild()) return;

        // Once disabled, updateTextStickerData takes its not-applied branch and pushes the full
        // list, with this entry now disabled.
        data.setIsApplied(false);
        data.getTextStickerData().setEnabled(false);
        runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                updateTextStickerData(data);
            }
        });
    }

    // endregion

    // endregion

    // region audio

    private boolean hasAudioEffects()
    {
        // Audio work is needed when the original sound is mixed or at least one audio effect
        // exists.
        return shouldMixAudio()
                || mEffectsAdapter.hasMediaAudioEffects();
    }

    /**
     * Returns true when playback may start now, and false when an asynchronous prepare has begun.
     * Example: on the first preview with music it prepares and returns false; on PrePared the
     * status becomes Loaded and startPreview runs again, and then this returns true at once.
     */
    private boolean prepareAudioPlayer(final boolean autoStart)
    {
        if (!hasAudioEffects() || mSoundStatus == TuSDKMovieEditorSoundStatus.Loaded) return true;

        // The delegate is replaced on each prepare, so autoStart always reflects the latest call.
        mAudioPlayer.setDelegate(new TuSDKMutiAudioPlayer.TuSDKMutiAudioPlayerDelegate()
        {
            @Override
            public void onStateChanged(TuSDKMutiAudioPlayer.State state)
            {
                if (state == TuSDKMutiAudioPlayer.State.PrePared)
                {
                    changeSoundStatus(TuSDKMovieEditorSoundStatus.Loaded);

                    if (autoStart)
                    {
                        startPreview();
                    }
                }
                else if (state == TuSDKMutiAudioPlayer.State.PreParing)
                {
                    // The preview is stopped while preparing and when the player falls back to
                    // Idle. Only the PrePared branch restarts it, and only when autoStart is true.
                    changeSoundStatus(TuSDKMovieEditorSoundStatus.Loading);
                    stopPreview();
                }
                else if (state == TuSDKMutiAudioPlayer.State.Idle)
                {
                    changeSoundStatus(TuSDKMovieEditorSoundStatus.None);
                    stopPreview();
                }
            }
        });

        // Entries are collected at prepare time, so audio effects added later are heard only after
        // mSoundStatus drops back to None.
        mAudioPlayer.asyncPrepare(collectMixAudioEntries());

        return false;
    }

    /**
     * Returns true when there is nothing to play or playback started. It returns false while
     * recording, without a player, or when already playing, and startPreviewInternal then does not
     * start the video.
     */
    private boolean startAudioPlayback()
    {
        if (!hasAudioEffects()) return true;

        if (isRecording()
                || mAudioPlayer == null
                || mAudioPlayer.getState() == TuSDKMutiAudioPlayer.State.Playing)
        {
            return false;
        }

        // Music loops only when the original sound is not in the mix. The mixed original ends with
        // the video, and onDecoderComplete restarts it on looping previews.
        mAudioPlayer.setLooping(!shouldMixAudio());

        mAudioPlayer.start();

        return true;
    }

    private void stopAudioPlayback()
    {
        if(mAudioPlayer == null) return;
        mAudioPlayer.stop();
        // Also marks the sound as not loaded, so the next preview prepares the player again.
        mSoundStatus = TuSDKMovieEditorSoundStatus.None;
    }

    private List<TuSDKAudioEntry> collectMixAudioEntries()
    {
        // A new list on each call: the original sound first when mixed, then each audio effect's
        // entry in the adapter's order.
        List<TuSDKAudioEntry> audioEntries = new ArrayList<>();
        if (shouldMixAudio())
        {
            audioEntries.add(mAudioEntry);
        }

        for (TuSDKMediaAudioEffectData data : mEffectsAdapter.getAudioMediaEffectList())
        {
            audioEntries.add(data.getAudioEntry());
        }

        return audioEntries;
    }

    // endregion

    // region inheritance method

    protected File getOutputTempFilePath()
    {
        // Named lazily and reused until notifyResult deletes the file and clears the field.
        if (mOutputTempFile == null)
        {
            // Name pattern: lsq_ followed by a timestamp string and .mp4, in the app temp
            // directory.
            mOutputTempFile = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4", StringHelper.timeStampString()));
        }
        return mOutputTempFile;
    }

    @Override
    public File getMovieOutputPath()
    {
        // Chosen once per recording and reset to null by notifyResult. Each new recording gets a
        // new file unless setMovieOutputPath is called.
        if (mMovieOutputFile == null)
        {
            if (isSaveToAlbum())
            {
                if (StringHelper.isNotBlank(getSaveToAlbumName()))
                    mMovieOutputFile = AlbumHelper.getAlbumVideoFile(getSaveToAlbumName());
                else
                    mMovieOutputFile = AlbumHelper.getAlbumVideoFile();
            }
            else
            {
                mMovieOutputFile = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4", StringHelper.timeStampString()));
            }
        }
        return mMovieOutputFile;
    }

    /**
     * 指定输出文件路径
     * @param movieFile 文件路径
     */
    public void setMovieOutputPath(File movieFile)
    {
        mMovieOutputFile = movieFile;
    }

    private boolean isAudioNotReady()
    {
        // Preview start waits while sound is loading, the video is not loaded, or the player is
        // preparing.
        return mSoundStatus == TuSDKMovieEditorSoundStatus.Loading
                || !isVideoLoaded()
                || mAudioPlayer.getState() == TuSDKMutiAudioPlayer.State.PreParing;
    }

    @Override
    protected void stopProcessing()
    {
        // Audio is stopped before video processing.
        stopAudioPlayback();
        super.stopProcessing();
    }

    // endregion

    // region public methods

    public void startPreview()
    {
        // Removing pending start messages first collapses repeated calls into one start.
        mMessageHandler.removeMessages(1);
        mMessageHandler.sendEmptyMessage(1);
    }

    private void startPreviewInternal()
    {
        if (isAudioNotReady() || isPreviewing() || isRecording())
        {
            return;
        }

        // False means preparation has begun. The player's PrePared callback calls startPreview
        // later.
        if (!prepareAudioPlayer(true))
        {
            return;
        }

        if (shouldMixAudio())
        {
            mAudioEntry.setTimeRange(getTimeRange());
            // 从当前播放位置开始播放原声
            long currentTimeUs = getCurrentSampleTimeUs();
            if (currentTimeUs >= 0)
            {
                if (getTimeRange() == null
                        || !getTimeRange().isValid())
                {
                    mAudioEntry.setTimeRange(
                            TuSDKTimeRange.makeTimeUsRange(
                                    currentTimeUs, getVideoActuralDurationTimeUS()));
                }
                else
                {
                    mAudioEntry.setTimeRange(
                            TuSDKTimeRange.makeTimeUsRange(
                                    currentTimeUs, getTimeRange().getEndTimeUS()));
                }
            }

            // If the player refuses to start, the video is not started and the status stays
            // unchanged.
            if (!startAudioPlayback()) return;
        }

        startProcessing();

        changeStatus(TuSDKMovieEditorStatus.Previewing);
    }

    public void stopPreview()
    {
        mMessageHandler.removeMessages(3);
        mMessageHandler.sendEmptyMessage(3);
    }

    private void stopPreviewInternal()
    {
        // Acts only when previewing, so a paused editor is not moved to PreviewingCompleted.
        if (!isPreviewing()) return;

        stopProcessing();
        resetEditing();

        changeStatus(TuSDKMovieEditorStatus.PreviewingCompleted);
    }

    public void pausePreview()
    {
        mMessageHandler.removeMessages(2);
        mMessageHandler.sendEmptyMessage(2);
    }

    private void pausePreviewInternal()
    {
        if (!isPreviewing()) return;
        // Calls the base pause directly, because this class's pauseProcessing override cancels
        // recording instead.
        super.pauseProcessing();
        resetEditing();
        // 设置状态
        changeStatus(TuSDKMovieEditorStatus.Paused);
    }

    @Override
    public void seekTimeUs(long timeUS)
    {
        // Only the newest pending seek is kept, so a burst of seeks while dragging gives one seek
        // to the last time.
        mMessageHandler.removeMessages(10);
        Message msg = mMessageHandler.obtainMessage();
        msg.what = 10;
        msg.obj = timeUS;
        mMessageHandler.sendMessage(msg);
    }

    private void seekTimeInternal(long timeUS)
    {
        super.seekTimeUs(timeUS);
    }

    public void startRecording()
    {
        mMessageHandler.removeMessages(4);
        mMessageHandler.sendEmptyMessage(4);
    }

    private void startRecordingInternal()
    {
        if (isRecording()) return;

        // Preview effects are undone and processing stops before recording. The recorder reads its
        // own data source rather than the preview pipeline.
        resetEditing();

        if (isProcessing())
        {
            stopProcessing();
        }

        // In the recording the mixed original sound covers the whole cut range, not the range
        // trimmed to the preview position.
        mAudioEntry.setTimeRange(getTimeRange());

        // Set before the recorder starts, so from here on addMediaEffectData and setSaveToAlbum
        // refuse changes.
        changeStatus(TuSDKMovieEditorStatus.Recording);

        TuSDKVideoEncoderSetting encoderSetting = getVideoEncoderSetting();

        TuSDKVideoInfo info = getVideoInfo();

        if (info != null) {
            // The source's I-frame interval is always copied. Size and quality are filled only
            // when unset: size from the output size, quality from a preset with the source bitrate
            // and fps.
            encoderSetting.mediacodecAVCIFrameInterval = info.iFrameInterval;
            if (encoderSetting.videoSize == null)
                encoderSetting.videoSize = getOutputSize();
            if (encoderSetting.videoQuality == null)
                encoderSetting.videoQuality =
                        TuSDKVideoEncoderSetting.VideoQuality.RECORD_MEDIUM2
                                .setBitrate(info.bitrate)
                                .setFps(info.fps);
        }

        // A copy, so later adapter changes do not alter the list the recorder holds.
        List<TuSDKMediaEffectData> effects = new ArrayList<>(mEffectsAdapter.getAllMediaEffectList());
        // A plain filter chosen through switchFilter is not in the adapter, so it is appended as a
        // filter effect. "Normal" and particle or scene codes are left out because they come from
        // their own effect data.
        if (mFilterWrap.getCode() != null
                && !mFilterWrap.getCode().equalsIgnoreCase("Normal")
                && !FilterManager.shared().isParticleEffectFilter(mFilterWrap.getCode())
                && !FilterManager.shared().isSceneEffectFilter(mFilterWrap.getCode()))
        {
            effects.add(new TuSDKMediaFilterEffectData(mFilterWrap.getCode(), mFilterWrap.getFilterParameter()));
        }

        mEffectsRecorder = new TuSDKMovieEffectsRecorder();
        mEffectsRecorder.setMediaEffectList(effects);
        mEffectsRecorder.setMixAudioList(collectMixAudioEntries());
        mEffectsRecorder.setTimeRange(getTimeRange());
        // Uses the decoder's processed file when one exists, and otherwise the original source.
        mEffectsRecorder.setVideoDataSource(mDecoder.getProcessedFilePath() != null ? TuSDKMediaDataSource.create(mDecoder.getProcessedFilePath()) : getVideoDataSource());
        mEffectsRecorder.setTimeEffect(getTimeEffectModeController());
        mEffectsRecorder.setDecoderMode(getPlayMode());
        mEffectsRecorder.setVideoEncoderSetting(encoderSetting);
        mEffectsRecorder.setCropRegion(getCropRegion());
        mEffectsRecorder.setWaterMarkImage(getWaterMarkImage());
        mEffectsRecorder.setWaterMarkPosition(getWaterMarkPosition());
        // Fixes the output file now. saveVideoResult later reads the same cached file.
        mEffectsRecorder.setOutputFile(getMovieOutputPath());
        mEffectsRecorder.setSaveDelegate(mRecorderSaveDelegate);
        mEffectsRecorder.startRecording();
    }

    public void stopRecording()
    {
        mMessageHandler.removeMessages(5);
        mMessageHandler.sendEmptyMessage(5);
    }

    private void stopRecordingInternal()
    {
        if (!isRecording() || mEffectsRecorder == null) return;

        // The output is saved right after stopping. The recorder also reports its result through
        // mRecorderSaveDelegate, which calls saveVideoResult as well.
        mEffectsRecorder.stopRecording();

        // 保存视频数据
        saveVideoResult(getMovieOutputPath());
    }

    public void cancelRecording()
    {
        // Clears every pending message and posted runnable first, so queued preview or seek work
        // cannot run after the cancel.
        mMessageHandler.removeCallbacksAndMessages(null);
        mMessageHandler.sendEmptyMessage(6);
    }

    private void cancelRecordingInternal()
    {
        if (!isRecording() || mEffectsRecorder == null) return;

        mSoundStatus = TuSDKMovieEditorSoundStatus.None;

        if (isRecording())
        {
            // Status is reset directly, not through changeStatus, so the delegate hears only
            // RecordingFailed from notifyResult.
            mStatus = TuSDKMovieEditorStatus.Unknow;
            mMessageHandler.removeCallbacksAndMessages(null);
            mEffectsRecorder.cancelRecording();
            // A null result reports RecordingFailed and clears the output paths and the temp file.
            notifyResult(null);
        }
    }

    @Deprecated
    @Override
    public void pauseProcessing()
    {
        // Pausing processing here means cancelling a recording.
        cancelRecording();
    }

    public void resumeProcessing()
    {
        // Resuming simply starts the preview through the message queue.
        startPreview();
    }

    public boolean isPreviewing()
    {
        return mStatus == TuSDKMovieEditorStatus.Previewing;
    }

    public boolean isPasued()
    {
        // Paused needs both this editor's status and the base class's paused flag.
        return mStatus == TuSDKMovieEditorStatus.Paused && isProcessPaused();
    }

    @Override
    public boolean isRecording()
    {
        return mStatus == TuSDKMovieEditorStatus.Recording;
    }

    private boolean shouldMixAudio()
    {
        // False until the video info is available. It also needs an audio track in the source and
        // includeAudioInVideo.
        return getVideoInfo() != null
                && getVideoInfo().existAudioTrack
                && mIncludeAudioInVideo;
    }

    private void clearAudioDecodeCache()
    {
        // Runs on a separate thread, which reads the adapter's audio list there.
        ThreadHelper.runThread(new Runnable() {
            @Override
            public void run() {
                if (mAudioEntry != null)
                {
                    mAudioEntry.clearDecodeCahceInfo();
                }
                for (TuSDKMediaAudioEffectData data : mEffectsAdapter.getAudioMediaEffectList())
                {
                    if (data.getAudioEntry() != null)
                    {
                        data.getAudioEntry().clearDecodeCahceInfo();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Base teardown runs first. Then the cache is cleared if configured, stickers are removed,
        // editing is reset and the sticker controller is destroyed.
        super.onDestroy();
        // 清理音频缓存
        if (mClearAudioDecodeCacheOnDestory) clearAudioDecodeCache();

        // 移除贴纸并重置编辑状态
        removeAllLiveSticker();
        resetEditing();
        // 释放贴纸播放控制器
        if (mLiveStickerController != null) {
            mLiveStickerController.destroy();
            mLiveStickerController = null;
        }
    }

    @Override
    protected void finalize() {
        // Removes render targets when the object is garbage-collected.
        removeAllTargets();
    }

    @Override
    public void switchParticleEffect(String key)
    {
        // Both pending particle messages are cleared, so only the last switch within 100 ms is
        // applied. Calls at 0 ms and 50 ms give one switch, to the second key, at about 150 ms.
        mMessageHandler.removeMessages(8);
        mMessageHandler.removeMessages(9);

        mMessageHandler.sendMessageDelayed(mMessageHandler.obtainMessage(8, key), 100);
    }

    private void scheduleParticleEffect(TuSDKMediaParticleEffectData data)
    {
        // Cancels both pending particle switches for the same reason, so a data-driven switch also
        // replaces a pending key switch.
        mMessageHandler.removeMessages(9);
        mMessageHandler.removeMessages(8);

        mMessageHandler.sendMessageDelayed(mMessageHandler.obtainMessage(9, data), 100);
    }

    public final void switchFilter(String filterCode) {
        // Scene and particle codes are rejected, because those must go through effect data.
        if (FilterManager.shared().isSceneEffectFilter(filterCode)
                || FilterManager.shared().isParticleEffectFilter(filterCode))
        {
            TLog.e("%s : Invalid filter code, please see http://docs.example", filterCode);

            return;
        }

        // The removal is posted and runs later on the handler, while the filter switch below
        // happens at once.
        removeMediaEffects(
                mEffectsAdapter.getFilterMediaEffectList(),
                mEffectsAdapter.getParticleMediaEffectList(),
                mEffectsAdapter.getScenceMediaEffectList());

        super.switchFilter(filterCode, true);
    }

    // endregion


    /**
     * 切换滤镜同步
     */
    @Override
    protected void onFilterChanged()
    {
        super.onFilterChanged();

        // The delegate hears about the change only when a filter wrapper exists.
        if(getDelegate() != null && mFilterWrap != null)
            getDelegate().onFilterChanged(mFilterWrap);
    }


    @Override
    protected void updateFilterStickerData()
    {
        // Works only with a controller and a filter wrapper that supports stickers; otherwise
        // nothing happens.
        if(mLiveStickerController == null || mFilterWrap == null || !(mFilterWrap instanceof SelesParameters.FilterStickerInterface)) return;

        final SelesParameters.FilterStickerInterface st =
                (SelesParameters.FilterStickerInterface) mFilterWrap;

        st.updateStickers(mLiveStickerController.getStickers());
        // Visibility is on only when at least one sticker effect is marked applied.
        boolean hasSticker = false;
        for(TuSDKMediaStickerEffectData data : mEffectsAdapter.getStickerMediaEffectList()) {
            if (data.isApplied()) {
                hasSticker = true;
                break;
            }
        }
        setStickerVisibility(hasSticker);

        TuSdkSize outputsize = getOutputSize();
        // The ratio is 0 when the output size is not set.
        float outputRatio = 0;
        if(outputsize.isSize()){
            outputRatio = outputsize.getRatioFloat();
        }
        st.setDisplayRect(getOutputRegion(), outputRatio);
    }

    protected void updateTextStickerData(TuSDKMediaTextEffectData data)
    {
        if (mFilterWrap == null || !(mFilterWrap instanceof SelesParameters.TextStickerInterface)) return;

        // The not-applied branch pushes the current list as it is. The applied branch first resets
        // this entry's sticker data and adds it to the adapter if missing. Both push the sticker
        // data of every text effect.
        if (!data.isApplied())
        {
            ArrayList datas = new ArrayList<>();
            for (TuSDKMediaTextEffectData md : mEffectsAdapter.getTextMediaEffectList())
            {
                datas.add(md.getTextStickerData());
            }
            ((SelesParameters.TextStickerInterface) mFilterWrap).updateTextStickers(datas);
        }
        else
        {
            data.getTextStickerData().reset();
            if(!mEffectsAdapter.getTextMediaEffectList().contains(data))
            {
                // 确保文字特效已加入特效列表
                mEffectsAdapter.addMediaEffectData(data);
            }
            ArrayList datas = new ArrayList<>();
            for (TuSDKMediaTextEffectData md : mEffectsAdapter.getTextMediaEffectList())
            {
                datas.add(md.getTextStickerData());
            }
            TLog.e("Moive  应用后的size "+datas.size());
            ((SelesParameters.TextStickerInterface) mFilterWrap).updateTextStickers(datas);
        }
    }

    private void setStickerVisibility(boolean enabled)
    {
        if(mLiveStickerController == null || mFilterWrap == null || !(mFilterWrap instanceof SelesParameters.FilterStickerInterface)) return;
        ((SelesParameters.FilterStickerInterface) mFilterWrap).setStickerVisibility(enabled);
    }

    public TuSDKTimeRange getCutTimeRange()
    {
        return mCutTimeRange;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        super.onSurfaceCreated(gl, config);
        // A new surface brings a new EGL context, so the old controller is destroyed and replaced
        // by one built on the current context.
        if (mLiveStickerController != null) mLiveStickerController.destroy();
        mLiveStickerController = new LiveStickerPlayController(getCurrentEGLContext());
    }

    /**
     * 增加一组挂件贴纸
     * @param stickerGroup
     */
    public void showGroupSticker(StickerGroup stickerGroup)
    {
        // Accepts only smart-category groups with a sticker list, at most five stickers and no
        // face-feature need. Anything else is logged and ignored.
        if (stickerGroup == null
                || stickerGroup.stickers == null
                || stickerGroup.categoryId != StickerCategory.StickerCategoryType.StickerCategorySmart.getValue())
        {
            TLog.e("Only live sticker could be used here");
            return;
        }

        // A group of six stickers is rejected here.
        if (stickerGroup.stickers.size() > 5)
        {
            TLog.e("Too many live stickers in the group, please try to remove some stickers first.");
            return;
        }

        if (stickerGroup.requireFaceFeature())
        {
            TLog.e("Only stickerGroup (requireFaceFeature() == false) could be used now");
            return;
        }

        if (mLiveStickerController == null)
        {
            mLiveStickerController = new LiveStickerPlayController(getCurrentEGLContext());
        }

        mLiveStickerController.showGroupSticker(stickerGroup);

        // Pushes the new sticker set and display region to the filter right away.
        updateFilterStickerData();
    }

    /**
     * 判断贴纸组是否已经被使用
     * @param stickerGroup
     * @return
     */
    public boolean isGroupStickerUsed(StickerGroup stickerGroup)
    {
        if (mLiveStickerController != null)
        {
            // Without a controller no group counts as used.
            return mLiveStickerController.isGroupStickerUsed(stickerGroup);
        }
        return false;
    }

    public void removeAllLiveSticker()
    {
        if (mLiveStickerController != null)
        {
            mLiveStickerController.removeAllStickers();
            updateFilterStickerData();
        }

        // Marked dirty even without a controller, so the next sticker apply rebuilds.
        stickerDirty = true;
    }

    @Override
    public void onDecoderError(TuSDKMediaDecoder.TuSDKMediaDecoderError error)
    {
        // The failure status is reported through ThreadHelper.post, not on the decoder callback's
        // own thread.
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                changeStatus(TuSDKMovieEditorStatus.LoadVideoFailed);
            }
        });
    }

    @Override
    public void onProgressChanged(long pts, final float progress)
    {
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                // Progress is reported in every state. The effect seek is sent only while
                // recording or previewing, and seekEffects then requires previewing.
                if (mDelegate != null) mDelegate.onMovieEditProgressChanged(getCurrentSampleTimeUs(), progress);

                if (!isRecording() && !isPreviewing()) return;

                sendSeekPreview(getCurrentSampleTimeUs());
            }
        });
    }

    @Override
    public void onFirstFrameRendered()
    {
        super.onFirstFrameRendered();

        // Frames rendered during preview or recording leave the status unchanged. Otherwise the
        // first frame marks Loaded and, with autoPlay, starts the preview.
        if (mStatus == TuSDKMovieEditorStatus.Recording
                || mStatus == TuSDKMovieEditorStatus.Previewing) return;

        changeStatus(TuSDKMovieEditorStatus.Loaded);

        if (mAutoPlay) startPreview();
    }

    @Override
    public void onDecoderComplete()
    {
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                // At the end of the video the original-audio range is restored and the player
                // stopped. A looping preview restarts audio only, while a non-looping one is
                // stopped.
                mAudioEntry.setTimeRange(getTimeRange());

                stopAudioPlayback();
                if (isPreviewing() && isLooping())
                {
                    startAudioPlayback();
                }
                else if (isPreviewing())
                {
                    stopPreview();
                }
            }
        });
    }

    /**
     * 改变状态
     *
     * @param status
     */
    private void changeStatus(TuSDKMovieEditorStatus status)
    {
        // A repeated status is not reported again.
        if (mStatus == status) return;

        mStatus = status;

        if (getDelegate() != null)
            getDelegate().onMovieEditorStatusChanged(status);

        // Appends a fixed component id for each of these three states and nothing for the others.
        if (status == TuSDKMovieEditorStatus.Previewing) {
            StatisticsManger.appendComponent(9445377L);
        } else if (status == TuSDKMovieEditorStatus.Recording) {
            StatisticsManger.appendComponent(9445376L);
        } else if (status == TuSDKMovieEditorStatus.PreviewingCompleted) {
            StatisticsManger.appendComponent(9445378L);
        }
    }

    /**
     * 改变声音状态
     *
     * @param soundStatus
     */
    private void changeSoundStatus(TuSDKMovieEditorSoundStatus soundStatus)
    {
        // A repeated sound status is not reported again.
        if (mSoundStatus == soundStatus) return;

        mSoundStatus = soundStatus;

        if (getDelegate() != null)
            getDelegate().onMovieEditorSoundStatusChanged(soundStatus);
    }

    /**
     * 保存视频数据
     *
     * @param videoFile
     */
    private void saveVideoResult(final File videoFile)
    {
        // Runs on a worker thread, and the result comes back through ThreadHelper.post to
        // notifyResult.
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                TuSDKVideoResult result = new TuSDKVideoResult();
                result.videoInfo = getVideoInfo();
                // The output dimensions overwrite the source's on the video info object placed in
                // the result.
                result.videoInfo.width = getOutputSize().width;
                result.videoInfo.height = getOutputSize().height;

                if (isSaveToAlbum())
                {
                    // In album mode the path is inserted into the media store with the video's
                    // values. A missing row or missing file gives a null result.
                    ContentValues values = result.videoInfo.getVideoInfoValues();
                    values.put(MediaStore.Images.Media.DATA, videoFile.getAbsolutePath());
                    result.videoSqlInfo = ImageSqlHelper.saveMp4ToAlbum(getContext(), values);

                    if (result.videoSqlInfo != null && new File(result.videoSqlInfo.path).exists())
                    {
                        ImageSqlHelper.notifyRefreshAblum(getContext(), result.videoSqlInfo);
                    }
                    else
                    {
                        result = null;
                    }
                }
                else if (videoFile.exists())
                {
                    // Outside album mode the file is returned as it is when it exists.
                    result.videoPath = videoFile;
                }
                else
                {
                    // A recording that left no file (it failed) is reported as RecordingFailed.
                    result = null;
                }

                // A final copy so the inner Runnable can capture it.
                final TuSDKVideoResult finalResult = result;

                ThreadHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(finalResult);
                    }
                });
            }
        });
    }

    /**
     * 通知保存结果
     *
     * @param result
     */
    private void notifyResult(TuSDKVideoResult result)
    {
        // Without a save delegate no result is passed on, but status, output paths and the
        // temporary file are still cleared.
        if(result != null)
        {
            // The result is passed on only when a save delegate is set.
            if(mSaveDelegate != null) mSaveDelegate.onSaveResult(result);
        }
        else
            changeStatus(TuSDKMovieEditorStatus.RecordingFailed);

        if (mOutputTempFile != null)
        {
            // The temp file is deleted and both paths cleared, so the next recording names new
            // files.
            mOutputTempFile.delete();
        }

        mOutputTempFile = null;
        mMovieOutputFile = null;
        // Set directly without notifying, so after RecordingFailed the delegate hears no return to
        // Unknow.
        mStatus = TuSDKMovieEditorStatus.Unknow;

        reportStatistics();
    }

    private void reportStatistics() {
        // Appends component ids by feature used: audio effects, one more if any audio volume is
        // not 1.0, stickers, stickers and audio together, and a set time range.
        if (mEffectsAdapter.getAudioMediaEffectList().size() > 0) {
            StatisticsManger.appendComponent(9445380L);

            for (TuSDKMediaAudioEffectData audio : mEffectsAdapter.getAudioMediaEffectList()) {
                if (audio.getAudioEntry().getVolume() != 1.0f) {
                    StatisticsManger.appendComponent(9445381L);
                    break;
                }
            }
        }

        if (mEffectsAdapter.getStickerMediaEffectList().size() > 0)
        {
            StatisticsManger.appendComponent(9445383L);
        }

        if (mEffectsAdapter.getStickerMediaEffectList().size() > 0
                && mEffectsAdapter.getAudioMediaEffectList().size() > 0)
        {
            StatisticsManger.appendComponent(9445382L);
        }

        if (getTimeRange() != null)
        {
            StatisticsManger.appendComponent(9445379L);
        }
    }

    /**
     * Flow: Unknow, then Loaded on the first frame, then Previewing, Paused or
     * PreviewingCompleted, then Recording, then RecordingFailed or back to Unknow in notifyResult.
     * LoadVideoFailed comes from decoder errors.
     */
    public static enum TuSDKMovieEditorStatus
    {
        Unknow,
        Loaded,
        LoadVideoFailed,
        Paused,
        Previewing,
        PreviewingCompleted,
        Recording,
        RecordingFailed
    }

    /**
     * None, then Loading while the player prepares, then Loaded. It goes back to None on stop, on
     * a new audio effect, or when the player goes idle.
     */
    public static enum TuSDKMovieEditorSoundStatus
    {
        None,
        Loading,
        Loaded
    }

    /**
     * Callbacks come from changeStatus, changeSoundStatus and onProgressChanged; the last arrives
     * through ThreadHelper.post.
     */
    public static interface TuSDKMovieEditorDelegate extends VideoFilterDelegate
    {
        /**
         * 状态通知
         *
         * @param state
         */
        void onMovieEditorStatusChanged(TuSDKMovieEditorStatus state);

        /**
         * 声音状态通知
         *
         * @param soundState
         */
        void onMovieEditorSoundStatusChanged(TuSDKMovieEditorSoundStatus soundState);

        /**
         * 播放进度改变通知
         *
         * @param currentTimeUS
         * @param progress
         */
        void onMovieEditProgressChanged(long currentTimeUS, float progress);
    }

    public TuSdkSize getOutputVideoSize() {
        // Same value as getOutputSize.
        return getOutputSize();
    }
}
