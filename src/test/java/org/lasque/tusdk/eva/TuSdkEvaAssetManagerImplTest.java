/*
 * Exercises TuSdkEvaAssetManagerImpl and TuSdkEvaResourceLoader against the templates EvaTemplates
 * installs, plus variants each test builds and registers with ShadowEvaAssets. load reads the
 * template and reports to a TuSdkEvaAssetLoadCallback before it returns. The test then reads the
 * input size, duration and replaceable lists, and calls release at the end. Replacement setters
 * are tried with the licence off and then on. A TuSdkEvaReceiver drives the first GL frame to
 * check load progress.
 */
package org.lasque.tusdk.eva;
// Opening eva templates: the layers become the replaceable lists, replacements follow the licence, missing files are reported.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.utils.TuSdkEvaException;

public class TuSdkEvaAssetManagerImplTest extends EvaTemplates {
    @Test
    public void templateLayersBecomeTheReplaceableLists() {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        // Medium quality gives an input size of 48x36, three quarters of the template's 64x48.
        manager.setDisplayQuality(TuSdkEvaDisplaySizeCalc.DisplayQuality.Medium);
        LoadCallback callback = new LoadCallback();
        manager.setAssetLoadCallback(callback);
        manager.load();

        // load has already called onPrepareLoad when it returns.
        assertTrue(callback.prepared);
        assertEquals(48, manager.getInputSize().width);
        assertEquals(36, manager.getInputSize().height);
        // 10 frames at 10 fps give 1000 ms.
        assertEquals(1000f, manager.getDuration(), 0.01f);
        assertEquals(1, manager.getReplaceImageList().size());
        assertEquals(1, manager.getReplaceVideoList().size());
        assertEquals(1, manager.getReplaceTextList().size());
        assertEquals(1, manager.getReplaceAudioList().size());
        // The template has no alpha video layer, so this list is empty rather than null.
        assertEquals(0, manager.getReplaceAlphaVideoList().size());

        Bitmap thumb = manager.thumbImage();
        assertEquals(32, thumb.getWidth());
        manager.release();
    }

    @Test
    public void replacementsNeedTheLicence() throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        TuSdkEvaImageEntity image = manager.getReplaceImageList().iterator().next();
        TuSdkEvaVideoEntity video = manager.getReplaceVideoList().iterator().next();
        TuSdkEvaTextEntity text = manager.getReplaceTextList().iterator().next();
        TuSdkEvaAudioEntity audio = manager.getReplaceAudioList().iterator().next();
        String png = EvaTemplates.pngFile(folder.getRoot(), "new.png", 8, 8).getPath();

        // Turning the licence check off makes every setter ignored. The image path stays null, the
        // video and audio keep their template paths, and the text still shows "Hello".
        SdkValidTestHelper.reset();
        image.setImagePath(png);
        video.setVideoPath("other.mp4");
        text.setReplaceText("World");
        audio.setAudioPath("other.m4a");
        assertNull(image.getImagePath());
        assertNotEquals("other.mp4", video.getVideoPath());
        assertNotEquals("other.m4a", audio.getAudioPath());
        assertEquals("Hello", text.getDisplayText());

        SdkValidTestHelper.pass();
        image.setImagePath(png);
        video.setVideoPath("other.mp4");
        text.setReplaceText("World");
        audio.setAudioPath("other.m4a");
        assertEquals(png, image.getImagePath());
        assertEquals("other.mp4", video.getVideoPath());
        assertEquals("World", text.getDisplayText());
        assertEquals("other.m4a", audio.getAudioPath());
        manager.release();
    }

    @Test
    public void aFixedSoundFirstNeitherHidesTheReplaceableOneNorSkewsTheLoadProgress() throws Exception {
        // This audio layer is named without the re_ prefix and is placed first in the layers.
        String fixedSound = "{\"ty\":\"audio\",\"nm\":\"aud_e\",\"fid\":\"aud_1\",\"u\":\"audio/\",\"p\":\"d.m4a\",\"dur\":1000},";
        ShadowEvaAssets.put("eva/sound_first.eva", EvaTemplates.template(folder.getRoot(), "sound_first.eva",
                EvaTemplates.DATA_JSON.replace("\"layers\":[", "\"layers\":[" + fixedSound)));
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl("eva/sound_first.eva");
        final List<Float> progress = new ArrayList<>();
        final int[] loaded = new int[1];
        manager.setAssetLoadCallback(new LoadCallback() {
            @Override
            public void onLoadProgerssChanged(float value) {
                progress.add(value);
            }

            @Override
            public void onLoaded() {
                loaded[0]++;
            }
        });
        manager.load();
        // Only the template's own re_aud_d sound is replaceable; the sound placed first is not
        // listed.
        assertEquals(1, manager.getReplaceAudioList().size());

        // The first frame loads the layers, the fixed sound first: the image and the video make the progress.
        TuSdkEvaReceiver receiver = new TuSdkEvaReceiver();
        receiver.setEvaAssetManager(manager);
        receiver.loadResource();
        receiver.initInGLThread();
        receiver.newFrameReadyInGLThread(0);
        // There are two reports, the last exactly 1, and onLoaded runs once. Only the image and
        // video layers count toward the progress.
        assertEquals(2, progress.size());
        assertEquals(1f, progress.get(1), 0f);
        assertEquals(1, loaded[0]);
        receiver.release();
        manager.release();
    }

    @Test
    public void soundsOfOneNameInTwoFoldersKeepTheirOwnFiles() throws Exception {
        // A second replaceable sound whose file has the same name, d.m4a, in the music/ folder.
        // The replace swaps the template's closing ]} for this layer plus the brackets.
        String music = ",{\"ty\":\"audio\",\"nm\":\"re_aud_e\",\"fid\":\"aud_1\",\"u\":\"music/\",\"p\":\"d.m4a\",\"dur\":1000}]}";
        ShadowEvaAssets.put("eva/two_sounds.eva", EvaTemplates.template(folder.getRoot(), "two_sounds.eva",
                EvaTemplates.DATA_JSON.replace("]}", music)));
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl("eva/two_sounds.eva");
        manager.load();
        List<String> paths = new ArrayList<>();
        for (TuSdkEvaAudioEntity audio : manager.getReplaceAudioList()) paths.add(audio.getAudioPath());
        assertEquals(2, paths.size());
        // Both extracted before either is read: each file still holds its own sound.
        assertNotEquals(java.nio.file.Files.readAllBytes(new File(paths.get(0)).toPath())[0],
                java.nio.file.Files.readAllBytes(new File(paths.get(1)).toPath())[0]);
        manager.release();
    }

    @Test
    public void missingOrInvalidTemplateLoadsNoLayers() throws Exception {
        // The data.json is cut short, so it cannot be parsed.
        ShadowEvaAssets.put("eva/invalid.eva", EvaTemplates.template(folder.getRoot(), "invalid.eva", "{\"layers\": ["));
        // A missing asset and a broken data.json must both leave the manager empty, without
        // onPrepareLoad.
        for (String path : new String[]{"eva/no_such_template.eva", "eva/invalid.eva"}) {
            TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(path);
            LoadCallback callback = new LoadCallback();
            manager.setAssetLoadCallback(callback);
            manager.load();

            assertFalse(callback.prepared);
            // isSize is false when there is no usable input size.
            assertFalse(manager.getInputSize().isSize());
            assertEquals(0, manager.getReplaceImageList().size());
            assertEquals(0f, manager.getDuration(), 0f);
            manager.release();
        }
    }

    @Test
    public void resourceLoaderReadsJsonAndReportsMissingFiles() throws Exception {
        TuSdkEvaResourceLoader loader = new TuSdkEvaResourceLoader();
        loader.setResourceDir("eva");
        // The loader joins its resource dir and the name into the asset name eva/data.json.
        ShadowEvaAssets.put("eva/data.json", writeText(new File(folder.getRoot(), "data.json"), EvaTemplates.DATA_JSON));
        loader.loadJson("data.json");
        // exportJson gives back exactly the text that was loaded.
        assertEquals(EvaTemplates.DATA_JSON, loader.exportJson());

        try {
            loader.loadJson("no_such.json");
            fail();
        } catch (TuSdkEvaException e) {
            // A missing file raises TuSdkEvaException with this error code.
            assertEquals(1048577L, e.getErrorCode());
        }
    }

    /**
     * Records only whether onPrepareLoad was called; progress and completion are ignored.
     */
    private static class LoadCallback implements TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback {
        boolean prepared;

        @Override
        public void onPrepareLoad() {
            prepared = true;
        }

        @Override
        public void onLoadProgerssChanged(float progress) {
        }

        @Override
        public void onLoaded() {
        }
    }

    private static File writeText(File file, String text) throws Exception {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
