/*
 * Tests for TuSDKMovieEffectsMaker on its own, without the editor. Each test prepares a 64x48
 * surface and hands over an effect list. It then calls applyMediaEffect with a frame time before
 * processing the frame for that time, and checks which effects are applied and which filter the
 * maker holds. destroy ends each test.
 */
package org.lasque.tusdk.video.editor;
// The effects maker on its own: effects switched on and off by time, frames run through the filter engine.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuSDKMovieEffectsMakerTest
{
    @Before
    public void setUp() throws Exception
    {
        MediaTestTracks.setUp();
    }

    @After
    public void tearDown()
    {
        MediaTestTracks.tearDown();
    }

    @Test
    public void appliesEffectsByTimeToTheFramesItProcesses()
    {
        TuSDKMovieEffectsMaker maker = new TuSDKMovieEffectsMaker();
        maker.prepareSurface(TuSdkSize.create(64, 48));
        TuSDKMediaSceneEffectData scene = new TuSDKMediaSceneEffectData("SceneNoir");
        scene.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(0, 500000));
        TuSDKMediaFilterEffectData filter = new TuSDKMediaFilterEffectData("Lomo", null);
        filter.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(500000, 1000000));
        // Scene covers [0, 0.5 s) and the Lomo filter effect covers [0.5 s, 1 s).
        maker.setMediaEffectList(Arrays.asList(scene, filter));

        maker.applyMediaEffect(100000);
        // Texture 1 at 64x48 goes through the filter engine, and a positive texture id must come
        // back.
        int texture = maker.processFrame(1, 64, 48, 100000);
        assertTrue(texture > 0);
        assertTrue(scene.isApplied());
        assertEquals("SceneNoir", maker.getFilterWrap().getCode());

        // At 0.6 s the scene has ended and the filter effect has begun, so the maker's filter
        // switches from SceneNoir to Lomo.
        maker.applyMediaEffect(600000);
        maker.processFrame(1, 64, 48, 600000);
        assertFalse(scene.isApplied());
        assertTrue(filter.isApplied());
        assertEquals("Lomo", maker.getFilterWrap().getCode());

        maker.destroy();
    }

    @Test
    public void aStickerEffectFollowsTheFrameTimeNotTheClock() throws Exception
    {
        TuSDKMovieEffectsMaker maker = new TuSDKMovieEffectsMaker();
        maker.prepareSurface(TuSdkSize.create(64, 48));
        TuSDKMediaStickerEffectData sticker = new TuSDKMediaStickerEffectData(StickerLocalPackage.shared().getStickerGroup(21));
        sticker.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(0, 500000));
        maker.setMediaEffectList(Arrays.asList(sticker));

        maker.applyMediaEffect(100000);
        assertTrue(sticker.isApplied());
        // no autoplay: the sticker is moved by the frame times the maker is given
        Field autoplay = FilterWrap.class.getDeclaredField("mAutoplay");
        autoplay.setAccessible(true);
        assertFalse((Boolean) autoplay.get(maker.getFilterWrap()));
        maker.destroy();
    }
}
