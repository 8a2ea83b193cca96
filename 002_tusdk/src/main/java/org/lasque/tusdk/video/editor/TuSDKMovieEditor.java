/*
 * Edits a video picked from the album: it previews it with a filter, live stickers and extra audio
 * tracks, then records the result to an MP4 and either saves it to the album or leaves it in the
 * app's temp folder. The preview, record, stop and pause calls only post numbered messages to an
 * EventHandler, and handleMessage does the work, so state changes run one at a time and in order.
 * A single status field controls which callbacks act: the encoder and movie writer callbacks write
 * samples only while status is Recording, and progress messages turn sticker and audio effects on
 * and off by their time ranges. When recording stops, the writer's file is either the final output
 * or a temp file that TuSDKMP4MovieMixer merges with the collected audio entries.
 * createVideoResult then builds the result on a worker thread and posts notifyEditComplete back,
 * which reports to the delegate and resets the paths and status for the next run.
 */
package org.lasque.tusdk.video.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.encoder.TuSDKVideoDataEncoderDelegate;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.secret.StatisticsManger;
import org.lasque.tusdk.core.seles.SelesParameters.FilterStickerInterface;
import org.lasque.tusdk.core.seles.sources.TuSDKMovieEditorBase;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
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
 * 如果想对系统相册选择的视频进行编辑和保存，请使用此类
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TuSDKMovieEditor extends TuSDKMovieEditorBase
{
    /**
     * Created only after the options pass validation in the constructor; startPreview,
     * stopPreview, startRecording, stopRecording and pauseProcessing all post through it.
     */
    private EventHandler handler;
    private TuSDKMovieEditorDelegate delegate;
    /**
     * Read by isPreviewing, isRecording and isPasued. Usually changed through updateStatus, which
     * notifies the delegate, but notifyEditComplete and the pause-while-recording path set it to
     * Unknow directly without a callback.
     */
    private TuSDKMovieEditorStatus status = TuSDKMovieEditorStatus.Unknow;
    /**
     * Resolved lazily and cached by getMovieOutputPath; set back to null in notifyEditComplete so
     * the next recording gets a new name.
     */
    private File movieOutputFile;
    /**
     * Writer target when audio must be mixed; the mixer reads it and writes the final file, and
     * notifyEditComplete deletes it.
     */
    private File movieOutputTempFile;
    /**
     * Chooses an album file or an app temp file in getMovieOutputPath, and whether
     * createVideoResult registers the file with the album.
     */
    private boolean saveToAlbum = true;
    private String saveToAlbumName;
    /**
     * Only counts when the source also has an audio track; see isVideoAudioIncluded.
     */
    private boolean includeAudioInVideo = true;
    /**
     * Kept in [0,1] by setVideoSoundVolume and passed on to the trunk audio entry.
     */
    private float videoSoundVolume = 1;
    private boolean clearAudioDecodeCacheInfoOnDestory = false; // 编辑完成后，销毁时，清理音频解码缓存信息
    private boolean autoPlay = false; // 自动开始编辑预览

    /** 贴纸数据是否需要重新加载 */
    private boolean stickerDirty = true;

    /** 只能添加一个 */
    private Set<TuSDKMediaStickerEffectData> stickerEffectDatas = new HashSet<TuSDKMediaStickerEffectData>(3);
    /**
     * A non-empty set makes needsAudioMix true, which sends recording through the temp file and
     * the mixer.
     */
    Set<TuSDKMediaAudioEffectData> audioEffectDatas = new HashSet<TuSDKMediaAudioEffectData>(3);

    /** 音频播放器 */
    private TuSDKMutiAudioPlayer audioPlayer = new TuSDKMutiAudioPlayer();
    /** 音频解码缓存管理 */
    private TuSDKAudioDecoderTaskManagaer audioDecoderTaskManager = new TuSDKAudioDecoderTaskManagaer();
    /** 音频状态 */
    private TuSDKMovieEditorSoundStatus soundStatus = TuSDKMovieEditorSoundStatus.None;


    /**
     * With null options, or options that fail validation, the constructor returns right after
     * super, leaving no source, handler or trunk audio entry.
     */
    public TuSDKMovieEditor(Context context, RelativeLayout layoutView, TuSDKMovieEditorOptions options) {
        super(context, layoutView);
        if (options == null) return;

        boolean validate = true;
        if (options.moviePath == null && options.videoDataSource == null) {
            TLog.e("Please set moviePath");
            validate = false;
        } else if (options.cutTimeRange != null && options.cutTimeRange.start >= 0 && options.cutTimeRange.end > 0) {
            if (!options.cutTimeRange.isValid()) {
                TLog.e("cutTimeRange is invalid");
                validate = false;
            } else if (options.minCutDuration > 0 && options.cutTimeRange.end - options.cutTimeRange.start < options.minCutDuration) {
                TLog.e("cutTimeRange duration < minCutDuration");
                validate = false;
            } else if (options.maxCutDuration > 0 && options.cutTimeRange.end - options.cutTimeRange.start > options.maxCutDuration) {
                TLog.e("cutTimeRange duration > maxCutDuration");
                validate = false;
            }
        }
        // A rejected configuration leaves the object built but unusable, with only an error
        // logged.
        if (!validate) return;

        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // every message is handled there.
        handler = new EventHandler();
        // When both are set, videoDataSource wins over moviePath.
        if (options.videoDataSource != null) {
            this.setVideoDataSource(options.videoDataSource);
        } else {
            this.setMoviePath(options.moviePath);
        }
        this.setTimeRange(options.cutTimeRange);
        this.setSaveToAlbum(options.saveToAlbum);
        this.setSaveToAlbumName(options.saveToAlbumName);
        this.setClearAudioDecodeCacheInfoOnDestory(options.clearAudioDecodeCacheInfoOnDestory);
        this.setOutputRegion(options.outputRegion);
        this.setLooping(options.loopingPlay);
        this.setOutputSize(options.outputSize);
        this.setMovieOutputPath(options.movieOutputFilePath);
        this.autoPlay = options.autoPlay;
        this.includeAudioInVideo = options.includeAudioInVideo;
        // The trunk entry is built after the source has been set, because it is created from
        // getVideoDataSource() and takes the cut range from getTimeRange().
        initEditor();

        // The trunk entry stands for the source video's own audio track; collectAudioEntries adds
        // it to the player and the mixer only when isVideoAudioIncluded holds.
        trunkAudioEntry = new TuSDKAudioEntry(getVideoDataSource());
        trunkAudioEntry.setTimeRange(getTimeRange());
        trunkAudioEntry.setTrunk(true);
        // Looping follows the same rule that startAudioPlayer applies again on each start: loop
        // only when the source audio is left out.
        audioPlayer.setLooping(!includeAudioInVideo);
    }

    public TuSDKMovieEditorDelegate getDelegate()
    {
        return delegate;
    }

    public void setDelegate(TuSDKMovieEditorDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public boolean isSaveToAlbum()
    {
        return saveToAlbum;
    }

    /**
     * 是否保存视频到相册
     * <p>
     * 如果是，则生成的视频使用AlbumHelper生成，否则使用TuSdk.getAppTempPath生成
     *
     * @param saveToAlbum 默认: true
     */
    @Override
    public void setSaveToAlbum(boolean saveToAlbum)
    {
        // The output path is fixed once the writer is created, so the flag cannot change
        // mid-recording. Unlike this setter, setSaveToAlbumName has no such check.
        if (isRecording())
        {
            TLog.w("Could not set 'saveToAlbum' while recording.");
            return;
        }

        this.saveToAlbum = saveToAlbum;
    }

    @Override
    public String getSaveToAlbumName()
    {
        return saveToAlbumName;
    }

    @Override
    public void setSaveToAlbumName(String saveToAlbumName)
    {
        this.saveToAlbumName = saveToAlbumName;
    }

    @Override
    public TuSDKVideoInfo getVideoInfo() {
        return super.getVideoInfo();
    }

    /**
     * 编辑完成后，销毁时，清理音频解码缓存信息, 默认: false
     */
    public void setClearAudioDecodeCacheInfoOnDestory(boolean clearAudioDecodeCacheInfoOnDestory) {
        this.clearAudioDecodeCacheInfoOnDestory = clearAudioDecodeCacheInfoOnDestory;
    }

    /**
     * No use anymore. Use addMediaEffectData instead.
     */
    @Deprecated
    public void setMVEffectData(TuSDKMediaStickerAudioEffectData MVEffectData) {
        this.addMediaEffectData(MVEffectData);
    }

    /**
     * 设置视频原音音量
     *
     * @param videoSoundVolume [0,1]，默认:1
     */
    public void setVideoSoundVolume(float videoSoundVolume)
    {
        // Clamped to [0,1]: 1.5 becomes 1 and -0.2 becomes 0. The trunk entry is updated only if
        // the constructor got far enough to create it.
        this.videoSoundVolume = Math.max(0, Math.min(videoSoundVolume, 1));
        if (trunkAudioEntry != null) trunkAudioEntry.setVolume(this.videoSoundVolume);
    }

    /**
     * 视频原音轨道
     */
    TuSDKAudioEntry trunkAudioEntry;

    /**
     * 视频编辑解码出来的音频帧都是有时间戳的，在时间戳有效的范围内，才对音频帧进行处理
     *
     * @param effectData
     */
    public final boolean addMediaEffectData(TuSDKMediaEffectData effectData) {
        // Returns false for null or invalid data and for a denied feature. Otherwise it returns
        // true, even if the inner add refused a duplicate part.
        if (effectData == null || !effectData.isVaild()) return false;

        // 目前只支持一个特效数据，如果想支持多个，请注释掉下面一行代码
        removeAllMediaEffects();

        // 将特效时间范围限制在视频时长内
        TuSDKTimeRange effectRange = effectData.getAtTimeRange();
        if (effectRange != null  && this.getVideoDuration() != 0) {
            effectRange.start = Math.max(0, effectRange.start);
            effectRange.end   = Math.min(this.getVideoDuration(), effectRange.end);
        }

        // Each branch checks the SdkValid feature flags before adding. The combined sticker-audio
        // type needs both music and sticker to be enabled and adds its two parts separately.
        if (effectData instanceof TuSDKMediaAudioEffectData) {
            if (!SdkValid.shared.videoEditorMusicEnabled()) {
                TLog.e("You are not allowed to user editor music, please see http://vendor.example");
                return false;
            }
            this.addAudioEffectData((TuSDKMediaAudioEffectData) effectData);
        } else if (effectData instanceof TuSDKMediaStickerEffectData) {
            if (!SdkValid.shared.videoEditorStickerEnabled()) {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            this.addStickerEffectData((TuSDKMediaStickerEffectData) effectData);
        } else if (effectData instanceof TuSDKMediaStickerAudioEffectData) {
            if (!SdkValid.shared.videoEditorMusicEnabled()) {
                TLog.e("You are not allowed to user editor music, please see http://vendor.example");
                return false;
            }
            if (!SdkValid.shared.videoEditorStickerEnabled()) {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            TuSDKMediaStickerAudioEffectData mediaEffectData = (TuSDKMediaStickerAudioEffectData) effectData;
            this.addAudioEffectData(mediaEffectData.getAudioEffectData());
            this.addStickerEffectData(mediaEffectData.getStickerEffectData());
        }
        return true;
    }

    /**
     * Applied flags are reset before the sets are cleared, and stickerDirty is raised so the next
     * sticker effect rebuilds its live stickers.
     */
    public void removeAllMediaEffects() {
        stopPreview();
        removeAllLiveSticker();
        this.resetEffectsState();
        stickerEffectDatas.clear();
        audioEffectDatas.clear();
        stickerDirty = true;
    }

    /**
     * Returns effects to a not-applied state: stickers are hidden and autoplay is off, the audio
     * player stops (soundStatus becomes None), and every isApplyed flag is cleared. The next
     * progress message then applies effects again from scratch.
     */
    private void resetEffectsState() {
        setStickerVisibility2(false);
        setStickerAutoplay(false);

        stopAudioPlayer();
        for (TuSDKMediaEffectData effect : stickerEffectDatas) effect.setIsApplyed(false);
        for (TuSDKMediaEffectData effect : audioEffectDatas) effect.setIsApplyed(false);
    }

    /**
     * Duplicates are found with the set's contains, that is, by the effect's equals and hashCode;
     * each accepted sticker marks the stickers dirty.
     */
    private boolean addStickerEffectData(TuSDKMediaStickerEffectData stickerEffectData) {
        if (stickerEffectData == null
                || !stickerEffectData.isVaild()
                || stickerEffectDatas.contains(stickerEffectData)) {
            return false;
        }
        stickerEffectDatas.add(stickerEffectData);
        stickerDirty = true;
        return true;
    }

    private boolean addAudioEffectData(TuSDKMediaAudioEffectData audioEffectData) {
        if (audioEffectData == null
                || !audioEffectData.isVaild()
                || audioEffectDatas.contains(audioEffectData)) {
            return false;
        }
        audioEffectDatas.add(audioEffectData);
        // The player must be prepared again with the new entry list before the next preview.
        soundStatus = TuSDKMovieEditorSoundStatus.None; // Need reload audio effects
        return true;
    }

    public void removeMediaEffectData(final TuSDKMediaEffectData mediaEffectData) {
        if (mediaEffectData == null) return;

        stickerEffectDatas.remove(mediaEffectData);
        // Only removing an audio effect invalidates the prepared audio; removing a sticker effect
        // leaves soundStatus as it is.
        if (audioEffectDatas.remove(mediaEffectData)) soundStatus = TuSDKMovieEditorSoundStatus.None; // Need reload audio effects
    }

    /** 是否有音频需要处理 */
    final boolean needsAudioMix() {
        // Decides whether the audio player is used at all and whether recording goes through the
        // temp file and the mixer.
        return isVideoAudioIncluded() || audioEffectDatas.size() > 0;
    }

    /**
     * 启动音频播放器预览音频效果时，调用该函数准备音频播放器
     *
     * @param autoStart 如果初始化完成，是否自动开始预览
     */
    private boolean prepareAudioPlayer(final boolean autoStart) {
        // Returns true when there is nothing to play or the audio is already Loaded. Otherwise it
        // starts an async prepare and returns false; callers then stop, and the PrePared callback
        // continues for them when autoStart is set.
        if (!needsAudioMix() || soundStatus == TuSDKMovieEditorSoundStatus.Loaded) return true;

        audioPlayer.setDelegate(new TuSDKMutiAudioPlayer.TuSDKMutiAudioPlayerDelegate() {
            @Override
            public void onStateChanged(TuSDKMutiAudioPlayer.State state) {
                // On PrePared with autoStart, a paused editor resumes; otherwise startPreview
                // posts message 1 again, which now gets past the check because soundStatus is
                // Loaded.
                if (state == TuSDKMutiAudioPlayer.State.PrePared) {
                    if (soundStatus != TuSDKMovieEditorSoundStatus.Loaded) {
                        soundStatus = TuSDKMovieEditorSoundStatus.Loaded;
                        if (getDelegate() != null) {
                            getDelegate().onMovieEditorSoundStatusChanged(soundStatus);
                        }
                    }
                    if (autoStart) {
                        if (isPasued()) {
                            resumeProcessing();
                        } else {
                            startPreview();
                        }
                    }
                } else if (state == TuSDKMutiAudioPlayer.State.PreParing) {
                    if (soundStatus != TuSDKMovieEditorSoundStatus.Loading) {
                        soundStatus = TuSDKMovieEditorSoundStatus.Loading;
                        if (getDelegate() != null) {
                            getDelegate().onMovieEditorSoundStatusChanged(soundStatus);
                        }
                    }
                    // While the audio is loading or idle the preview is stopped, so the video does
                    // not play without its prepared audio.
                    stopPreview();
                } else if (state == TuSDKMutiAudioPlayer.State.Idle) {
                    if (soundStatus != TuSDKMovieEditorSoundStatus.None) {
                        soundStatus = TuSDKMovieEditorSoundStatus.None;
                        if (getDelegate() != null) {
                            getDelegate().onMovieEditorSoundStatusChanged(soundStatus);
                        }
                    }
                    stopPreview();
                }
            }
        });
        // Sends the current trunk and effect entries; any later change sets soundStatus to None,
        // so the list is collected again next time.
        audioPlayer.asyncPrepare(collectAudioEntries(true));
        return false;
    }

    /**
     * 开始音频播放器
     */
    private boolean startAudioPlayer() {
        // True when no audio is needed or the player was started. False while recording or when
        // the player is already Playing; the start-preview message then returns without starting
        // processing.
        if (!needsAudioMix()) return true;
        if (!isRecording()
            && audioPlayer != null
            && audioPlayer.getState() != TuSDKMutiAudioPlayer.State.Playing) {
            // 播放循环状态: 如果视频原音频没加到视频里面，则播放循环
            audioPlayer.setLooping(!isVideoAudioIncluded());
            audioPlayer.start();
            return true;
        }
        return false;
    }
    /**
     * 停止播放
     */
    private void stopAudioPlayer() {
        if (audioPlayer == null) return;
        audioPlayer.stop();
        // Resetting to None forces the next start to prepare the player again.
        soundStatus = TuSDKMovieEditorSoundStatus.None;
    }

    /**
     *  收集音频实例
     */
    private List<TuSDKAudioEntry> collectAudioEntries(boolean scale) {
        // The trunk entry comes first when source audio is kept, then one entry per audio effect.
        // Each effect's range is converted against the cut range when both exist.
        List<TuSDKAudioEntry> tracks = new ArrayList<>();

        if (isVideoAudioIncluded()) {
            tracks.add(trunkAudioEntry); // trunk audio track
        }

        for (TuSDKMediaAudioEffectData effect : audioEffectDatas) {
            TuSDKTimeRange range = getTimeRange();
            if (range != null && effect.getAtTimeRange() != null) {
                effect.getAudioEntry().setTimeRange(effect.getAtTimeRange().convertTo(range));
            }
            tracks.add(effect.getAudioEntry());
        }

        return tracks;
    }

    /**
     * movie writer
     */
    private TuSDKMovieWriter movieWriter;
    /** 音视频合成类 */
    private TuSDKMP4MovieMixer movieMixer = new TuSDKMP4MovieMixer();

    /**
     * 初始化 movie writer
     */
    protected void initMovieWriter() {
        // Reuses an existing writer. When audio must be mixed, the writer produces only an
        // intermediate file; the mixer writes the final output path.
        if (movieWriter == null) {
            // 需要合成音频时先写入临时文件
            if (needsAudioMix()) {
                movieWriter = TuSDKMovieWriter.create(getMovieOutputTempFilePath().toString(), TuSDKMovieWriterInterface.MovieWriterOutputFormat.MPEG_4);
            } else {
                movieWriter = TuSDKMovieWriter.create(getMovieOutputPath().toString(), TuSDKMovieWriterInterface.MovieWriterOutputFormat.MPEG_4);
            }
            // The delegate times stickers from the written samples and forwards progress.
            movieWriter.setDelegate(this.movieWriterDelegate);
        }
    }

    /**
     * 停止 Writer
     */
    protected void stopWriter() {
        // Setting it to null lets initMovieWriter build a new writer, with new paths, for the next
        // recording.
        if (movieWriter != null) {
            movieWriter.stop();
            movieWriter = null;
        }
    }

    protected TuSDKMovieWriter getMovieWriter() {
        return movieWriter;
    }

    /**
     * 获取视频输出的临时文件地址
     *
     * @return
     */
    protected File getMovieOutputTempFilePath() {
        // A timestamped name in the app temp folder, cached until notifyEditComplete clears it.
        if (this.movieOutputTempFile == null) {
            this.movieOutputTempFile = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4",
                    StringHelper.timeStampString()));
        }
        return this.movieOutputTempFile;
    }

    /**
     * 获取视频输出保存的地址
     *
     * @return
     */
    @Override
    public File getMovieOutputPath() {
        // Resolution order: a file given through setMovieOutputPath; otherwise an album file,
        // named after saveToAlbumName when it is not blank; otherwise a timestamped file in the
        // app temp folder. The result is cached.
        if (this.movieOutputFile == null) {
            if (isSaveToAlbum()) {
                if (StringHelper.isNotBlank(getSaveToAlbumName())) {
                    this.movieOutputFile = AlbumHelper.getAlbumVideoFile(getSaveToAlbumName());
                } else {
                    this.movieOutputFile = AlbumHelper.getAlbumVideoFile();
                }
            } else {
                this.movieOutputFile = new File(TuSdk.getAppTempPath(), String.format("lsq_%s.mp4",
                        StringHelper.timeStampString()));
            }
        }
        return this.movieOutputFile;
    }

    /**
     * 设置视频输出地址，为null时自动生成路径
     *
     * @param outputFile 输出文件路径
     */
    public void setMovieOutputPath(File outputFile)
    {
        // A null file means getMovieOutputPath generates one the next time it is called.
        this.movieOutputFile = outputFile;
    }

    /**
     * 视频数据编码
     */
    SelesSurfaceEncoderInterface surfaceEncoder;
    private void releaseSurfaceEncoder() {
        if (surfaceEncoder != null) {
            // Recording is stopped before the encoder is destroyed, and the field is set to null
            // so filter changes no longer attach it.
            surfaceEncoder.stopRecording();
            surfaceEncoder.destroy();
            surfaceEncoder = null;
        }
    }

    // 视频编解码接口
    private TuSDKVideoDataEncoderDelegate videoDataEncoderDelegate = new TuSDKVideoDataEncoderDelegate() {
        @Override
        public void onVideoDataEncoded(ByteBuffer outputByteBuffer, android.media.MediaCodec.BufferInfo bufferInfo) {
            // Encoded frames are dropped unless a recording is running and the writer already has
            // its video track.
            if (!isRecording() || getMovieWriter() == null || !getMovieWriter().hasVideoTrack()) return;
            getMovieWriter().writeVideoSampleData(outputByteBuffer, bufferInfo);
        }

        @Override
        public void onVideoEncoderInfoReady(MediaFormat mediaFormat) {
            // The writer starts only once it has both tracks. Whichever format arrives second,
            // this video one or the audio one in onAudioDecoderInfoReady, calls start.
            if (!isRecording() || getMovieWriter() == null || !getMovieWriter().canAddVideoTrack()) return;

            getMovieWriter().addVideoTrack(mediaFormat);
            if (getMovieWriter().hasAudioTrack()) {
                getMovieWriter().start();
            }
        }

        @Override
        public void onVideoEncoderFailed(final MediaCodec.CodecException e) {
            // The error is queued with runOnDraw rather than handled inside the encoder's
            // callback.
            runOnDraw(new Runnable() { public void run() {
                onError(new TuSDKMovieReaderException(e));
            }});
        }
    };

    // 视频保存delegate
    private TuSDKMovieWriter.TuSDKMovieWriterDelegate movieWriterDelegate = new TuSDKMovieWriter.TuSDKMovieWriterDelegate() {
        @Override
        public void onFirstVideoSampleDataWrited(long timestamp) {
            // Switches stickers from autoplay to a benchmark taken from the first written sample;
            // the timestamp is divided by 1000, so 2,000,000 becomes 2,000.
            if (!hasEffectsToApply()) return;
            setStickerAutoplay(false);
            setStickerBenchmarkTime(timestamp / 1000);
        }

        @Override
        public void onProgressChanged(float progress, long videoPts) {
            // Stickers are moved to the written frame's time (videoPts / 1000), so the recording
            // follows video time instead of the wall clock; progress then drives effect switching.
            if (!hasEffectsToApply()) return;
            if (liveStickerManager != null && mFilterWrap != null && mFilterWrap.getFilter() instanceof FilterStickerInterface) {
                ((FilterStickerInterface) mFilterWrap.getFilter()).seekStickerToFrameTime(videoPts / 1000);
            }
            sendProgressMessage(progress);
        }
    };

    @Override
    protected void onAudioDecoderInfoReady(MediaFormat mediaFormat) {
       // This is the audio side of the two-track start handshake described above.
       if (!isRecording() || getMovieWriter() == null || !getMovieWriter().canAddAudioTrack()) return;

        getMovieWriter().addAudioTrack(mediaFormat);
        if (getMovieWriter().hasVideoTrack()) {
            getMovieWriter().start();
        }
    }

    @Override
    protected void onAudioFrameDataAvailable(long presentationTimeUs, ByteBuffer outputByteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Audio samples that arrive before the writer has started are dropped.
        if (!isRecording() || getMovieWriter() == null || !getMovieWriter().isStarted() || !getMovieWriter().hasAudioTrack()) return;

        getMovieWriter().writeAudioSampleData(outputByteBuffer, bufferInfo);
    }

    @Override
    protected void applyFilterWrap(FilterWrap filter) {
        super.applyFilterWrap(filter);
        // Keeps the recording encoder attached when the filter is swapped during recording.
        if (surfaceEncoder != null) filter.getFilter().addTarget(surfaceEncoder);
    }

    @Override
    protected void onFilterChanged() {
        super.onFilterChanged();
        if (getDelegate() != null && mFilterWrap != null) {
            getDelegate().onFilterChanged(mFilterWrap.getFilter());
        }
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        // Removing pending copies first folds repeated calls into a single message 1; the other
        // posting methods do the same with their own codes.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void setPlaygroundTimeRange(TuSDKTimeRange timeRange) {
        // A valid playground range is converted against a valid cut range before use. The trunk
        // audio follows it, and null restores the cut range.
        if (timeRange != null && timeRange.isValid() && getTimeRange() != null && getTimeRange().isValid()) {
            timeRange = timeRange.convertTo(getTimeRange());
        }
        super.setPlaygroundTimeRange(timeRange);
        if (timeRange != null) {
            trunkAudioEntry.setTimeRange(timeRange);
        } else {
            trunkAudioEntry.setTimeRange(getTimeRange());
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview()
    {
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void stopProcessing() {
        // The audio player is stopped before the base class stops video processing.
        stopAudioPlayer();
        super.stopProcessing();
    }

    /**
     * 开始录制
     */
    public void startRecording()
    {
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * 停止录制
     */
    public void stopRecording()
    {
        handler.removeMessages(4);
        handler.sendEmptyMessage(4);
    }

    /**
     * 暂停视频处理
     * <p>
     * 录制视频也可以暂停
     */
    @Override
    public void pauseProcessing() {
        /** 取消处理中消息及任何其他要运行的消息 */
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(5);
    }

    /**
     * 恢复视频处理
     */
    @Override
    public void resumeProcessing() {
        // Runs only when status is Paused and the base is paused. If audio is not ready, it
        // prepares with autoStart and returns; the PrePared callback calls it again.
        if (!isPasued()) return;
        if (!prepareAudioPlayer(true)) {
            return;
        }
        if (isVideoAudioIncluded()) {
            if (!startAudioPlayer()) return;
        }
        // Sticker autoplay was turned off by resetEffectsState during pause.
        setStickerAutoplay(true); // 恢复贴纸自动播放

        super.resumeProcessing();
        updateStatus(TuSDKMovieEditorStatus.Previewing);
    }

    /**
     * 当前是否正在预览
     *
     * @return
     */
    public boolean isPreviewing()
    {
        if (this.status == TuSDKMovieEditorStatus.Previewing)
            return true;
        return false;
    }

    /**
     * 返回当前是否是录制状态
     *
     * @return
     */
    @Override
    public boolean isRecording()
    {
        if (this.status == TuSDKMovieEditorStatus.Recording)
            return true;
        return false;
    }

    /**
     * 当前是否是处理状态
     * <p>
     * 调用pauseProcessing之后将返回true
     *
     * @return
     */
    public boolean isPasued()
    {
        // Both the editor status and the base class's pause flag must agree.
        if (this.status == TuSDKMovieEditorStatus.Paused && isProcessPaused())
            return true;
        return false;
    }

    @Override
    public boolean isEnableDecodeingMovieAudio() {
        // Always false for this editor.
        return false;
    }

    private boolean isVideoAudioIncluded() {
        // False until the video info is known. After that, true only when the source has an audio
        // track and includeAudioInVideo is set.
        return !(getVideoInfo() == null || !getVideoInfo().existAudioTrack || !includeAudioInVideo);
    }

    @Override
    protected void finalize() {
        this.removeAllTargets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing runs on a separate thread from ThreadHelper.runThread.
        if (clearAudioDecodeCacheInfoOnDestory) {
            ThreadHelper.runThread(new Runnable() {
                @Override
                public void run() {
                    if (audioDecoderTaskManager != null) audioDecoderTaskManager.clearAudioDecodeTask();
                }
            });
        }
        removeAllLiveSticker();
        this.resetEffectsState();
        if (liveStickerManager != null) {
            liveStickerManager.destroy();
            liveStickerManager = null;
        }
        // The shared loader is torn down as well; onSurfaceCreated and showGroupSticker initialise
        // it again.
        LiveStickerLoader.shared().destroy();
    }

    /** 贴纸管理 */
    private LiveStickerManager liveStickerManager;

    @Override
    protected void updateFilterStickerData() {
        // 更新滤镜中的贴纸数据
        if (liveStickerManager == null || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof FilterStickerInterface)) return;

        ((FilterStickerInterface) mFilterWrap.getFilter()).updateStickers(liveStickerManager.getStickers());

        boolean hasActiveStickers = false;
        for (TuSDKMediaStickerEffectData data : stickerEffectDatas) {
            if (data.isApplyed()) {
                hasActiveStickers = true;
                break;
            }
        }
        setStickerVisibility2(hasActiveStickers);

        TuSdkSize outputSize = getOutputSize();
        float ratio = 0.0f;
        if (outputSize.isSize()) ratio = outputSize.getRatioFloat();
        ((FilterStickerInterface) mFilterWrap.getFilter()).setDisplayRect(getOutputRegion(), ratio);
    }

    private void setStickerBenchmarkTime(long benchmarkTime) {
        // This and the two helpers below do nothing without a sticker manager or a filter that
        // implements FilterStickerInterface.
        if (liveStickerManager == null || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof FilterStickerInterface)) return;

        ((FilterStickerInterface) mFilterWrap.getFilter()).setBenchmarkTime(benchmarkTime);
    }

    private void setStickerAutoplay(boolean autoplay) {
        if (liveStickerManager == null || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof FilterStickerInterface)) return;

        ((FilterStickerInterface) mFilterWrap.getFilter()).setEnableAutoplayMode(autoplay);
    }

    private void setStickerVisibility2(boolean visible) {
        if (liveStickerManager == null || mFilterWrap == null || !(mFilterWrap.getFilter() instanceof FilterStickerInterface)) return;

        ((FilterStickerInterface) mFilterWrap.getFilter()).setStickerVisibility(visible);
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        super.onSurfaceCreated(glUnused, config);
        // The loader is rebuilt for the EGL context of the newly created surface.
        LiveStickerLoader.shared().destroy();
        LiveStickerLoader.shared().init(getCurrentEGLContext());
    }

    public void showGroupSticker(StickerGroup group) {
        // Only smart-category groups with a sticker list are accepted; the next checks also limit
        // the group to 5 stickers and reject groups that need face features.
        if (group == null
                || group.stickers == null
                || group.categoryId != StickerCategory.StickerCategoryType.StickerCategorySmart.getValue()) {
            TLog.e("Only live sticker could be used here");
            return;
        }

        if (group.stickers.size() > 5) {
            TLog.e("Too many live stickers in the group, please try to remove some stickers first.");
            return;
        }

        if (group.requireFaceFeature()) {
            TLog.e("Only stickerGroup (requireFaceFeature() == false) could be used now");
            return;
        }

        // The loader and manager are created on first use.
        if (liveStickerManager == null) {
            LiveStickerLoader.shared().init(this.getCurrentEGLContext());
            liveStickerManager = new LiveStickerManager();
        }
        liveStickerManager.showGroupSticker(group);
        updateFilterStickerData();
    }

    public boolean isGroupStickerUsed(StickerGroup group) {
        return liveStickerManager != null && liveStickerManager.isGroupStickerUsed(group);
    }

    public void removeAllLiveSticker() {
        if (liveStickerManager != null) {
            liveStickerManager.removeAllStickers();
            updateFilterStickerData();
        }
        // Set even when there is no manager, so the next active sticker effect loads its group.
        stickerDirty = true;
    }

    @Override
    protected void onMovieInfoAvailable(TuSDKVideoInfo movieInfo) {
        // Builds the encoder only while recording. Encoder settings take the output size, the
        // source's I-frame interval when positive, and the source's fps and bitrate as default
        // quality.
        if (status != TuSDKMovieEditorStatus.Recording) return;

        SelesSurfaceTextureEncoder surfaceTextureEncoder = new SelesSurfaceTextureEncoder() {
            // Overridden to do nothing.
            @Override
            public void initFilterTextureBuffers() {
            }
        };
        TuSDKVideoEncoderSetting encoderSetting = this.getVideoEncoderSetting();
        TuSDKVideoInfo videoInfo = this.getVideoInfo();
        if (videoInfo != null) {
            encoderSetting.videoSize = this.getOutputSize();

            if (videoInfo.iFrameInterval > 0) {
                encoderSetting.mediacodecAVCIFrameInterval = videoInfo.iFrameInterval;
            }

            surfaceTextureEncoder.setDefaultVideoQuality(videoInfo.fps, videoInfo.bitrate);
        }
        surfaceTextureEncoder.setVideoEncoderSetting(encoderSetting);
        surfaceTextureEncoder.setOutputRegion(this.getOutputRegion());
        surfaceTextureEncoder.setWaterMarkImage(this.getWaterMarkImage());
        surfaceTextureEncoder.setWaterMarkPosition(this.getWaterMarkPosition());
        surfaceTextureEncoder.setDelegate(videoDataEncoderDelegate);
        surfaceEncoder = surfaceTextureEncoder;

        // Called after surfaceEncoder is set; processing starts through runOnDraw afterwards.
        updateOutputFilter();

        runOnDraw(new Runnable() { public void run() {
            startProcessing();
        }});
    }

    @Override
    protected void onMovieEditLoaded() {
        super.onMovieEditLoaded();
        // autoPlay only posts message 1, so status is still the current one; a recording or
        // preview already under way is not overwritten with Loaded.
        if (autoPlay) startPreview();
        if (status == TuSDKMovieEditorStatus.Recording || status == TuSDKMovieEditorStatus.Previewing) return;
        updateStatus(TuSDKMovieEditorStatus.Loaded);
    }

    @Override
    protected void onMovieEditLoadVideoFailed() {
        updateStatus(TuSDKMovieEditorStatus.LoadVideoFailed);
    }

    @Override
    protected void onMovieEditProgressChanged(long frameTime, float progress, float totalSeconds) {
        // Forwarded only while previewing or recording. During recording, effect progress comes
        // from the movie writer delegate instead of from here.
        if (!isRecording() && !isPreviewing()) return;
        if (getDelegate() != null) {
            getDelegate().onMovieEditProgressChanged(progress, totalSeconds);
        }
        if (isPreviewing() && hasEffectsToApply()) sendProgressMessage(progress);
    }

    private void updateStatus(TuSDKMovieEditorStatus newStatus) {
        // Returning early on an unchanged status prevents repeated delegate callbacks and
        // statistics entries.
        if (this.status == newStatus) return;
        this.status = newStatus;
        if (getDelegate() != null) {
            getDelegate().onMovieEditorStatusChanged(this.status);
        }

        if (this.status == TuSDKMovieEditorStatus.Previewing) {
            StatisticsManger.appendComponent(9445377L);
        } else if (this.status == TuSDKMovieEditorStatus.Recording) {
            StatisticsManger.appendComponent(9445376L);
        } else if (this.status == TuSDKMovieEditorStatus.PreviewingCompleted) {
            StatisticsManger.appendComponent(9445378L);
        }
    }

    @Override
    protected void onMovieEditProcessingComplete()
    {
        // When looping, stop and start messages are posted in that order, and the handler runs
        // them first-in, first-out, so the preview restarts. Otherwise recording ends through
        // message 4.
        stopAudioPlayer();
        if (isPreviewing() && isLooping()) {
            this.stopPreview();
            this.startPreview();
        } else {
            if (isRecording()) {
                stopRecording();
            }

            if (isPreviewing()) {
                stopPreview();
            }
        }
    }

    // 保存视频
    final void createVideoResult()
    {
        // Album saving runs on a worker thread. If the album record is missing or its file does
        // not exist, the result becomes null, and notifyEditComplete reports RecordingFailed.
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                TuSDKVideoResult result = new TuSDKVideoResult();
                result.videoInfo = getVideoInfo();

                if (isSaveToAlbum())
                {
                    result.videoSqlInfo = ImageSqlHelper.saveMp4ToAlbum(getContext(), getMovieOutputPath());
                    File videoFile = result.videoSqlInfo == null ? null : new File(result.videoSqlInfo.path);
                    if (videoFile != null && videoFile.exists()) ImageSqlHelper.notifyRefreshAblum(getContext(), result.videoSqlInfo);
                    else result = null;
                }
                else
                {
                    result.videoPath = getMovieOutputPath();
                }

                final TuSDKVideoResult finalResult = result;
                ThreadHelper.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyEditComplete(finalResult);
                    }
                });
            }
        });
    }

    /**
     * A null result is reported through status RecordingFailed instead of onMovieEditComplete.
     * After that the temp file is deleted and the paths and status are reset without another
     * callback.
     */
    private void notifyEditComplete(TuSDKVideoResult result)
    {
        if (result != null) {
            if (getDelegate() != null) getDelegate().onMovieEditComplete(result);
        } else {
            updateStatus(TuSDKMovieEditorStatus.RecordingFailed);
        }
        if (movieOutputTempFile != null) movieOutputTempFile.delete();
        movieOutputTempFile = null;
        movieOutputFile = null;
        status = TuSDKMovieEditorStatus.Unknow;

        // 使用统计
        if (audioEffectDatas.size() > 0) {
            StatisticsManger.appendComponent(9445380L);
            for (TuSDKMediaAudioEffectData audioEffectData : audioEffectDatas) {
                if (audioEffectData.getAudioEntry().getVolume() == 1) continue;
                StatisticsManger.appendComponent(9445381L);
                break;
            }
        }

        if (stickerEffectDatas.size() > 0) {
            StatisticsManger.appendComponent(9445383L);
        }

        if (audioEffectDatas.size() > 0 && stickerEffectDatas.size() > 0) {
            StatisticsManger.appendComponent(9445382L);
        }

        if (getTimeRange() != null) {
            StatisticsManger.appendComponent(9445379L);
        }
    }

    /** 是否有需要处理的特效 */
    private boolean hasEffectsToApply() {
        // True when any audio needs playing or mixing, or when a sticker effect exists.
        if (needsAudioMix() || stickerEffectDatas.size() > 0) return true;
        return false;
    }

    /** 发送进度消息 */
    private void sendProgressMessage(float progress) {
        // Progress travels boxed as a Float in msg.obj, and case 6 unboxes it.
        handler.sendMessage(handler.obtainMessage(6, progress));
    }

    /** 特效是否在指定时间范围内有效 */
    private boolean isEffectActiveAt(float progress, TuSDKMediaEffectData effectData) {
        // Without a valid effect range, the window is the whole video, [0, duration). The end is
        // exclusive: for range 2..5, progress 4.9 is active and 5 is not.
        float start = 0;
        float end = getVideoDuration();
        if (effectData.validateTimeRange()) {
            start = effectData.getAtTimeRange().start;
            end = effectData.getAtTimeRange().end;
        }
        return progress >= start && progress < end;
    }

    /** 消息处理 */
    private class EventHandler extends Handler {
        /**
         * Codes: 1 start preview, 2 stop preview, 3 start recording, 4 stop recording, 5 pause, 6
         * progress update.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 开始预览
                    // Preview waits while audio is loading or preparing, or while the video has
                    // not loaded.
                    boolean notReady = soundStatus == TuSDKMovieEditorSoundStatus.Loading
                            || !isVideoLoaded()
                            || (audioPlayer.getState() == TuSDKMutiAudioPlayer.State.PreParing);
                    if (notReady || isPreviewing() || isRecording()) return;
                    // If audio is not ready, prepare starts and the PrePared callback posts this
                    // message again.
                    if (!prepareAudioPlayer(true)) return;
                    if (isVideoAudioIncluded()) {
                        if (!startAudioPlayer()) return;
                    }
                    startProcessing();
                    updateStatus(TuSDKMovieEditorStatus.Previewing);
                    break;
                case 2: // 停止预览
                    if (!isPreviewing()) return;
                    stopProcessing();
                    resetEffectsState();
                    updateStatus(TuSDKMovieEditorStatus.PreviewingCompleted);
                    break;
                case 3: // 开始录制
                    if (isRecording()) return;
                    // Effects are reset and any preview is stopped. Status becomes Recording
                    // before the writer is created, because the writer and encoder callbacks and
                    // onMovieInfoAvailable act only while recording.
                    resetEffectsState();
                    if (isProcessing()) stopProcessing();
                    updateStatus(TuSDKMovieEditorStatus.Recording);
                    initMovieWriter();
                    setLooping(false);
                    // Looping is turned off and the playground range cleared, so the whole cut
                    // range is recorded once.
                    setPlaygroundTimeRange(null);
                    startProcessing();
                    break;
                case 4: // 停止录制
                    if (!isRecording()) return;

                    // Order matters: processing stops, then the encoder is released, then the
                    // writer is stopped and set to null, and only then is the temp file mixed or
                    // the result built.
                    stopProcessing();
                    releaseSurfaceEncoder();
                    stopWriter();
                    resetEffectsState();

                    if (needsAudioMix()) {
                        // Caches are kept after mixing; onDestroy clears them when
                        // clearAudioDecodeCacheInfoOnDestory is set.
                        movieMixer.setIgnoreTrunkAudioTimeRange(isVideoAudioIncluded());
                        movieMixer.setClearAudioDecodeCacheInfoOnCompleted(false); // 音频解码缓存信息在销毁时清理
                        movieMixer.setOutputFilePath(getMovieOutputPath().toString());
                        movieMixer.setDelegate(new TuSDKMP4MovieMixer.TuSDKMP4MovieMixerDelegate() {
                            @Override
                            public void onMovieMixCompleted(Exception e) {
                                if (e != null) {
                                    onError(new TuSDKMovieReaderException(e));
                                } else {
                                    createVideoResult();
                                }
                            }

                            @Override
                            public void onMovieMixFailed(final TuSDKMovieReaderException e) {
                                onError(e);
                            }

                            @Override
                            public void onMovieMixProgress(float progress) {}
                        });
                        // The mixer reads video from the temp file and audio from the collected
                        // entries, and writes the final output path.
                        movieMixer.mix(TuSDKMediaDataSource.create(getMovieOutputTempFilePath().toString()), collectAudioEntries(true), false);
                    } else {
                        createVideoResult();
                    }

                    break;
                case 5: // 暂停处理
                    // A pause also cancels any mix in progress.
                    movieMixer.cancle(); // 取消合成
                    soundStatus = TuSDKMovieEditorSoundStatus.None;

                    // Pausing a recording abandons it. Status is set to Unknow, the queue is
                    // cleared and everything is released; notifyEditComplete(null) then moves
                    // status to RecordingFailed, which the delegate sees, and back to Unknow.
                    if (isRecording()) {
                        status = TuSDKMovieEditorStatus.Unknow;
                        handler.removeCallbacksAndMessages(null);
                        stopProcessing();
                        resetEffectsState();
                        releaseSurfaceEncoder();
                        stopWriter();
                        notifyEditComplete(null);
                        break;
                    }

                    // Outside recording, the base class pauses and status becomes Paused.
                    TuSDKMovieEditor.super.pauseProcessing();
                    resetEffectsState();
                    updateStatus(TuSDKMovieEditorStatus.Paused);
                    break;
                case 6: // 进度更新
                    // When a sticker effect enters its window for the first time, its live
                    // stickers are rebuilt if dirty, then shown and autoplayed from the current
                    // wall-clock time. When it leaves the window, it is hidden and unmarked.
                    final float progress = (Float) msg.obj;

                    // 特效处理逻辑
                    for (TuSDKMediaStickerEffectData effectData : stickerEffectDatas) {
                        if (isEffectActiveAt(progress, effectData)) {
                            if (effectData.isApplyed() == false) {
                                if (effectData.isApplyed()) continue;
                                if (stickerDirty) {
                                    removeAllLiveSticker();
                                    showGroupSticker(effectData.getStickerGroup()); // update sticker
                                    stickerDirty = false;
                                }
                                effectData.setIsApplyed(true);
                                setStickerVisibility2(true);
                                setStickerAutoplay(true);
                                setStickerBenchmarkTime(System.currentTimeMillis());
                            }
                        } else if (effectData.isApplyed()) {
                            setStickerVisibility2(false);
                            effectData.setIsApplyed(false);
                        }
                    }

                    // Audio effects are switched only during preview; in recording, audio comes
                    // from the mixer.
                    if (!isPreviewing()) return; // 音频效果只适用于预览的时候

                    // Entering an audio window starts the player only when source audio is
                    // excluded, because the player then carries only effect audio. Leaving a
                    // window stops it in that same case and unmarks the effect.
                    for (TuSDKMediaAudioEffectData effectData : audioEffectDatas) {
                        if (isEffectActiveAt(progress, effectData)) {
                            if (effectData.isApplyed() == false) {
                                if (effectData.isApplyed()) continue;
                                effectData.setIsApplyed(true);
                                if (!isVideoAudioIncluded()) startAudioPlayer();
                            }
                        } else {
                            if (!isVideoAudioIncluded()) stopAudioPlayer();
                            effectData.setIsApplyed(false);
                        }
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks to the host app. Status, sound-status and progress changes are reported as they
     * happen; onMovieEditComplete is called only with a non-null result.
     */
    public interface TuSDKMovieEditorDelegate extends VideoFilterDelegate {
        /**
         * 编辑的状态改变
         *
         * @param status 编辑状态
         */
        void onMovieEditorStatusChanged(TuSDKMovieEditorStatus status);
        /**
         * 编辑声音状态改变
         *
         * @param status 编辑声音状态
         */
        void onMovieEditorSoundStatusChanged(TuSDKMovieEditorSoundStatus status);
        /**
         * 编辑的进度改变
         *
         * @param progress 当前编辑进度
         * @param duration 总时长
         */
        void onMovieEditProgressChanged(float progress, float duration);
        /**
         * 编辑完成
         * <p>
         * 完成后会生成一个相册SQL信息
         * <p>
         * 可用该信息查询相册获取路径
         *
         * @param result 生成的相册SQL信息
         */
        void onMovieEditComplete(TuSDKVideoResult result);
    }

    /** 音频播放状态 */
    public enum TuSDKMovieEditorSoundStatus {
        // 未加载
        None,
        // 加载中
        Loading,
        // 已加载
        Loaded
    }


    /**
     * 编辑的状态
     *
     */
    public enum TuSDKMovieEditorStatus
    {
        /** 编辑未知状态 */
        Unknow,
        /**
         * 加载完视频数据
         */
        Loaded,
        /**
         * 加载视频失败
         */
        LoadVideoFailed,
        /**  暂停 */
        Paused,
        /**  预览开始 */
        Previewing,
        /**  预览结束 */
        PreviewingCompleted,
        /**  录制开始 */
        Recording,
        /**  录制失败 */
        RecordingFailed,
    }
}
