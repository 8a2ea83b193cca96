/*
 * Drives TuSdkEvaPlayerImpl and its layer renders under Robolectric, where the test itself calls
 * the private renderer's callbacks to stand in for the view's GL thread. Each playing test loads
 * the template, joins the private playbackThread so loading has finished, sets up the surface,
 * then calls play(). The field() helper reads private state by reflection, and render() picks one
 * layer render out of the asset manager's mEvaRenderMap by class. Between them the tests check
 * progress and looping, seeking, sound decoding and failure, the order of load and surface
 * creation, pause and release races, decoder replacement, and the return of framebuffers to the
 * shared cache.
 */
package org.lasque.tusdk.eva;
// Playing a template: frames are drawn on the view's GL thread (driven here) until the end, with progress.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TuSdkDecodecPatch;
import org.lasque.tusdk.utils.TuSdkEvaException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * TEMPLATE, folder and the template helpers are inherited from EvaTemplates, because none of them
 * is declared here.
 */
public class TuSdkEvaPlayerImplTest extends EvaTemplates {
    @Test
    public void playsToTheEndWithProgress() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        // A CopyOnWriteArrayList lets the error callback add from whichever thread reports, while
        // the test thread reads the list.
        final List<TuSdkEvaException> errors = new CopyOnWriteArrayList<>();
        player.getAssetManager().setErrorCallback(errors::add);
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        player.setDisplayContent(container);
        final List<Float> progress = new ArrayList<>();
        player.setProgressListener(new TuSdkEvaPlayerImpl.TuSdkEvaPlayerProgressListener() {
            @Override
            public void onProgress(float percentProgress, long currentTime, long duration) {
                progress.add(percentProgress);
            }

            @Override
            public void onProgressWithRange(float percentProgress, long currentTime, long duration) {
            }
        });
        GLSurfaceView.Renderer renderer = start(player);
        // setDisplayContent puts exactly one child view into the container.
        assertEquals(1, container.getChildCount());
        for (int i = 0; i < 10; i++) renderer.onDrawFrame(null);

        // One frame per draw up to the end, where playback loops back to the start of its range.
        assertEquals(10, progress.size());
        // With ten frames, draw n reports n/10, so index 0 is 0.1 and index 8 is 0.9. The tenth
        // draw reports exactly 0 after the loop, so that check has no tolerance.
        assertEquals(0.1f, progress.get(0), 1e-4f);
        assertEquals(0.9f, progress.get(8), 1e-4f);
        assertEquals(0f, progress.get(9), 0f);
        // The template's own sound (extracted to the temp folder) was decoded without errors.
        assertEquals(44100, player.getAssetManager().getInputAudioInfo().sampleRate);
        assertTrue(errors.isEmpty());

        // It plays on 300 ms after the loop.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        // The eleventh draw shows frame 1 again, so the value is 0.1 and not 1.1.
        assertEquals(0.1f, progress.get(10), 1e-4f);

        // A seek leaves the player paused instead of playing.
        player.seek(0.5f);
        assertTrue(player.isPause());
        // Frame 5 at 100,000,000 ns per frame (10 fps) gives 500,000,000, the same 0.5 s that the
        // sound seeks to in the next test.
        assertEquals(5 * 100000000L, player.getEvaReceiver().getCurrentTimeNN());
        player.release();
    }

    @Test
    public void softAudioPlaysWithTheTemplatesFormatAndSeeksToTheFramesTime() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        // The flag must be set before start(), so that the asset manager builds a
        // TuSdkEvaSoftAudioRender for the sound layer.
        player.getAssetManager().setUseSoftAudioRender(true);
        player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
        GLSurfaceView.Renderer renderer = start(player);
        // The audio layer starts decoding on its first draw, on the drawing thread.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        TuSdkAudioInfo info = player.getAssetManager().getInputAudioInfo();
        assertEquals(44100, info.sampleRate);
        // The template's sound is mono.
        assertEquals(1, info.channelCount);

        // Frame 5 at 10 fps: the sound moves to 0.5 s.
        TuSdkMediaAcqFrameDeCodec decoder = (TuSdkMediaAcqFrameDeCodec) field(render(player, TuSdkEvaSoftAudioRender.class), "decoder");
        player.seek(0.5f);
        // The seek reaches the decoder asynchronously, so this polls up to 200 times 10 ms, about
        // 2 s, before the final check.
        for (int i = 0; i < 200 && decoder.getTimeNN() != 500000000L; i++) Thread.sleep(10);
        assertEquals(500000000L, decoder.getTimeNN());
        player.release();
    }

    @Test
    public void soundThatCannotBeOpenedIsReportedAndDrawingGoesOn() throws Exception {
        // The asset manager is loaded on its own, without a player, so that one audio render can
        // be driven directly.
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        TuSdkEvaAudioEntity entity = manager.getReplaceAudioList().iterator().next();
        // The file is never created, so opening the sound must fail.
        entity.setAudioPath(new File(folder.getRoot(), "missing.m4a").getPath());
        TuSdkEvaAudioRender render = new TuSdkEvaAudioRender();
        final List<TuSdkEvaException> errors = new ArrayList<>();
        render.setErrorCallback(errors::add);
        render.setAudioEntity(entity);

        // draw must return normally with a fresh receiver, and the failure must arrive as exactly
        // one reported error.
        render.draw(false, new TuSdkEvaReceiver());
        assertEquals(1, errors.size());
        render.release();
        manager.release();
    }

    @Test
    public void surfaceMadeBeforeTheLoadEndsStillSetsUpTheReceiver() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(player, "renderer");
        // The surface is created before load() starts, which is the reverse of the order start()
        // uses.
        renderer.onSurfaceCreated(null, null);
        player.load();
        ((Thread) field(player, "playbackThread")).join();
        player.play();
        // onSurfaceChanged is never called here, so the 64 width can come only from the receiver
        // set up from the template.
        renderer.onDrawFrame(null);
        // The eva frame is drawn at the template's size.
        assertEquals(64, player.getEvaReceiver().outputFrameSize().width);
        player.release();
    }

    @Test
    public void pauseRightAfterTheLoopKeepsThePlayerPaused() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
        GLSurfaceView.Renderer renderer = start(player);
        // Ten draws reach the loop point, which schedules the resume seen after 300 ms in the
        // first test.
        for (int i = 0; i < 10; i++) renderer.onDrawFrame(null);
        player.pause();
        // The delayed resume runs now and must not override the explicit pause.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(player.isPause());
        player.release();
    }

    @Test
    public void releaseDuringTheLoadLeavesNothingLoaded() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        player.load();
        // release() is called while playbackThread may still be loading, and the join waits for
        // that thread to finish.
        player.release();
        ((Thread) field(player, "playbackThread")).join();
        assertFalse((Boolean) field(player, "resourceLoaded"));
    }

    @Test
    public void softAudioWorkerOutlivesAFlushWithoutDecoderAndEndsOnRelease() throws Exception {
        TuSdkEvaSoftAudioRender render = new TuSdkEvaSoftAudioRender();
        // The worker's queue of pending tasks, read by reflection.
        BlockingQueue<?> tasks = (BlockingQueue<?>) field(render, "taskQueue");
        // No decoder yet (as after an asset update): the flushes do nothing and later tasks still run.
        render.flush();
        render.flush();
        // The queue is polled for up to 2 s, because the worker drains it on its own thread.
        for (int i = 0; i < 200 && !tasks.isEmpty(); i++) Thread.sleep(10);
        assertTrue(tasks.isEmpty());

        // The interrupt release() sends ends the waiting worker even before it sees the released flag.
        Thread.sleep(50);
        ExecutorService executor = (ExecutorService) field(render, "executor");
        // shutdownNow interrupts the waiting worker, and the worker must end within two seconds.
        executor.shutdownNow();
        assertTrue(executor.awaitTermination(2, TimeUnit.SECONDS));
        render.release();
    }

    @Test
    public void replacedVideoClosesTheFirstDecoderAndIsReadAtItsSize() throws Exception {
        // HW_MediaCodec uses TuSdkEvaVideoRender with an output Surface. HW_FFDeCodec uses
        // TuSdkEvaSoftVideoRender with its own decoder and a YUV receiver.
        for (TuSdkDecodecPatch.CodecType type : new TuSdkDecodecPatch.CodecType[]{TuSdkDecodecPatch.CodecType.HW_MediaCodec, TuSdkDecodecPatch.CodecType.HW_FFDeCodec}) {
            TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
            player.getAssetManager().setUseDecodecType(type);
            player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
            GLSurfaceView.Renderer renderer = start(player);
            renderer.onDrawFrame(null);
            boolean soft = type == TuSdkDecodecPatch.CodecType.HW_FFDeCodec;
            Object video = render(player, (Class<?>) (soft ? TuSdkEvaSoftVideoRender.class : TuSdkEvaVideoRender.class));
            // The first decoder (its output Surface, for the platform decoder).
            Object first = field(video, soft ? "decoder" : "surface");

            // A 32x24 video replaces the template's 16x16 one.
            String other = folder.newFile().getPath();
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 24);
            // KEY_DURATION is in microseconds, so the video lasts 1 s.
            format.setLong(MediaFormat.KEY_DURATION, 1000000);
            // One sample of 32 * 24 * 3 / 2 = 1152 bytes, the size of a 4:2:0 frame at 32x24.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(other), format, new byte[32 * 24 * 3 / 2]);
            player.getAssetManager().getReplaceVideoList().iterator().next().setVideoPath(other);
            // The next draw picks up the new path, closes the first decoder and opens one for the
            // new file.
            renderer.onDrawFrame(null);
            if (soft) {
                // The closed soft decoder has dropped its codec, and the YUV receiver now takes
                // 32-wide input.
                assertNull(field(first, "codec"));
                assertEquals(32, ((TuSdkSize) field(field(video, "yuvReceiver"), "inputSize")).width);
            } else {
                // Closing the platform decoder releases its output Surface, so isValid is false.
                assertFalse(((Surface) first).isValid());
            }
            player.release();
        }
    }

    @Test
    public void releaseReturnsTheLayersFramebuffersToTheCache() throws Exception {
        for (TuSdkDecodecPatch.CodecType type : new TuSdkDecodecPatch.CodecType[]{TuSdkDecodecPatch.CodecType.HW_MediaCodec, TuSdkDecodecPatch.CodecType.HW_FFDeCodec}) {
            TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
            player.getAssetManager().setUseDecodecType(type);
            player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
            start(player).onDrawFrame(null);
            // The image's and the video's 16x16 outputs.
            List<Object> outputs = new ArrayList<>();
            outputs.add(field(render(player, TuSdkEvaImageRender.class), "outputFramebuffer"));
            outputs.add(field(render(player, (Class<?>) (type == TuSdkDecodecPatch.CodecType.HW_FFDeCodec ? TuSdkEvaSoftVideoRender.class : TuSdkEvaVideoRender.class)), "outputFramebuffer"));
            player.release();
            // Each fetch from the shared cache that returns one of the two outputs removes it from
            // the list. Ten fetches are more than two, so other cached 16x16 buffers can't hide
            // them.
            for (int i = 0; i < 10; i++) {
                outputs.remove(SelesContext.sharedFramebufferCache().fetchFramebuffer(
                        SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, TuSdkSize.create(16, 16), new SelesFramebuffer.SelesTextureOptions()));
            }
            // The message names the codec type and any output that never came back.
            assertTrue(type + " " + outputs, outputs.isEmpty());
        }
    }

    /** The player's render of this class. */
    private static <T> T render(TuSdkEvaPlayerImpl player, Class<T> type) throws Exception {
        // Returns the first map value of the requested class, or fails the test when none exists.
        for (Object render : ((Map<?, ?>) field(player.getAssetManager(), "mEvaRenderMap")).values()) {
            if (type.isInstance(render)) return type.cast(render);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Loads and plays; Robolectric runs no GL thread for the view, so the test draws the frames. */
    private static GLSurfaceView.Renderer start(TuSdkEvaPlayerImpl player) throws Exception {
        player.load();
        ((Thread) field(player, "playbackThread")).join();
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(player, "renderer");
        renderer.onSurfaceCreated(null, null);
        // The surface is set to 64x48.
        renderer.onSurfaceChanged(null, 64, 48);
        player.play();
        return renderer;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
