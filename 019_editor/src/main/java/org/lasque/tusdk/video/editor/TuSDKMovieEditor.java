/*
 * Plays a source movie through a filter chain for preview and, while recording, encodes the
 * filtered frames into an MP4 writer, then mixes in audio when needed. Public controls such as
 * startPreview, stopRecording and cancelRecording only post numbered messages to EventHandler, so
 * every state change runs in queue order; the status field decides what each internal step may do.
 * Sticker, music and scene effects sit in three time-ranged lists, and progress posts message 7 so
 * applyProgress switches on the matching effect of each kind and turns the rest off. With audio to
 * mix, video is first written to a temp path and TuSDKMP4MovieMixer combines it with the audio
 * entries into the output path. finishRecordingOutput then saves or reports the result, and
 * notifyResult clears the paths and resets status for the next run.
 */
package org.lasque.tusdk.video.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.encoder.TuSDKVideoDataEncoderDelegate;
import org.lasque.tusdk.core.encoder.video.TuSDKHardVideoDataEncoder;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.secret.StatisticsManger;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.sources.TuSDKMovieEditorBase;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.seles.video.SelesSurfaceEncoderInterface;
import org.lasque.tusdk.core.seles.video.SelesSurfaceTextureEncoder;
import org.lasque.tusdk.core.sticker.LiveStickerLoader;
import org.lasque.tusdk.core.sticker.LiveStickerManager;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.AlbumHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.video.TuSDKVideoResult;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.movie.player.TuSDKMutiAudioPlayer;
import org.lasque.tusdk.video.mixer.TuSDKAudioDecoderTaskManagaer;
import org.lasque.tusdk.video.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.video.mixer.TuSDKMP4MovieMixer;
import org.lasque.tusdk.video.mixer.TuSDKMediaDataSource;

/**
 * 视频编辑接口
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TuSDKMovieEditor extends TuSDKMovieEditorBase {

    /**
     * 视频编辑回调
     */
    public interface TuSDKMovieEditorDelegate extends VideoFilterDelegate
    {
        /**
         * 视频编辑进度回调
         *
         * @param progress 当前进度
         * @param duration 进度总时间
         */
        void onMovieEditProgressChanged(float progress, float duration);

        /**
         * 视频编辑完成回调
         * @param videoResult 输出后的视频文件信息
         */
        void onMovieEditComplete(TuSDKVideoResult videoResult);

        /**
         * 回调视频编辑状态
         *
         * @param status 视频编辑状态
         */
        void onMovieEditorStatusChanged(TuSDKMovieEditorStatus status);

        /**
         * 回调音频状态
         *
         * @param soundStatus 音频状态
         */
        void onMovieEditorSoundStatusChanged(TuSDKMovieEditorSoundStatus soundStatus);
    }

    /** 视频编辑状态 */
    public enum TuSDKMovieEditorStatus {
        Unknow,
        Loaded,
        LoadVideoFailed,
        Paused,
        Previewing,
        PreviewingCompleted,
        Recording,
        RecordingFailed
    }

    /** 音频状态 */
    public enum TuSDKMovieEditorSoundStatus {
        /** 无音频 */
        None,
        /** 音频正在加载 */
        Loading,
        /** 音频加载完成 */
        Loaded
    }

    /**
     * Created in the constructor after option validation; every public control posts through it.
     */
    private EventHandler handler;
    /**
     * Drives the gates in startPreviewInternal, startRecordingInternal and the writer callbacks;
     * only setStatus notifies the delegate, and some steps assign it directly.
     */
    private TuSDKMovieEditorStatus status = TuSDKMovieEditorStatus.Unknow;
    /**
     * Chosen lazily by getMovieOutputPath and reset to null by notifyResult, so each recording
     * picks a new path unless one is set again.
     */
    private File movieOutputPath;
    /**
     * Intermediate video written when audio must be mixed; created lazily and deleted in
     * notifyResult.
     */
    private File movieOutputTempFilePath;
    private boolean saveToAlbum = true;
    private String saveToAlbumName;
    private boolean includeAudioInVideo = true;
    private float videoSoundVolume = 1;
    /**
     * Read only in onDestroy to decide whether decode caches of the audio entries are cleared.
     */
    private boolean clearAudioDecodeCacheOnDestroy = false;
    /**
     * When true, onMovieEditLoaded queues a preview as soon as the movie is loaded.
     */
    private boolean autoPlay = false;

    // 视频编码输出
    private SelesSurfaceEncoderInterface surfaceEncoder;

    private TuSDKMovieEditorDelegate delegate;
    private LiveStickerManager liveStickerManager;
    /**
     * True means the live sticker group must be reloaded before the next sticker effect is
     * applied; set whenever stickers are added, removed or cleared.
     */
    private boolean stickerDirty = true;

    // 动态贴纸特效
    private List<TuSDKMediaStickerEffectData> stickerEffects = new ArrayList<TuSDKMediaStickerEffectData>(3);
    // 音频特效（背景音乐）
    private List<TuSDKMediaAudioEffectData> audioEffects = new ArrayList<TuSDKMediaAudioEffectData>(3);
    // 场景特效
    private List<TuSDKMediaSceneEffectData> sceneEffects = new ArrayList<TuSDKMediaSceneEffectData>(3);

    /**
     * Plays the source sound and music entries during preview; its delegate is installed in
     * prepareAudioPlayer.
     */
    private TuSDKMutiAudioPlayer audioPlayer = new TuSDKMutiAudioPlayer();
    private TuSDKAudioDecoderTaskManagaer audioDecoderTaskManager = new TuSDKAudioDecoderTaskManagaer();
    /**
     * Only Loaded lets prepareAudioPlayer skip preparation; stopAudioPlayback and addAudioEffect
     * set it back to None.
     */
    private TuSDKMovieEditorSoundStatus soundStatus = TuSDKMovieEditorSoundStatus.None;
    /**
     * Audio entry of the source movie itself, kept limited to the cut range except while preview
     * resumes mid-way.
     */
    private TuSDKAudioEntry audioEntry;
    /**
     * Exists only between initMovieWriter and stopWriter, so null outside a recording.
     */
    private TuSDKMovieWriter movieWriter;
    /**
     * Reused for every recording; cancelRecordingInternal cancels it in case mixing has already
     * begun.
     */
    private TuSDKMP4MovieMixer movieMixer = new TuSDKMP4MovieMixer();

    /**
     * Applies the options in order, sets up the base editor, then builds the source audio entry
     * from the data source just configured.
     */
    public TuSDKMovieEditor(Context context, RelativeLayout groupView, TuSDKMovieEditorOptions options)
    {
        super(context,groupView);
        // Invalid options stop the constructor before the handler is created or any option is
        // applied.
        if (!validateOptions(options)) return;
        handler = new EventHandler();
        // A data source wins over moviePath when both are given.
        if (options.videoDataSource != null)
        {
            setVideoDataSource(options.videoDataSource);
        }
        else
        {
            setMoviePath(options.moviePath);
        }
        setTimeRange(options.cutTimeRange);
        setSaveToAlbum(options.saveToAlbum);
        setSaveToAlbumName(options.saveToAlbumName);
        setClearAudioDecodeCacheInfoOnDestory(options.clearAudioDecodeCacheInfoOnDestory);
        setOutputRegion(options.outputRegion);
        setLooping(options.loopingPlay);
        setOutputSize(options.outputSize);
        setMovieOutputPath(options.movieOutputFilePath);

        autoPlay = options.autoPlay;
        includeAudioInVideo = options.includeAudioInVideo;

        initEditor();
        // The entry reads the data source set above and starts limited to the cut range.
        audioEntry = new TuSDKAudioEntry(getVideoDataSource());
        audioEntry.setTimeRange(getTimeRange());
        audioEntry.setTrunk(true);
        // Looping is on only when the source sound is excluded; startAudioPlayback sets it again
        // from hasVideoAudio on each start.
        audioPlayer.setLooping(!includeAudioInVideo);
    }

    /**
     * 获取视频编辑回调
     *
     * @return
     */
    public TuSDKMovieEditorDelegate getDelegate()
    {
        return delegate;
    }

    /**
     * 设置视频编辑回调
     *
     * @param delegate
     */
    public void setDelegate(TuSDKMovieEditorDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Null options fail without a log. The cut range is only checked when start is at least 0 and
     * end above 0, so an unset range passes. With start 2, end 5 and minCutDuration 4, the length
     * 3 is too short and false is returned.
     */
    private boolean validateOptions(TuSDKMovieEditorOptions options)
    {
        if (options == null) return false;
        if (options.moviePath == null && options.videoDataSource == null)
        {
            TLog.e("Please set moviePath");
            return false;
        }
        if (options.cutTimeRange != null && options.cutTimeRange.start >= 0 && options.cutTimeRange.end > 0)
        {
            if (!options.cutTimeRange.isValid())
            {
                TLog.e("cutTimeRange is invalid");
                return false;
            }
            if (options.minCutDuration > 0 && (options.cutTimeRange.end - options.cutTimeRange.start) < options.minCutDuration)
            {
                TLog.e("cutTimeRange duration < minCutDuration");
                return false;
            }
            if (options.maxCutDuration > 0 && (options.cutTimeRange.end - options.cutTimeRange.start) > options.maxCutDuration)
            {
                TLog.e("cutTimeRange duration > maxCutDuration");
                return false;
            }
        }
        return true;
    }

    /**
     * 是否需要保存到相册 (default : true)
     *
     * @return saveToAlbum
     */
    @Override
    public boolean isSaveToAlbum()
    {
        return saveToAlbum;
    }

    /**
     * 设置是否需要保存到相册
     *
     * @param saveToAlbum 是否需要保存到相册
     */
    @Override
    public void setSaveToAlbum(boolean saveToAlbum)
    {
        // The output path is picked from this flag, so changing it in the middle of a recording is
        // refused with a warning.
        if (isRecording())
        {
            TLog.w("Could not set 'saveToAlbum' while recording.");
            return;
        }
        this.saveToAlbum = saveToAlbum;
    }

    /**
     * 保存视频到指定相册名
     *
     * @return null 保存在系统相册
     */
    @Override
    public String getSaveToAlbumName()
    {
        return saveToAlbumName;
    }

    /**
     * 设置保存视频的相册名称(默认保存在系统相册，如果传入相册名称，则生成独立相册)
     *
     * @param albumName
     */
    @Override
    public void setSaveToAlbumName(String albumName)
    {
        this.saveToAlbumName = albumName;
    }

    @Override
    public TuSDKVideoInfo getVideoInfo()
    {
        return super.getVideoInfo();
    }

    /**
     * 设置释放时是否清空音频解码缓存
     *
     * @param clearAudioDecodeCacheInfoOnDestory
     */
    public void setClearAudioDecodeCacheInfoOnDestory(boolean clearAudioDecodeCacheInfoOnDestory)
    {
        this.clearAudioDecodeCacheOnDestroy = clearAudioDecodeCacheInfoOnDestory;
    }

    /**
     * 视频自带的音量值
     *
     * @param volume 音量大小 0-1
     */
    public void setVideoSoundVolume(float volume)
    {
        // Clamped into 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0, and it is applied at once to
        // the source audio entry.
        volume = Math.max(0, Math.min(volume, 1));
        videoSoundVolume = volume;
        if (audioEntry != null)
        {
            audioEntry.setVolume(volume);
        }
    }


    /**
     * 按照当前视频长度约束选择区域的范围
     *
     * @param timeRange 设置的时间范围
     */
    private void clampTimeRange(TuSDKTimeRange timeRange)
    {
        // Skipped while the duration is unknown (0). With a 10 second video, a range of -1 to 12
        // is changed in place to 0 to 10.
        if (timeRange == null || getVideoDuration() == 0) return;
        timeRange.start = Math.max(0, timeRange.start);
        timeRange.end = Math.min(getVideoDuration(), timeRange.end);
    }


    /**
     * 添加动态媒体数据
     *
     * @param mediaEffectData 媒体数据
     * @return 是否添加成功
     */
    public final boolean addMediaEffectData(TuSDKMediaEffectData mediaEffectData)
    {
        // Refused during recording or for null or invalid data, before any list is touched.
        if (isRecording() ||
                mediaEffectData == null ||
                !mediaEffectData.isVaild())
            return false;

        // The effect's own range object is clamped in place, even if a permission check below then
        // rejects it.
        clampTimeRange(mediaEffectData.getAtTimeRange());

        if (mediaEffectData instanceof TuSDKMediaAudioEffectData)
        {
            // Each kind is gated by an SdkValid permission; on denial nothing is removed or added
            // and false is returned.
            if (!SdkValid.shared.videoEditorMusicEnabled())
            {
                TLog.e("You are not allowed to user editor music, please see http://vendor.example");
                return false;
            }
            // Music, sticker and combined effects each clear every list first, including scene
            // effects, so only one of them is held at a time; scene effects accumulate instead.
            removeAllMediaEffects();
            addAudioEffect((TuSDKMediaAudioEffectData)mediaEffectData);
        }
        else if (mediaEffectData instanceof TuSDKMediaStickerEffectData)
        {
            if (!SdkValid.shared.videoEditorStickerEnabled())
            {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            removeAllMediaEffects();
            addStickerEffect((TuSDKMediaStickerEffectData)mediaEffectData);
        }
        else if (mediaEffectData instanceof TuSDKMediaSceneEffectData)
        {
            if (!SdkValid.shared.videoEditorEffectsfilterEnabled())
            {
                TLog.e("You are not allowed to user editor scene effect, please see http://vendor.example");
                return false;
            }
            addSceneEffect((TuSDKMediaSceneEffectData)mediaEffectData);
        }
        else if (mediaEffectData instanceof TuSDKMediaStickerAudioEffectData)
        {
            if (!SdkValid.shared.videoEditorMusicEnabled())
            {
                TLog.e("You are not allowed to user editor music, please see http://vendor.example");
                return false;
            }
            if (!SdkValid.shared.videoEditorStickerEnabled())
            {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            // A combined effect is split into its sticker part and its music part, each kept in
            // its own list.
            removeAllMediaEffects();
            TuSDKMediaStickerAudioEffectData stickerAudioEffectData = (TuSDKMediaStickerAudioEffectData) mediaEffectData;
            addStickerEffect(stickerAudioEffectData.getStickerEffectData());
            addAudioEffect(stickerAudioEffectData.getAudioEffectData());
        }
        // True means the checks passed; an unknown subtype or a duplicate that the add helpers
        // reject still returns true.
        return true;
    }

    /**
     * 移除动态媒体数据
     *
     * @param mediaEffectData 媒体数据
     */
    public final void removeMediaEffect(TuSDKMediaEffectData mediaEffectData)
    {
        // Tried against all three lists, so callers need not say which kind the effect is; applied
        // state and playback are left as they are.
        if (mediaEffectData == null) return;
        stickerEffects.remove(mediaEffectData);
        audioEffects.remove(mediaEffectData);
        sceneEffects.remove(mediaEffectData);
    }

    /**
     * 设置一组场景特效
     *
     * @param sceneEffectList 特效列表
     */
    public final void setSceneMediaEffectList(final List<? extends TuSDKMediaSceneEffectData> sceneEffectList)
    {
        // Posted so it runs after any queued command; each item goes through addMediaEffectData
        // and its checks, and a null list just clears the scene effects.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isRecording()) return;
                sceneEffects.clear();
                if (sceneEffectList == null) return;
                for (TuSDKMediaSceneEffectData effectData : sceneEffectList)
                {
                    addMediaEffectData(effectData);
                }
            }
        });
    }

    /**
     * 移除所有特效
     */
    public final void removeAllMediaEffects()
    {
        // stopPreview only queues a message, while the rest runs at once; playback is reset before
        // the lists are cleared so the removed effects end up unapplied.
        stopPreview();
        removeAllLiveSticker();
        resetPlaybackState();
        stickerEffects.clear();
        audioEffects.clear();
        sceneEffects.clear();
        stickerDirty = true;
    }

    /**
     * Undoes what preview started: the source audio entry goes back to the cut range after
     * startPreviewInternal may have moved its start, stickers are hidden and stop autoplaying, the
     * audio player stops, and every effect loses its applied flag so applyProgress can apply it
     * again.
     */
    private void resetPlaybackState()
    {
        audioEntry.setTimeRange(getTimeRange());
        setStickerVisibility2(false);
        setStickerAutoplay(false);
        stopAudioPlayback();
        for (TuSDKMediaEffectData stickerEffectData : stickerEffects)
        {
            stickerEffectData.setIsApplyed(false);
        }
        for (TuSDKMediaEffectData audioEffectData : audioEffects)
        {
            audioEffectData.setIsApplyed(false);
        }
        for (TuSDKMediaEffectData sceneEffectData : sceneEffects)
        {
            sceneEffectData.setIsApplyed(false);
        }
    }

    /**
     * Marks stickers dirty so applyStickerEffect reloads the group on its next apply.
     */
    private boolean addStickerEffect(TuSDKMediaStickerEffectData stickerEffectData)
    {
        if (stickerEffectData != null && stickerEffectData.isVaild() && !stickerEffects.contains(stickerEffectData))
        {
            stickerEffects.add(stickerEffectData);
            stickerDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Sound status goes back to None so the next preview prepares the player again with this track
     * included.
     */
    private boolean addAudioEffect(TuSDKMediaAudioEffectData audioEffectData)
    {
        if (audioEffectData != null && audioEffectData.isVaild() && !audioEffects.contains(audioEffectData))
        {
            audioEffectData.setIsApplyed(false);
            audioEffects.add(audioEffectData);
            soundStatus = TuSDKMovieEditorSoundStatus.None;
            return true;
        }
        return false;
    }

    private boolean addSceneEffect(TuSDKMediaSceneEffectData sceneEffectData)
    {
        if (sceneEffectData != null && sceneEffectData.isVaild() && !sceneEffects.contains(sceneEffectData))
        {
            sceneEffects.add(sceneEffectData);
            return true;
        }
        return false;
    }

    /**
     * True when the source sound is kept or any music effect exists; this picks the temp-file
     * path, the mixing step and the use of the audio player.
     */
    private boolean needsAudioMix()
    {
        return hasVideoAudio() || audioEffects.size() > 0;
    }

    /**
     * Returns true when there is nothing to prepare (no audio, or already Loaded). Otherwise it
     * installs a delegate, starts asynchronous preparation and returns false so the caller stops;
     * once the player reports PrePared, the status turns Loaded and, if autoStart, startPreview is
     * queued again and now gets past this check.
     */
    private boolean prepareAudioPlayer(final boolean autoStart)
    {
        if (needsAudioMix() && soundStatus != TuSDKMovieEditorSoundStatus.Loaded)
        {
            audioPlayer.setDelegate(new TuSDKMutiAudioPlayer.TuSDKMutiAudioPlayerDelegate()
            {
                @Override
                public void onStateChanged(TuSDKMutiAudioPlayer.State state)
                {
                    if (state == TuSDKMutiAudioPlayer.State.PrePared)
                    {
                        setSoundStatus(TuSDKMovieEditorSoundStatus.Loaded);
                        if (autoStart)
                        {
                            startPreview();
                        }
                    }
                    else if (state == TuSDKMutiAudioPlayer.State.PreParing)
                    {
                        // Preview is stopped while preparing or idle so picture does not run
                        // without its sound.
                        setSoundStatus(TuSDKMovieEditorSoundStatus.Loading);
                        stopPreview();
                    }
                    else if (state == TuSDKMutiAudioPlayer.State.Idle)
                    {
                        setSoundStatus(TuSDKMovieEditorSoundStatus.None);
                        stopPreview();
                    }
                }
            });
            // Entries are built with seek true, so music ranges are converted against the cut
            // range.
            audioPlayer.asyncPrepare(buildAudioEntries(true));
            return false;
        }
        return true;
    }

    /**
     * Returns true when no audio is needed or playback was started, and false while recording or
     * when the player is already Playing, which makes startPreviewInternal stop before processing.
     */
    private boolean startAudioPlayback()
    {
        if (!needsAudioMix())
            return true;
        if (!isRecording() && audioPlayer != null && audioPlayer.getState() != TuSDKMutiAudioPlayer.State.Playing)
        {
            // The player loops only when there is no source sound to run alongside the video.
            audioPlayer.setLooping(!hasVideoAudio());
            audioPlayer.start();
            return true;
        }
        return false;
    }

    private void stopAudioPlayback()
    {
        if (audioPlayer == null) return;
        audioPlayer.stop();
        // Assigned directly, so the delegate is not told; because the status is no longer Loaded,
        // the next preview prepares the player again.
        soundStatus = TuSDKMovieEditorSoundStatus.None;
    }

    /**
     * The source entry comes first when it is kept, followed by each music entry. With seek true
     * each music range is converted to the cut range with convertTo; without a cut range or an
     * effect range, the entry keeps its current range. The music entries are changed in place.
     */
    private List<TuSDKAudioEntry> buildAudioEntries(boolean seek)
    {
        List<TuSDKAudioEntry> audioEntries = new ArrayList<TuSDKAudioEntry>();
        if (hasVideoAudio())
        {
            audioEntries.add(audioEntry);
        }
        for (TuSDKMediaAudioEffectData audioEffectData : audioEffects)
        {
            TuSDKTimeRange timeRange = getTimeRange();
            if (timeRange != null && audioEffectData.getAtTimeRange() != null)
            {
                TuSDKTimeRange convertRange = seek ? audioEffectData.getAtTimeRange().convertTo(timeRange) : audioEffectData.getAtTimeRange();
                audioEffectData.getAudioEntry().setTimeRange(convertRange);
            }
            audioEntries.add(audioEffectData.getAudioEntry());
        }
        return audioEntries;
    }

    /**
     * 初始化 MovieWriter
     */
    protected void initMovieWriter()
    {
        // Created once per recording and released by stopWriter; when audio will be mixed, video
        // goes to the temp path and the mixer writes the final output later.
        if (movieWriter == null)
        {
            if (needsAudioMix())
            {
                movieWriter = TuSDKMovieWriter.create(getMovieOutputTempFilePath().toString(), TuSDKMovieWriterInterface.MovieWriterOutputFormat.MPEG_4);
            }
            else
            {
                movieWriter = TuSDKMovieWriter.create(getMovieOutputPath().toString(), TuSDKMovieWriterInterface.MovieWriterOutputFormat.MPEG_4);
            }
            // The delegate ties sticker timing and progress to the samples that are actually
            // written.
            movieWriter.setDelegate(movieWriterDelegate);
        }
    }

    /**
     * 停止 MovieWriter
     */
    protected void stopWriter()
    {
        if (movieWriter != null)
        {
            movieWriter.stop();
            movieWriter = null;
        }
    }

    /**
     * 获取 MovieWriter
     *
     * @return
     */
    protected TuSDKMovieWriter getMovieWriter()
    {
        return movieWriter;
    }

    /**
     * Named from a timestamp in the app temp directory and kept until notifyResult, so the writer
     * and the mixer use the same path.
     */
    protected File getMovieOutputTempFilePath()
    {
        if (movieOutputTempFilePath == null)
        {
            movieOutputTempFilePath = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4", StringHelper.timeStampString()));
        }
        return movieOutputTempFilePath;
    }

    /**
     * 获取输出文件
     *
     * @return
     */
    @Override
    public File getMovieOutputPath()
    {
        // A path set through setMovieOutputPath is used as is. Otherwise it is chosen once: a
        // named album file, the default album file when the name is blank, or a timestamped path
        // in the app temp directory when album saving is off.
        if (movieOutputPath == null)
        {
            if (isSaveToAlbum())
            {
                if (StringHelper.isNotBlank(getSaveToAlbumName()))
                    movieOutputPath = AlbumHelper.getAlbumVideoFile(getSaveToAlbumName());
                else
                    movieOutputPath = AlbumHelper.getAlbumVideoFile();
            }
            else
            {
                movieOutputPath = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4", StringHelper.timeStampString()));
            }
        }
        return movieOutputPath;
    }

    /**
     * 设置输出视频路径
     *
     * @param movieOutputPath
     */
    public void setMovieOutputPath(File movieOutputPath)
    {
        this.movieOutputPath = movieOutputPath;
    }

    /**
     * Passes encoder output to the current movie writer.
     */
    private TuSDKVideoDataEncoderDelegate videoEncoderDelegate = new TuSDKVideoDataEncoderDelegate()
    {
        // True only when a writer exists that can still take a video track, and either no audio is
        // mixed or the video info reports an audio track.
        private boolean isReadyForVideoTrack()
        {
            if (getMovieWriter() == null || !getMovieWriter().canAddVideoTrack())
                return false;
            
            if (!needsAudioMix())
                return true;
            return getVideoInfo().existAudioTrack;
        }

        @Override
        public void onVideoEncoderStarted(MediaFormat outputVideoFormat)
        {
            // The video track is added once; later starts are ignored when the writer cannot take
            // another track.
            if (getMovieWriter() == null || !getMovieWriter().canAddVideoTrack()) return;
            getMovieWriter().addVideoTrack(outputVideoFormat);
            // Starts the writer here when the audio track is already present or when
            // isReadyForVideoTrack reports false; otherwise onAudioDecoderInfoReady starts it once
            // audio arrives.
            if (getMovieWriter().hasAudioTrack() || !isReadyForVideoTrack())
            {
                getMovieWriter().start();
            }
        }

        // Codec config buffers are not written to the writer.
        @Override
        public void onVideoEncoderCodecConfig(long pts, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
        {

        }

        @Override
        public void onVideoEncoderFrameDataAvailable(long pts, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
        {
            // Frames arriving before the writer has started with a video track, or outside
            // recording, are dropped.
            if (!isRecording() || getMovieWriter() == null || (!getMovieWriter().isStarted() || !getMovieWriter().hasVideoTrack())) return;
            getMovieWriter().writeVideoSampleData(encodedData, bufferInfo);
        }
    };

    /**
     * Keeps sticker timing in step with the written timestamps during recording.
     */
    private TuSDKMovieWriter.TuSDKMovieWriterDelegate movieWriterDelegate = new TuSDKMovieWriter.TuSDKMovieWriterDelegate()
    {
        @Override
        public void onFirstVideoSampleDataWrited(long pts)
        {
            // Plain recordings with no effects or audio skip all sticker timing work.
            if (!hasActiveEffects()) return;
            // Autoplay goes off so sticker frames follow the written timestamps and not the wall
            // clock; pts is divided by 1000, so 2,500,000 becomes 2500.
            setStickerAutoplay(false);
            applyBenchmarkTime(pts / 1000);
        }

        @Override
        public void onProgressChanged(float progress, long pts)
        {
            if (!hasActiveEffects()) return;
            // Seeks stickers to the written time and posts progress as message 7 so applyProgress
            // picks the active effects.
            seekStickerToTime(pts / 1000);
            sendProgress(progress);
        }
    };

    /**
     * 初始化编码器
     */
    private void setupSurfaceEncoder()
    {
        // Builds a hardware surface encoder whose settings follow the source video, then hooks it
        // to the writer through videoEncoderDelegate.
        SelesSurfaceTextureEncoder surfaceTextureEncoder = new SelesSurfaceTextureEncoder()
        {
            @Override
            protected void prepareEncoder(TuSDKVideoEncoderSetting videoSetting)
            {
                mVideoEncoder = new TuSDKHardVideoDataEncoder();
                mVideoEncoder.initCodec(videoSetting);
            }
        };
        TuSDKVideoEncoderSetting encoderSetting = getVideoEncoderSetting();
        // 根据视频信息修改编码设置
        TuSDKVideoInfo videoInfo = getVideoInfo();
        if (videoInfo != null)
        {
            // Output size and I-frame interval come from the editor and the source; bitrate and
            // fps are copied only when positive, so a zero keeps the default quality values.
            encoderSetting.videoSize = getOutputSize();
            encoderSetting.mediacodecAVCIFrameInterval = videoInfo.iFrameInterval;
            // 修改码率
            if (videoInfo.bitrate > 0)
            {
                encoderSetting.videoQuality.setBitrate(videoInfo.bitrate);
            }
            // 修改帧率
            if (videoInfo.fps > 0)
            {
                encoderSetting.videoQuality.setFps(videoInfo.fps);
            }
        }
        surfaceTextureEncoder.setVideoEncoderSetting(encoderSetting);
        surfaceTextureEncoder.setCropRegion(getCropRegion());
        surfaceTextureEncoder.setWaterMarkImage(getWaterMarkImage());
        surfaceTextureEncoder.setWaterMarkPosition(getWaterMarkPosition());
        surfaceTextureEncoder.setDelegate(videoEncoderDelegate);
        surfaceEncoder = surfaceTextureEncoder;
    }


    /**
     * The encoder is built first so updateOutputFilter and applyFilterWrap can attach it to the
     * filter chain.
     */
    private void startRecordingPipeline()
    {
        setupSurfaceEncoder();
        updateOutputFilter();
        // Runs on the draw queue because EGL14.eglGetCurrentContext returns the context current on
        // the calling thread, and the encoder has to share the render context.
        runOnDraw(new Runnable()
        {
            @Override
            public void run()
            {
                if (surfaceEncoder != null)
                    surfaceEncoder.startRecording(
                            EGL14.eglGetCurrentContext(),
                            getSurfaceTexture());
            }
        });
    }

    /**
     * Recording stops before destroy, and the field is cleared so applyFilterWrap never attaches a
     * released encoder.
     */
    private void releaseSurfaceEncoder()
    {
        if (surfaceEncoder != null)
        {
            surfaceEncoder.stopRecording();
            surfaceEncoder.destroy();
            surfaceEncoder = null;
        }
    }

    /**
     * Adds the audio track once while recording and starts the writer only if the video track is
     * already there; the opposite order is handled in onVideoEncoderStarted.
     */
    @Override
    protected void onAudioDecoderInfoReady(MediaFormat audioMediaFormat)
    {
        if (!isRecording() || getMovieWriter() == null || !getMovieWriter().canAddAudioTrack()) return;

        getMovieWriter().addAudioTrack(audioMediaFormat);
        if (getMovieWriter().hasVideoTrack()) {
            getMovieWriter().start();
        }
    }

    @Override
    protected void onAudioFrameDataAvailable(long pts, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
    {
        // Audio samples follow the same rule as video: written only after the writer has started
        // with an audio track.
        if (!isRecording() || getMovieWriter() == null || (!getMovieWriter().isStarted() || !getMovieWriter().hasAudioTrack())) return;
        getMovieWriter().writeAudioSampleData(buffer, bufferInfo);
    }

    /**
     * True while sound is loading, the video is not loaded yet, or the player is preparing;
     * startPreviewInternal ignores the request then.
     */
    private boolean isPreparingAudio()
    {
        return soundStatus == TuSDKMovieEditorSoundStatus.Loading ||
                !isVideoLoaded() ||
                audioPlayer.getState() == TuSDKMutiAudioPlayer.State.PreParing;
    }

    @Override
    protected void stopProcessing()
    {
        // Audio is stopped first so sound does not go on after the frames stop.
        stopAudioPlayback();
        super.stopProcessing();
    }

    /**
     * 开始预览
     */
    public void startPreview()
    {
        // Removing any pending message 1 first collapses repeated calls into one; every public
        // control uses the same pattern with its own code.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    private void startPreviewInternal()
    {
        // Ignored while audio is preparing, while already previewing, or while recording.
        if (isPreparingAudio() || isPreviewing() || isRecording()) return;

        // When preparation has to start, the player delegate queues the preview again once it is
        // ready.
        if (!prepareAudioPlayer(true)) return;

        if (hasVideoAudio())
        {
            audioEntry.setTimeRange(getTimeRange());
            // A negative time means no sample position yet, so the entry keeps the full cut range.
            long currentTime = getCurrentSampleTimeUs();
            if (currentTime >= 0)
            {
                if (getTimeRange() != null && getTimeRange().isValid())
                {
                    // The sample time is in microseconds and is turned into seconds with its
                    // fraction, so 2,750,000 becomes 2.75. Audio then restarts from the current
                    // position, not from the start of the cut range.
                    audioEntry.setTimeRange(TuSDKTimeRange.makeRange(currentTime / 1000000f, getTimeRange().end));
                }
                else
                {
                    // With no valid cut range the end is the whole duration, so at 4,000,000 in a
                    // 10 second video the range becomes 4 to 10.
                    audioEntry.setTimeRange(TuSDKTimeRange.makeRange(currentTime / 1000000f, getVideoDuration()));
                }
            }
            // If the sound cannot start, frames are not started either, so picture and sound begin
            // together.
            if (!startAudioPlayback()) return;
        }
        startProcessing();
        setStatus(TuSDKMovieEditorStatus.Previewing);
    }

    /**
     * 停止预览
     */
    public void stopPreview()
    {
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * Acts only while previewing; playback is reset and the status becomes PreviewingCompleted.
     */
    private void stopPreviewInternal()
    {
        if (!isPreviewing()) return;
        stopProcessing();
        resetPlaybackState();
        setStatus(TuSDKMovieEditorStatus.PreviewingCompleted);
    }

    /**
     * 暂停预览
     */
    public void pausePreview()
    {
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * Calls super.pauseProcessing because this class's own pauseProcessing cancels a recording.
     */
    private void pausePreviewInternal()
    {
        if (!isPreviewing())
            return;
        super.pauseProcessing();
        resetPlaybackState();
        setStatus(TuSDKMovieEditorStatus.Paused);
    }

    /**
     * 开始录制
     */
    public void startRecording()
    {
        handler.removeMessages(4);
        handler.sendEmptyMessage(4);
    }

    /**
     * Order matters: preview state is reset and processing stopped, status becomes Recording so
     * the writer and encoder callbacks accept data, the writer is created, looping goes off for a
     * single pass, audio covers the full cut range, and decoding restarts from 0.
     * onMovieInfoAvailable then builds the encoder pipeline because the status is Recording.
     */
    private void startRecordingInternal()
    {
        if (isRecording()) return;

        resetPlaybackState();
        if (isProcessing())
        {
            stopProcessing();
        }
        setStatus(TuSDKMovieEditorStatus.Recording);
        initMovieWriter();
        setLooping(false);
        audioEntry.setTimeRange(getTimeRange());
        seekTimeUs(0);
        startProcessing();
    }

    /**
     * 停止录制
     */
    public void stopRecording()
    {
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }

    /**
     * Frames stop first, then the encoder and then the writer, so the written video is complete
     * before the mixer reads it. The status stays Recording until notifyResult resets it.
     */
    private void stopRecordingInternal()
    {
        if (!isRecording())
            return;
        stopProcessing();
        releaseSurfaceEncoder();
        stopWriter();
        resetPlaybackState();
        if (needsAudioMix())
        {
            mixAudioTrack();
        }
        else
        {
            finishRecordingOutput();
        }
    }

    /**
     * 取消录制
     */
    public void cancelRecording()
    {
        // All pending messages are dropped, queued stops and progress included, so the cancel runs
        // alone.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(6);
    }

    /**
     * Cancels any mixing in progress, sets the status to Unknow, releases the encoder and writer,
     * and reports a null result, which marks RecordingFailed and deletes the temp video.
     */
    private void cancelRecordingInternal()
    {
        if (!isRecording())
            return;

        movieMixer.cancle();
        soundStatus = TuSDKMovieEditorSoundStatus.None;
        if (isRecording())
        {
            status = TuSDKMovieEditorStatus.Unknow;
            handler.removeCallbacksAndMessages(null);
            stopProcessing();
            resetPlaybackState();
            releaseSurfaceEncoder();
            stopWriter();
            notifyResult((TuSDKVideoResult) null);
        }
    }

    /**
     * 取消录制（已废弃）
     */
    @Override
    @Deprecated
    public void pauseProcessing()
    {
        // Deprecated entry point that cancels the recording instead of pausing.
        cancelRecording();
    }

    /**
     * 恢复处理（开始预览）
     */
    public void resumeProcessing()
    {
        startPreview();
    }

    /**
     * 判断是否处于预览状态
     *
     * @return 是否处于预览状态
     */
    public boolean isPreviewing()
    {
        return status == TuSDKMovieEditorStatus.Previewing;
    }

    /**
     * 判断是否处于暂停状态
     *
     * @return 是否处于暂停状态
     */
    public boolean isPasued()
    {
        // Needs both the Paused status and a paused base processing state.
        return status == TuSDKMovieEditorStatus.Paused && isProcessPaused();
    }

    @Override
    public boolean isRecording()
    {
        return status == TuSDKMovieEditorStatus.Recording;
    }

    @Override
    protected boolean isEnableDecodeingMovieAudio()
    {
        return false;
    }

    /**
     * Needs loaded video info, a source audio track, and includeAudioInVideo left on.
     */
    private boolean hasVideoAudio()
    {
        return getVideoInfo() != null && getVideoInfo().existAudioTrack && includeAudioInVideo;
    }

    /**
     * Sets up the mixer to read the temp video and write the output path, with the same entries
     * that preview uses.
     */
    private void mixAudioTrack()
    {
        // setIgnoreTrunkAudioTimeRange is set from hasVideoAudio.
        movieMixer.setIgnoreTrunkAudioTimeRange(hasVideoAudio());
        // The decode cache is kept after mixing; it is cleared only on destroy when
        // clearAudioDecodeCacheOnDestroy is set.
        movieMixer.setClearAudioDecodeCacheInfoOnCompleted(false);
        movieMixer.setOutputFilePath(getMovieOutputPath().toString());

        TuSDKMediaDataSource videoDataSource = TuSDKMediaDataSource.create(getMovieOutputTempFilePath().toString());
        movieMixer.setDelegate(new TuSDKMP4MovieMixer.OnMP4MovieMixerDelegate()
        {
            @Override
            public void onStateChanged(TuSDKMP4MovieMixer.State state)
            {

            }

            @Override
            public void onMixerComplete(TuSDKVideoResult videoResult)
            {
                // Completion goes the same way as a recording without audio, so album saving and
                // result reporting live in one place.
                finishRecordingOutput();
            }

            @Override
            public void onErrrCode(TuSDKMP4MovieMixer.ErrorCode errorCode)
            {
                // A failed mix ends the recording as failed; after a cancel it is already ended.
                ThreadHelper.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The isRecording check keeps a mix error that comes after a cancel from
                        // being reported a second time.
                        if (isRecording()) notifyResult((TuSDKVideoResult) null);
                    }
                });
            }
        });
        // Started once its delegate is set, so its result reaches the editor.
        movieMixer.mix(videoDataSource, buildAudioEntries(true), false);
    }

    /**
     * 清除音频解码缓存文件
     */
    private void clearDecodeCache()
    {
        // Runs on a background thread from ThreadHelper.runThread; clears the source entry and
        // every music entry.
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (audioEntry != null)
                {
                    audioEntry.clearDecodeCahceInfo();
                }
                for (TuSDKMediaAudioEffectData audioEffectData : audioEffects)
                {
                    if (audioEffectData.getAudioEntry() != null)
                    {
                        audioEffectData.getAudioEntry().clearDecodeCahceInfo();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Cache clearing depends on the option; stickers, playback state, the sticker manager and
        // the shared loader are always torn down.
        super.onDestroy();
        if (clearAudioDecodeCacheOnDestroy)
        {
            clearDecodeCache();
        }

        removeAllLiveSticker();
        resetPlaybackState();
        if (liveStickerManager != null)
        {
            liveStickerManager.destroy();
            liveStickerManager = null;
        }
        LiveStickerLoader.shared().destroy();
    }

    @Override
    protected void finalize()
    {
        removeAllTargets();
    }

    /**
     * 滤镜切换
     *
     * @param code 滤镜代码
     */
    public final void switchFilter(String code)
    {
        // Codes that FilterManager reports as magic filters are refused with an error log.
        if (FilterManager.shared().isMagicFilter(code)) {
            TLog.e("%s : Invalid filter code, please see http://vendor.example", code);
            return;
        }
        // Scene effects are cleared on the handler queue, while the filter itself switches at
        // once.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sceneEffects.clear();
            }
        });
        super.switchFilter(code, true);
    }

    @Override
    protected void applyFilterWrap(FilterWrap filterWrap)
    {
        // After the base wiring, the encoder, if one exists, is attached as target 0 so the
        // recorded frames carry the new filter.
        super.applyFilterWrap(filterWrap);
        if (surfaceEncoder != null)
        {
            filterWrap.addTarget(surfaceEncoder, 0);
        }
    }

    @Override
    protected void onFilterChanged()
    {
        super.onFilterChanged();
        if (getDelegate() != null && mFilterWrap != null)
        {
            getDelegate().onFilterChanged(mFilterWrap);
        }
    }

    @Override
    protected void updateFilterStickerData()
    {
        // Acts only when a sticker manager exists and the filter supports stickers. Stickers are
        // shown only if some sticker effect is applied, and the display ratio stays 0 when no
        // output size is set.
        if (liveStickerManager != null && mFilterWrap != null
                && mFilterWrap instanceof SelesParameters.FilterStickerInterface)
        {
            ((SelesParameters.FilterStickerInterface) mFilterWrap).updateStickers(liveStickerManager.getStickers());
            boolean enable = false;
            for (TuSDKMediaStickerEffectData stickerEffectData : stickerEffects)
            {
                if (stickerEffectData.isApplyed())
                {
                    enable = true;
                    break;
                }
            }
            setStickerVisibility2(enable);
            TuSdkSize outputSize = getOutputSize();
            float ratio = 0;
            if (outputSize.isSize())
            {
                ratio = outputSize.getRatioFloat();
            }
            ((SelesParameters.FilterStickerInterface) mFilterWrap).setDisplayRect(getOutputRegion(), ratio);

        }
    }

    /**
     * The four sticker helpers share one guard and do nothing without a sticker manager and a
     * sticker-capable filter.
     */
    private void seekStickerToTime(long time)
    {
        if (liveStickerManager != null && mFilterWrap != null
                && mFilterWrap instanceof SelesParameters.FilterStickerInterface)
        {
            ((SelesParameters.FilterStickerInterface) mFilterWrap).seekStickerToFrameTime(time);
        }
    }

    private void applyBenchmarkTime(long time)
    {
        if (liveStickerManager != null && mFilterWrap != null
                && mFilterWrap instanceof SelesParameters.FilterStickerInterface)
        {
            ((SelesParameters.FilterStickerInterface) mFilterWrap).setBenchmarkTime(time);
        }
    }

    private void setStickerAutoplay(boolean isAutoPlay)
    {
        if (liveStickerManager != null && mFilterWrap != null
                && mFilterWrap instanceof SelesParameters.FilterStickerInterface)
        {
            ((SelesParameters.FilterStickerInterface) mFilterWrap).setEnableAutoplayMode(isAutoPlay);
        }
    }

    private void setStickerVisibility2(boolean show)
    {
        if (liveStickerManager != null && mFilterWrap != null && mFilterWrap instanceof SelesParameters.FilterStickerInterface)
        {
            ((SelesParameters.FilterStickerInterface) mFilterWrap).setStickerVisibility(show);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        super.onSurfaceCreated(gl, config);

        // The shared loader is destroyed and set up again on the new surface's EGL context.
        LiveStickerLoader.shared().destroy();
        LiveStickerLoader.shared().init(getCurrentEGLContext());
    }

    /**
     * 展示动态贴纸
     *
     * @param stickerGroup 贴纸组
     */
    public void showGroupSticker(StickerGroup stickerGroup)
    {
        // Only smart-category groups with at most five stickers and no face-feature need are
        // accepted; anything else is logged and ignored.
        if (stickerGroup == null || stickerGroup.stickers == null
                || stickerGroup.categoryId != StickerCategory.StickerCategoryType.StickerCategorySmart.getValue())
        {
            TLog.e("Only live sticker could be used here");
            return;
        }

        if (stickerGroup.stickers.size() > 5) {
            TLog.e("Too many live stickers in the group, please try to remove some stickers first.");
            return;
        }

        if (stickerGroup.requireFaceFeature()) {
            TLog.e("Only stickerGroup (requireFaceFeature() == false) could be used now");
            return;
        }

        // The manager and the loader are created lazily on the first group shown.
        if (liveStickerManager == null)
        {
            LiveStickerLoader.shared().init(getCurrentEGLContext());
            liveStickerManager = new LiveStickerManager();
        }
        liveStickerManager.showGroupSticker(stickerGroup);
        updateFilterStickerData();
    }

    /**
     * 贴纸组是否被使用
     *
     * @param stickerGroup 贴纸组
     * @return 是否显示
     */
    public boolean isGroupStickerUsed(StickerGroup stickerGroup)
    {
        if (liveStickerManager != null)
        {
            return liveStickerManager.isGroupStickerUsed(stickerGroup);
        }
        return false;
    }

    /**
     * Marking stickers dirty makes the next applied sticker effect reload its group.
     */
    public void removeAllLiveSticker()
    {
        if (liveStickerManager != null)
        {
            liveStickerManager.removeAllStickers();
            updateFilterStickerData();
        }
        stickerDirty = true;
    }

    @Override
    protected void onMovieInfoAvailable(TuSDKVideoInfo videoInfo)
    {
        // Encoder settings need the video info (size, bitrate, fps), so during recording the
        // pipeline is built only once that info exists.
        if (status == TuSDKMovieEditorStatus.Recording)
        {
            startRecordingPipeline();
        }
    }

    @Override
    protected void onMovieEditLoaded()
    {
        super.onMovieEditLoaded();
        // The preview only gets queued here, so the status checked just below still reflects the
        // current state.
        if (autoPlay)
        {
            startPreview();
        }
        if (status == TuSDKMovieEditorStatus.Recording ||
                status == TuSDKMovieEditorStatus.Previewing)
            return;
        setStatus(TuSDKMovieEditorStatus.Loaded);
    }

    @Override
    protected void onMovieEditLoadVideoFailed()
    {
        setStatus(TuSDKMovieEditorStatus.LoadVideoFailed);
    }

    @Override
    protected void onMovieEditProgressChanged(long pts, float progress, float duration)
    {
        // Progress is forwarded only while recording or previewing; during recording the writer
        // delegate posts effect progress instead.
        if (!isRecording() && !isPreviewing()) return;
        if (getDelegate() != null)
        {
            getDelegate().onMovieEditProgressChanged(progress, duration);
        }

        if (isPreviewing() && hasActiveEffects())
        {
            sendProgress(progress);
        }
    }

    /**
     * Does nothing for an unchanged status; otherwise it tells the delegate and appends a
     * statistics component for the Previewing, Recording and PreviewingCompleted states.
     */
    private void setStatus(TuSDKMovieEditorStatus newStatus)
    {
        if (status == newStatus)
            return;
        status = newStatus;
        if (getDelegate() != null)
        {
            getDelegate().onMovieEditorStatusChanged(newStatus);
        }

        if (newStatus == TuSDKMovieEditorStatus.Previewing)
        {
            StatisticsManger.appendComponent(9445377L);
        }
        else if (newStatus == TuSDKMovieEditorStatus.Recording)
        {
            StatisticsManger.appendComponent(9445376L);
        }
        else if (newStatus == TuSDKMovieEditorStatus.PreviewingCompleted)
        {
            StatisticsManger.appendComponent(9445378L);
        }
    }

    /**
     * Does nothing for an unchanged status; otherwise the delegate is told the new sound status.
     */
    private void setSoundStatus(TuSDKMovieEditorSoundStatus newStatus)
    {
        if (soundStatus == newStatus)
            return;
        soundStatus = newStatus;
        if (getDelegate() != null)
        {
            getDelegate().onMovieEditorSoundStatusChanged(soundStatus);
        }
    }

    @Override
    protected void onMovieEditProcessingComplete()
    {
        // The audio range goes back to the cut range and playback stops when the stream ends.
        audioEntry.setTimeRange(getTimeRange());
        stopAudioPlayback();
        // A looping preview restarts by queuing a stop and then a start, which run in that order.
        if (isPreviewing() && isLooping())
        {
            stopPreview();
            startPreview();
            return;
        }
        if (isRecording())
        {
            // Reaching the end during recording queues the stop that finalizes the output.
            stopRecording();
        }
        if (isPreviewing())
        {
            stopPreview();
        }
    }

    /**
     * 回调视频编辑结果
     */
    private void finishRecordingOutput()
    {
        // Album saving runs on a background thread; the result is handed back through
        // ThreadHelper.post.
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                TuSDKVideoResult videoResult = new TuSDKVideoResult();
                videoResult.videoInfo = getVideoInfo();

                if (isSaveToAlbum())
                {
                    videoResult.videoSqlInfo = ImageSqlHelper.saveMp4ToAlbum(getContext(), getMovieOutputPath());
                    // A missing album entry or missing saved file turns the result to null, which
                    // notifyResult treats as a failure.
                    File sourceFile = videoResult.videoSqlInfo == null ? null : new File(videoResult.videoSqlInfo.path);
                    if (sourceFile == null || !sourceFile.exists())
                    {
                        videoResult = null;
                    }
                    else
                    {
                        ImageSqlHelper.notifyRefreshAblum(getContext(), videoResult.videoSqlInfo);
                    }
                }
                else
                {
                    // Without album saving the result only carries the output path.
                    videoResult.videoPath = getMovieOutputPath();
                }

                final TuSDKVideoResult finalVideoResult = videoResult;
                ThreadHelper.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyResult(finalVideoResult);
                    }
                });
            }
        });
    }

    /**
     * 回调编辑结果
     *
     * @param videoResult
     */
    private void notifyResult(TuSDKVideoResult videoResult)
    {
        // Without a delegate no result is passed on, but the cleanup below still runs.
        if (videoResult != null)
        {
            if (getDelegate() != null) getDelegate().onMovieEditComplete(videoResult);
        }
        else
        {
            // A null result reports RecordingFailed to the delegate before the status is reset
            // below.
            setStatus(TuSDKMovieEditorStatus.RecordingFailed);
        }
        // clear
        if (movieOutputTempFilePath != null) movieOutputTempFilePath.delete();
        // Paths are reset so the next recording picks new temp and output paths.
        movieOutputTempFilePath = null;
        movieOutputPath = null;

        // Assigned directly, so the delegate is not told about this reset to Unknow.
        status = TuSDKMovieEditorStatus.Unknow;
        reportAudioStatistics();
    }

    /**
     * Appends statistics components for music use, any music volume other than 1, sticker use,
     * stickers with music, and a set cut range.
     */
    private void reportAudioStatistics()
    {
        if (audioEffects.size() > 0)
        {
            StatisticsManger.appendComponent(9445380L);
            // 音量属性
            for (TuSDKMediaAudioEffectData audioEffectData : audioEffects)
            {
                if (audioEffectData.getAudioEntry().getVolume() != 1)
                {
                    StatisticsManger.appendComponent(9445381L);
                    break;
                }
            }
        }

        // 贴纸动态
        if (stickerEffects.size() > 0)
        {
            StatisticsManger.appendComponent(9445383L);
        }

        // 贴纸+音效
        if (audioEffects.size() > 0 && stickerEffects.size() > 0){
            StatisticsManger.appendComponent(9445382L);
        }

        // 裁剪
        if (getTimeRange() != null)
        {
            StatisticsManger.appendComponent(9445379L);
        }
    }

    /**
     * True when any audio, sticker or scene work is involved; it gates progress posting and
     * sticker timing.
     */
    private boolean hasActiveEffects()
    {
        return needsAudioMix() || stickerEffects.size() > 0 || sceneEffects.size() > 0;
    }

    private void sendProgress(float progress)
    {
        // The progress value is boxed into message 7 and handled on the handler thread.
        handler.sendMessage(handler.obtainMessage(7, progress));
    }

    /**
     * Stickers and scenes switch on every progress; music switches only in preview, since recorded
     * audio comes from the mixer.
     */
    private void applyProgress(float progress)
    {
        applyStickerEffect(findEffectAtProgress(stickerEffects, progress));
        applySceneEffect(findEffectAtProgress(sceneEffects, progress));
        if (!isPreviewing()) return;
        applyAudioEffect(findEffectAtProgress(audioEffects, progress));
    }

    /**
     * The last match in list order wins: with effects covering 0 to 5 and 3 to 8, a time of 4
     * picks the second. Null when nothing matches.
     */
    private <T extends TuSDKMediaEffectData> T findEffectAtProgress(List<T> effects, float time)
    {
        T matched = null;
        for (T effect : effects)
        {
            if (isEffectActiveAt(effect, time))
            {
                matched = effect;
            }
        }
        return matched;
    }

    /**
     * An effect whose range fails validateTimeRange covers the whole video. Ranges include the
     * start and exclude the end, so a time of 5 is outside the range 0 to 5.
     */
    private boolean isEffectActiveAt(TuSDKMediaEffectData effect, float time)
    {
        float start = 0;
        float end = getVideoDuration();
        if (effect.validateTimeRange())
        {
            start = effect.getAtTimeRange().start;
            end = effect.getAtTimeRange().end;
        }
        return time >= start && time < end;
    }

    /**
     * Other stickers are switched off first; an effect that is already applied is left alone. When
     * dirty, the group is reloaded. Then only this effect is flagged applied, and stickers are
     * shown with autoplay from the current wall-clock milliseconds.
     */
    private void applyStickerEffect(TuSDKMediaStickerEffectData applyEffect)
    {
        for (TuSDKMediaStickerEffectData stickerEffect : stickerEffects)
        {
            if (applyEffect != stickerEffect)
            {
                removeStickerEffect(stickerEffect);
            }
        }
        if (applyEffect == null || applyEffect.isApplyed()) return;

        if (stickerDirty)
        {
            removeAllLiveSticker();
            showGroupSticker(applyEffect.getStickerGroup());
            stickerDirty = false;
        }

        for (TuSDKMediaStickerEffectData stickerEffect : stickerEffects)
        {
            stickerEffect.setIsApplyed(stickerEffect == applyEffect);
            if (!stickerEffect.isApplyed())
            {
                removeStickerEffect(stickerEffect);
            }
        }

        setStickerVisibility2(true);
        setStickerAutoplay(true);
        applyBenchmarkTime(System.currentTimeMillis());
    }

    /**
     * Acts only on an applied, valid effect; hiding covers all stickers, not only this one.
     */
    private void removeStickerEffect(TuSDKMediaStickerEffectData stickerEffect)
    {
        if (stickerEffect == null || !stickerEffect.isApplyed() || !stickerEffect.isVaild())
            return;
        setStickerVisibility2(false);
        stickerEffect.setIsApplyed(false);
    }

    /**
     * Same pattern as stickers. The music player is started or stopped here only when there is no
     * source sound; with source sound, the player runs all entries together.
     */
    private void applyAudioEffect(TuSDKMediaAudioEffectData applyEffect)
    {
        for (TuSDKMediaAudioEffectData audioEffect : audioEffects)
        {
            if (applyEffect != audioEffect)
            {
                removeAudioEffect(audioEffect);
            }
        }

        if (applyEffect == null || applyEffect.isApplyed() || !applyEffect.isVaild())
            return;

        for (TuSDKMediaAudioEffectData audioEffect : audioEffects)
        {
            audioEffect.setIsApplyed(audioEffect == applyEffect);
            if (!audioEffect.isApplyed())
            {
                removeAudioEffect(audioEffect);
            }
        }
        if (!hasVideoAudio())
        {
            startAudioPlayback();
        }
    }

    /**
     * With no source sound the player stops; the effect's applied flag is cleared either way.
     */
    private void removeAudioEffect(TuSDKMediaAudioEffectData audioEffectData)
    {
        if (!hasVideoAudio())
        {
            stopAudioPlayback();
        }
        if (audioEffectData != null)
        {
            audioEffectData.setIsApplyed(false);
        }
    }

    /**
     * Switches the filter's scene effect to the code of the matching effect after the others are
     * turned off.
     */
    private void applySceneEffect(TuSDKMediaSceneEffectData applyEffect)
    {
        for (TuSDKMediaSceneEffectData sceneEffect : sceneEffects)
        {
            if (applyEffect != sceneEffect)
            {
                removeSceneEffect(sceneEffect);
            }
        }

        if (applyEffect == null || applyEffect.isApplyed() || !applyEffect.isVaild())
            return;
        applyEffect.setIsApplyed(true);
        switchSceneEffect(applyEffect.getEffectCode());
    }

    /**
     * Acts only on an applied, valid effect; it clears the flag and calls switchSceneEffect with
     * an empty code.
     */
    private void removeSceneEffect(TuSDKMediaSceneEffectData sceneEffectData)
    {
        if (sceneEffectData == null || !sceneEffectData.isApplyed() || !sceneEffectData.isVaild())
            return;
        sceneEffectData.setIsApplyed(false);
        switchSceneEffect("");
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructed
     * the editor, and all commands run there one at a time. Codes 1 to 6 are start, pause and stop
     * preview, then start, stop and cancel recording; 7 carries progress.
     */
    private class EventHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    startPreviewInternal();
                    break;
                case 2:
                    pausePreviewInternal();
                    break;
                case 3:
                    stopPreviewInternal();
                    break;
                case 4:
                    startRecordingInternal();
                    break;
                case 5:
                    stopRecordingInternal();
                    break;
                case 6:
                    cancelRecordingInternal();
                    break;
                case 7:
                    // The progress posted by sendProgress is unboxed from the message object.
                    Float time = (Float) msg.obj;
                    applyProgress(time);
                    break;
            }
        }
    }
}
