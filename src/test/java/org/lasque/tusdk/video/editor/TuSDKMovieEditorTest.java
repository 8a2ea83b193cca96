/*
 * Robolectric tests that drive the movie editor the way an app does, with
 * ShadowTimedMediaExtractor and MediaTestTracks supplying the generated video files and the frame
 * loop. open() creates the editor, makes the GL surface calls by hand and pumps onDrawFrame until
 * the delegate reports Loaded. Later steps make an editor call and then pump until a recorded
 * condition holds, because playback, effect changes and saving happen as frames are drawn, not
 * when the call is made. The delegates only append to lists that the assertions read, and tearDown
 * destroys the editor that open() left in the field.
 */
package org.lasque.tusdk.video.editor;
// The video editor's jobs: open, preview, effects by time, filters, save and cancel, as an app drives them.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.core.decoder.ShadowTimedMediaExtractor;
import org.lasque.tusdk.core.delegate.TuSDKVideoSaveDelegate;
import org.lasque.tusdk.core.seles.sources.TuSDKMovieEditorBase;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKParticleFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.sqllite.TestMediaProvider;
import org.lasque.tusdk.core.video.TuSDKVideoResult;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.lasque.tusdk.video.editor.TuSDKMovieEditor.TuSDKMovieEditorSoundStatus;
import org.lasque.tusdk.video.editor.TuSDKMovieEditor.TuSDKMovieEditorStatus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTimedMediaExtractor.class)
public class TuSDKMovieEditorTest
{
    /**
     * CopyOnWriteArrayList lets callbacks append from whatever thread the editor uses while the
     * test thread iterates, without a ConcurrentModificationException.
     */
    private final List<TuSDKMovieEditorStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<TuSDKMovieEditorSoundStatus> soundStatuses = new CopyOnWriteArrayList<>();
    private final List<Long> progressTimes = new CopyOnWriteArrayList<>();
    private final List<FilterWrap> filters = new CopyOnWriteArrayList<>();
    private final List<Float> saveProgress = new CopyOnWriteArrayList<>();
    private final List<TuSDKVideoResult> results = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that tearDown can destroy the last opened editor even when an assertion
     * fails.
     */
    private TuSDKMovieEditor editor;

    private final TuSDKMovieEditor.TuSDKMovieEditorDelegate delegate = new TuSDKMovieEditor.TuSDKMovieEditorDelegate()
    {
        @Override
        public void onMovieEditorStatusChanged(TuSDKMovieEditorStatus state)
        {
            statuses.add(state);
        }

        @Override
        public void onMovieEditorSoundStatusChanged(TuSDKMovieEditorSoundStatus soundState)
        {
            soundStatuses.add(soundState);
        }

        @Override
        public void onMovieEditProgressChanged(long currentTimeUS, float progress)
        {
            progressTimes.add(currentTimeUS);
        }

        @Override
        public void onFilterChanged(FilterWrap filterWrap)
        {
            filters.add(filterWrap);
        }
    };

    private final TuSDKVideoSaveDelegate saveDelegate = new TuSDKVideoSaveDelegate()
    {
        @Override
        public void onProgressChaned(float progress)
        {
            saveProgress.add(progress);
        }

        @Override
        public void onSaveResult(TuSDKVideoResult result)
        {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        MediaTestTracks.setUp();
    }

    @After
    public void tearDown()
    {
        // The field is null when a test never calls open(), as in the options-refusal test.
        if (editor != null) editor.destroy();
        MediaTestTracks.tearDown();
    }

    private TuSDKMovieEditorOptions options(File video)
    {
        TuSDKMovieEditorOptions options = new TuSDKMovieEditorOptions();
        options.moviePath = video.getAbsolutePath();
        // Album saving stays off here; only the album test turns it on, and that test first
        // registers the test media provider.
        options.saveToAlbum = false;
        return options;
    }

    /** Opens the editor and runs its GL thread until the first frame is drawn */
    private void open(TuSDKMovieEditorOptions options) throws Exception
    {
        editor = new TuSDKMovieEditor(RuntimeEnvironment.getApplication(), new RelativeLayout(RuntimeEnvironment.getApplication()), options);
        editor.setDelegate(delegate).setSaveDelegate(saveDelegate);
        // These are the GL renderer callbacks, called by hand with null GL objects: surface
        // created, then size set, then frames drawn by pump.
        editor.onSurfaceCreated(null, null);
        editor.onSurfaceChanged(null, MediaTestTracks.WIDTH, MediaTestTracks.HEIGHT);
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.Loaded));
    }

    private void pump(java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        // Each turn of the loop draws one frame. The condition is a Callable, so it may throw, as
        // the reflection in currentFilter can.
        MediaTestTracks.pumpUntil(() -> editor.onDrawFrame(null), condition);
    }

    /** The editor's current filter (GL draws nothing here, so the test looks at what it holds) */
    private Object currentFilter() throws Exception
    {
        // Reads the private mFilterWrap of TuSDKMovieEditorBase by reflection; renaming that field
        // breaks these tests at run time, not at compile time.
        Field wrap = TuSDKMovieEditorBase.class.getDeclaredField("mFilterWrap");
        wrap.setAccessible(true);
        return ((FilterWrap) wrap.get(editor)).getFilter();
    }

    @Test
    public void opensAVideoWithItsOptions() throws Exception
    {
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("open.mp4", 20, false));
        // A 1 s cut meets the 0.5 s minimum; the output region keeps the left half of the width,
        // so the expected output size is WIDTH / 2 by HEIGHT.
        options.cutTimeRange = TuSDKTimeRange.makeTimeUsRange(500000, 1500000);
        options.minCutDuration = 500000;
        options.outputRegion = new RectF(0, 0, 0.5f, 1);
        options.autoPlay = true;
        open(options);

        assertEquals(options.cutTimeRange, editor.getCutTimeRange());
        assertEquals(MediaTestTracks.WIDTH, editor.getVideoInfo().width);
        // As the assertions show, a 20-frame file lasts 2 s (100 ms a frame), and the video info
        // reports the whole file rather than the cut.
        assertEquals(2000000, editor.getVideoInfo().durationTimeUs);
        assertEquals(TuSdkSize.create(MediaTestTracks.WIDTH / 2, MediaTestTracks.HEIGHT), editor.getOutputVideoSize());
        // the first frame shown is the cut range's first, and auto play starts the preview there
        assertEquals(500000, (long) progressTimes.get(0));
        pump(() -> editor.isPreviewing());
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.PreviewingCompleted));
        // Every reported preview time must fall inside the half-open cut [0.5 s, 1.5 s).
        for (long time : progressTimes) assertTrue(time >= 500000 && time < 1500000);
    }

    @Test
    public void refusesOptionsWithoutSourceOrWithATooShortCut() throws Exception
    {
        // With no moviePath there is no data source.
        TuSDKMovieEditor noSource = new TuSDKMovieEditor(RuntimeEnvironment.getApplication(), null, new TuSDKMovieEditorOptions());
        assertNull(noSource.getVideoDataSource());

        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("short.mp4", 20, false));
        // A 0.3 s cut is shorter than the 0.5 s minimum, so the editor keeps neither a data source
        // nor a time range.
        options.cutTimeRange = TuSDKTimeRange.makeTimeUsRange(0, 300000);
        options.minCutDuration = 500000;
        TuSDKMovieEditor tooShort = new TuSDKMovieEditor(RuntimeEnvironment.getApplication(), null, options);
        assertNull(tooShort.getVideoDataSource());
        assertNull(tooShort.getTimeRange());
    }

    @Test
    public void previewsPausesSeeksAndStops() throws Exception
    {
        open(options(MediaTestTracks.video("preview.mp4", 20, false)));

        editor.startPreview();
        pump(() -> editor.isPreviewing() && progressTimes.size() > 3);
        editor.pausePreview();
        // pausedAt is read only after the pause shows in isPasued, so it is a stable time to
        // compare with the seek target.
        pump(() -> editor.isPasued());
        long pausedAt = editor.getCurrentSampleTimeUs();

        editor.seekTimeUs(1500000);
        // A seek made while paused must land exactly on 1.5 s; pausedAt < 1.5 s shows the seek
        // moved forward from where playback stopped.
        pump(() -> editor.getCurrentSampleTimeUs() == 1500000);
        assertTrue(pausedAt < 1500000);

        editor.resumeProcessing();
        pump(() -> editor.isPreviewing() && editor.getCurrentSampleTimeUs() > 1500000);
        editor.stopPreview();
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.PreviewingCompleted));
        // The exact list also proves that the seek and the pump turns added no statuses of their
        // own.
        assertEquals(Arrays.asList(TuSDKMovieEditorStatus.Loaded, TuSDKMovieEditorStatus.Previewing, TuSDKMovieEditorStatus.Paused,
                TuSDKMovieEditorStatus.Previewing, TuSDKMovieEditorStatus.PreviewingCompleted), statuses);
    }

    @Test
    public void playsTheOriginalSoundAndMusicThroughTheAudioPlayer() throws Exception
    {
        open(options(MediaTestTracks.video("sound.mp4", 10, true)));
        // The music is a generated 5-frame file with sound, wrapped in an audio entry by its path.
        TuSDKAudioEntry music = new TuSDKAudioEntry(TuSDKMediaDataSource.create(MediaTestTracks.video("music.mp4", 5, true).getAbsolutePath()));
        assertTrue(editor.addMediaEffectData(new TuSDKMediaAudioEffectData(music)));

        editor.startPreview();
        pump(() -> editor.isPreviewing());
        // By the time preview runs, the sound has gone through Loading and then Loaded, with
        // nothing else reported.
        assertEquals(Arrays.asList(TuSDKMovieEditorSoundStatus.Loading, TuSDKMovieEditorSoundStatus.Loaded), soundStatuses);
        // Playing the music leaves its decoded audio in a cache file.
        assertTrue(music.getDecodeCacheFile().isFile());
    }

    @Test
    public void appliesAndRemovesEffectsByTime() throws Exception
    {
        open(options(MediaTestTracks.video("effects.mp4", 20, false)));
        TuSDKMediaSceneEffectData scene = new TuSDKMediaSceneEffectData("SceneNoir");
        // Layout: scene and sticker cover [0, 0.8 s), particle and text cover [1 s, 2 s); the
        // particle's point changes from first to second at 1.5 s.
        scene.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(0, 800000));
        TuSDKMediaParticleEffectData particle = new TuSDKMediaParticleEffectData("ParticleGlare");
        particle.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(1000000, 2000000));
        PointF first = new PointF(0.25f, 0.5f), second = new PointF(0.75f, 0.25f);
        particle.putPoint(0, first);
        particle.putPoint(1500000, second);
        particle.setSize(12);
        particle.setColor(0xffff0000);
        StickerGroup group = StickerLocalPackage.shared().getStickerGroup(21);
        TuSDKMediaStickerEffectData sticker = new TuSDKMediaStickerEffectData(group);
        sticker.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(0, 800000));
        TuSDKMediaTextEffectData text = new TuSDKMediaTextEffectData(new TuSDKTextStickerData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new RectF(0, 0, 0.5f, 0.5f)));
        text.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(1000000, 2000000));
        editor.setMediaEffectList(new ArrayList<>(Arrays.asList(scene, particle, sticker, text)));

        editor.startPreview();
        // Preview starts at 0, so only the first pair applies, and the sticker effect marks its
        // group as in use.
        pump(() -> scene.isApplied() && sticker.isApplied());
        assertTrue(editor.isGroupStickerUsed(group));
        assertFalse(particle.isApplied() || text.isApplied());

        // Once playback passes 1 s, the first pair has ended at 0.8 s and the second pair is
        // applied.
        pump(() -> particle.isApplied() && text.isApplied() && !scene.isApplied() && !sticker.isApplied());
        assertTrue(text.getTextStickerData().isEnabled());
        // the particle filter emits at the point given for each time (the second from 1.5 s on)
        pump(() -> currentFilter() instanceof TuSDKParticleFilter
                && ((TuSDKParticleFilter) currentFilter()).getParticles().stream().anyMatch(p -> p.position.equals(second)));
        TuSDKParticleFilter filter = (TuSDKParticleFilter) currentFilter();
        for (TuSDKParticleFilter.Particle p : filter.getParticles())
            assertTrue(p.position.equals(first) || p.position.equals(second) && p.birthTimeUs >= 1500000);
        assertEquals(12, filter.getParticleSize(), 0);
        assertEquals(0xffff0000, filter.getParticleColor());

        // Removing the particle takes effect on a later frame, hence the pump.
        // removeAllMediaEffects is checked at once: text unapplied, its sticker data disabled and
        // the group freed.
        editor.removeMediaEffect(particle);
        pump(() -> !particle.isApplied());
        editor.removeAllMediaEffects();
        assertFalse(text.isApplied() || text.getTextStickerData().isEnabled());
        assertFalse(editor.isGroupStickerUsed(group));
    }

    @Test
    public void switchesFiltersAndRefusesEffectCodes() throws Exception
    {
        open(options(MediaTestTracks.video("filter.mp4", 10, false)));
        // SceneNoir is used as an effect code elsewhere in these tests, and switchFilter refuses
        // it. Only Lomo should produce an onFilterChanged, so exactly one is expected.
        editor.switchFilter("SceneNoir");
        editor.switchFilter("Lomo");
        pump(() -> !filters.isEmpty());
        assertEquals(1, filters.size());
        assertEquals("Lomo", filters.get(0).getCode());
    }

    @Test
    public void showsOnlyLiveStickerGroupsWithoutFaceFeatures() throws Exception
    {
        open(options(MediaTestTracks.video("stickers.mp4", 10, false)));
        StickerGroup live = StickerLocalPackage.shared().getStickerGroup(21);
        StickerGroup face = StickerLocalPackage.shared().getStickerGroup(22);

        // The face-feature group is refused, so it never counts as used; the live group is shown
        // and then removed.
        editor.showGroupSticker(face);
        assertFalse(editor.isGroupStickerUsed(face));
        editor.showGroupSticker(live);
        assertTrue(editor.isGroupStickerUsed(live));
        editor.removeAllLiveSticker();
        assertFalse(editor.isGroupStickerUsed(live));
    }

    @Test
    public void savesTheEditedVideo() throws Exception
    {
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("save.mp4", 10, true));
        options.movieOutputFilePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.mp4");
        open(options);
        TuSDKMediaSceneEffectData scene = new TuSDKMediaSceneEffectData("SceneNoir");
        // The scene effect has no range, so it covers the whole saved video.
        editor.addMediaEffectData(scene);

        editor.startRecording();
        pump(() -> !results.isEmpty());
        TuSDKVideoResult result = results.get(0);
        // videoPath is a File, so length() is its byte size and this checks that the file has
        // content.
        assertTrue(result.videoPath.length() > 0);
        assertEquals(options.movieOutputFilePath, result.videoPath);
        // A 10-frame source gives a 1 s result; the audio track was generated with the source and
        // is expected to be kept.
        assertEquals(1000000, result.videoInfo.durationTimeUs);
        assertEquals(MediaTestTracks.WIDTH, result.videoInfo.width);
        assertTrue(result.videoInfo.existAudioTrack);
        assertFalse(saveProgress.isEmpty());
        // The last progress report must reach at least 0.9, and recording has ended by the time
        // the result arrives.
        assertTrue(saveProgress.get(saveProgress.size() - 1) >= 0.9f);
        assertFalse(editor.isRecording());
    }

    @Test
    public void savesOnlyTheCutWithAndWithoutTheOriginalSound() throws Exception
    {
        for (boolean mixed : new boolean[] { true, false })
        {
            TuSDKMovieEditorOptions options = options(MediaTestTracks.video("cut-" + mixed + ".mp4", 25, true));
            options.cutTimeRange = TuSDKTimeRange.makeTimeUsRange(500000, 1700000);
            options.includeAudioInVideo = mixed;
            options.movieOutputFilePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut-" + mixed + "-saved.mp4");
            // The lists are instance fields shared by both passes, so each pass clears them and
            // resets the byte counter before opening.
            statuses.clear();
            results.clear();
            MediaTestTracks.videoBytes.set(0);
            open(options);

            editor.startRecording();
            pump(() -> !results.isEmpty());
            // frames 0.5 s to 1.6 s at 10 fps
            assertEquals(12, MediaTestTracks.encodedFrames());
            // open() overwrites the field on the next pass, so this editor must be destroyed here;
            // tearDown only sees the last one.
            editor.destroy();
        }
    }

    @Test
    public void savesToTheAlbumThroughTheMediaStore() throws Exception
    {
        TestMediaProvider.register();
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("album.mp4", 10, false));
        options.saveToAlbum = true;
        open(options);

        editor.startRecording();
        pump(() -> !results.isEmpty());
        TuSDKVideoResult result = results.get(0);
        assertTrue(new File(result.videoSqlInfo.path).isFile());
        // The saved file must exist, and the media provider's first row must record its path in
        // the DATA column.
        assertEquals(result.videoSqlInfo.path, TestMediaProvider.rows().get(0).getAsString(MediaStore.Video.Media.DATA));
    }

    @Test
    public void stoppedRecordingKeepsTheFileSoFar() throws Exception
    {
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("stop.mp4", 40, true));
        options.movieOutputFilePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stopped.mp4");
        open(options);

        editor.startRecording();
        // Stopping after the first progress report ends the save partway through the 40-frame, 4 s
        // file.
        pump(() -> !saveProgress.isEmpty());
        editor.stopRecording();
        pump(() -> !results.isEmpty());
        assertTrue(results.get(0).videoPath.isFile());
        // the sound ends where the video ends (its last frame's 100 ms included)
        long frames = MediaTestTracks.encodedFrames();
        assertTrue(frames > 0 && frames < 40);
        // Example: 12 encoded frames need 1.2 s of audio, give or take 30 ms, because the last
        // frame's 100 ms counts.
        assertEquals(frames * 100000, MediaTestTracks.encodedAudioUs(), 30000);
    }

    @Test
    public void aRecordingWithoutASaveDelegateStillEnds() throws Exception
    {
        open(options(MediaTestTracks.video("unheard.mp4", 10, false)));
        // With no save delegate, the test watches statuses and isRecording instead of results.
        editor.setSaveDelegate(null);

        editor.startRecording();
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.Recording));
        pump(() -> !editor.isRecording());
    }

    @Test
    public void aRecordingThatCannotWriteItsFileFails() throws Exception
    {
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("unwritten.mp4", 10, false));
        // A plain file named "file" is used as the parent directory, so the output file cannot be
        // created.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file");
        file.createNewFile();
        options.movieOutputFilePath = new File(file, "saved.mp4");
        open(options);

        editor.startRecording();
        // The pump also stops on a result, so the test fails on the assertion below instead of
        // waiting for a failure that never comes.
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.RecordingFailed) || !results.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cancelledRecordingLeavesNoResult() throws Exception
    {
        TuSDKMovieEditorOptions options = options(MediaTestTracks.video("cancel.mp4", 40, false));
        options.movieOutputFilePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cancelled.mp4");
        open(options);

        editor.startRecording();
        pump(() -> editor.isRecording());
        editor.cancelRecording();
        pump(() -> statuses.contains(TuSDKMovieEditorStatus.RecordingFailed));
        // The pause and the extra loop turn with no draw action give late callbacks time to arrive
        // before the checks.
        Thread.sleep(100);
        MediaTestTracks.pumpUntil(null, () -> true);
        assertTrue(results.isEmpty());
        // A cancelled save must report RecordingFailed, deliver no result and leave no output file
        // behind.
        assertFalse(options.movieOutputFilePath.exists());
    }
}
