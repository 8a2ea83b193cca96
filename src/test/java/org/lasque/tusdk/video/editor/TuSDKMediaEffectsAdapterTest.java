/*
 * Tests for time ranges and for how the effects adapter applies and unapplies effects. A recording
 * delegate stands in for the editor: each test drives the adapter with seeks, adds and removes,
 * then compares the ordered log of apply and unapply callbacks. Apply ignores an effect that is
 * already applied and flips isApplied, so the log holds only real changes. JUnit makes a new
 * instance for each test method, so every test starts with an empty log.
 */
package org.lasque.tusdk.video.editor;
// The rules effects rest on: time ranges, and the adapter applying and unapplying effects by time.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

public class TuSDKMediaEffectsAdapterTest
{
    /**
     * Ordered log of "apply CODE timeUs" and "unapply CODE" entries written by the delegate below;
     * tests compare it whole, so both order and duplicates count.
     */
    private final List<String> calls = new ArrayList<>();

    /** Applies and unapplies as the editor does, and records it */
    private TuSDKMediaEffectsAdapter adapter()
    {
        TuSDKMediaEffectsAdapter adapter = new TuSDKMediaEffectsAdapter();
        adapter.setDelegate(new TuSDKMediaEffectsAdapter.MediaEffectsAdapterDelegate()
        {
            @Override
            public void onApplyMediaEffect(TuSDKMediaEffectData data, long timeUs)
            {
                // This guard means a second seek inside the same range, such as 500 then 600 in
                // the seek test, logs no second apply whatever the adapter calls back.
                if (data.isApplied()) return;
                data.setIsApplied(true);
                // The cast holds only because every test that uses this delegate adds scene
                // effects; any other effect type would throw ClassCastException here.
                calls.add("apply " + ((TuSDKMediaSceneEffectData) data).getEffectCode() + " " + timeUs);
            }

            @Override
            public void onUnApplyMediaEffect(TuSDKMediaEffectData data)
            {
                // Unapply has no guard, so every unapply callback the adapter makes appears in the
                // log, including repeated ones.
                data.setIsApplied(false);
                calls.add("unapply " + ((TuSDKMediaSceneEffectData) data).getEffectCode());
            }
        });
        return adapter;
    }

    /**
     * Times are microseconds; the first test shows the range includes its start and excludes its
     * end.
     */
    private static TuSDKMediaSceneEffectData scene(String code, long start, long end)
    {
        TuSDKMediaSceneEffectData data = new TuSDKMediaSceneEffectData(code);
        data.setAtTimeRange(TuSDKTimeRange.makeTimeUsRange(start, end));
        return data;
    }

    @Test
    public void timeRangesAreValidWhenTheyStartAtZeroOrLaterAndEndAfterTheirStart()
    {
        TuSDKTimeRange range = TuSDKTimeRange.makeTimeUsRange(1000, 3000);
        assertTrue(range.isValid());
        assertEquals(2000, range.duration());
        // Ranges are half-open: 1000 is inside [1000, 3000), 3000 is not, and the duration is 3000
        // - 1000 = 2000.
        assertTrue(range.contains(1000));
        assertFalse(range.contains(3000));

        // A negative start and a zero-length range are both invalid; an effect is also invalid
        // with a reversed range or a blank code.
        assertFalse(TuSDKTimeRange.makeTimeUsRange(-1, 3000).isValid());
        assertFalse(TuSDKTimeRange.makeTimeUsRange(3000, 3000).isValid());
        assertFalse(scene("SceneNoir", 3000, 1000).isVaild());
        assertFalse(new TuSDKMediaSceneEffectData(" ").isVaild());
    }

    @Test
    public void seeksUnapplyEffectsThatEndedBeforeApplyingThoseThatStart()
    {
        TuSDKMediaEffectsAdapter adapter = adapter();
        TuSDKMediaSceneEffectData first = scene("A", 0, 1000);
        TuSDKMediaSceneEffectData second = scene("B", 1000, 2000);
        TuSDKMediaSceneEffectData always = new TuSDKMediaSceneEffectData("C");
        adapter.setMediaEffectList(Arrays.asList(first, second, always));

        // Trace: at 500, A [0,1000) and C (no range) apply; 600 changes nothing; at 1000, A's
        // exclusive end unapplies it before B [1000,2000) applies; at 2500, B unapplies.
        adapter.seekMediaEffects(500);
        adapter.seekMediaEffects(600);
        adapter.seekMediaEffects(1000);
        adapter.seekMediaEffects(2500);
        assertEquals(Arrays.asList("apply A 500", "apply C 500", "unapply A", "apply B 1000", "unapply B"), calls);
        // An effect with no range set stays applied at every seek time.
        assertTrue(always.isApplied());
    }

    @Test
    public void removingAnAppliedEffectUnappliesIt()
    {
        TuSDKMediaEffectsAdapter adapter = adapter();
        TuSDKMediaSceneEffectData first = scene("A", 0, 1000);
        TuSDKMediaSceneEffectData second = scene("B", 0, 1000);
        adapter.addMediaEffectData(first);
        adapter.addMediaEffectData(second);
        adapter.seekMediaEffects(0);
        // The seek to 0 applied both effects; the log is cleared so only the removal callbacks are
        // checked.
        calls.clear();

        adapter.removeMediaEffect(first);
        // After A is removed, the scene list holds only B, so this call unapplies B alone.
        adapter.removeMediaEffects(adapter.getScenceMediaEffectList());
        assertEquals(Arrays.asList("unapply A", "unapply B"), calls);
        assertTrue(adapter.getAllMediaEffectList().isEmpty());
    }

    @Test
    public void aStickerWithMusicIsFiledAsAStickerAndAnAudioEffect()
    {
        // No delegate is set here, so adding and removing must work without one.
        TuSDKMediaEffectsAdapter adapter = new TuSDKMediaEffectsAdapter();
        TuSDKMediaStickerAudioEffectData mv = new TuSDKMediaStickerAudioEffectData(new StickerGroup(), new TuSDKAudioEntry(null));
        assertTrue(adapter.addMediaEffectData(mv));
        // The combined effect is filed by its inner sticker data, not by itself, and it also
        // counts as an audio effect.
        assertEquals(Arrays.asList(mv.getStickerEffectData()), adapter.getStickerMediaEffectList());
        assertTrue(adapter.hasMediaAudioEffects());

        // One removal clears both the sticker and the audio entries.
        adapter.removeMediaEffect(mv);
        assertTrue(adapter.getAllMediaEffectList().isEmpty());
    }
}
