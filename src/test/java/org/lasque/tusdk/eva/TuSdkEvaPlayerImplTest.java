package org.lasque.tusdk.eva;
// Playing a template: frames are drawn on the view's GL thread (driven here) until the end, with progress.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.utils.TuSdkEvaException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class TuSdkEvaPlayerImplTest extends EvaTemplates {
    @Test
    public void playsToTheEndWithProgress() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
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
        assertEquals(1, container.getChildCount());
        for (int i = 0; i < 10; i++) renderer.onDrawFrame(null);

        // One frame per draw up to the end, where playback loops back to the start of its range.
        assertEquals(10, progress.size());
        assertEquals(0.1f, progress.get(0), 1e-4f);
        assertEquals(0.9f, progress.get(8), 1e-4f);
        assertEquals(0f, progress.get(9), 0f);
        // The template's own sound (extracted to the temp folder) was decoded without errors.
        assertEquals(44100, player.getAssetManager().getInputAudioInfo().sampleRate);
        assertTrue(errors.isEmpty());

        // It plays on 300 ms after the loop.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        assertEquals(0.1f, progress.get(10), 1e-4f);

        player.seek(0.5f);
        assertTrue(player.isPause());
        assertEquals(5 * 100000000L, player.getEvaReceiver().getCurrentTimeNN());
        player.release();
    }

    @Test
    public void softAudioPlaysWithTheTemplatesFormat() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
        player.getAssetManager().setUseSoftAudioRender(true);
        player.setDisplayContent(new FrameLayout(RuntimeEnvironment.getApplication()));
        GLSurfaceView.Renderer renderer = start(player);
        // The audio layer starts decoding on its first draw, on the drawing thread.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        TuSdkAudioInfo info = player.getAssetManager().getInputAudioInfo();
        assertEquals(44100, info.sampleRate);
        assertEquals(1, info.channelCount);
        player.release();
    }

    /** Loads and plays; Robolectric runs no GL thread for the view, so the test draws the frames. */
    private static GLSurfaceView.Renderer start(TuSdkEvaPlayerImpl player) throws Exception {
        player.load();
        ((Thread) field(player, "playbackThread")).join();
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(player, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 48);
        player.play();
        return renderer;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
