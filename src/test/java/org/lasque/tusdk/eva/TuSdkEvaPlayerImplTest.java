package org.lasque.tusdk.eva;
// Playing a template: frames are drawn on the view's GL thread (driven here) until the end, with progress.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class TuSdkEvaPlayerImplTest extends EvaTemplates {
    @Test
    public void playsToTheEndWithProgress() throws Exception {
        TuSdkEvaPlayerImpl player = new TuSdkEvaPlayerImpl(EvaTemplates.TEMPLATE);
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
        player.load();
        ((Thread) field(player, "playbackThread")).join();
        assertEquals(1, container.getChildCount());

        // The view's GL thread: Robolectric runs none, so the test draws its frames.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(player, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 48);
        player.play();
        for (int i = 0; i < 10; i++) renderer.onDrawFrame(null);

        // One frame per draw up to the end, where playback loops back to the start of its range.
        assertEquals(10, progress.size());
        assertEquals(0.1f, progress.get(0), 1e-4f);
        assertEquals(0.9f, progress.get(8), 1e-4f);
        assertEquals(0f, progress.get(9), 0f);
        // The audio layer was decoded and its format handed to the player's audio track.
        assertEquals(44100, player.getAssetManager().getInputAudioInfo().sampleRate);

        // It plays on 300 ms after the loop.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        assertEquals(0.1f, progress.get(10), 1e-4f);

        player.seek(0.5f);
        assertTrue(player.isPause());
        assertEquals(5 * 100000000L, player.getEvaReceiver().getCurrentTimeNN());
        player.release();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
