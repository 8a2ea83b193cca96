package org.lasque.tusdk.eva;
// Saving a template to a video file with the hardware and the software encoder, with progress and completion.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaFormat;

import org.junit.Test;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.decoder.ShadowTimedMediaExtractor;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

public class TuSdkEvaSaverImplTest extends EvaTemplates {
    /** 64 bytes of the template's music. */
    private static final String MUSIC_RUN = new String(new char[64]).replace('\0', (char) MUSIC);

    @Test
    public void saversWriteTheTemplatesMusic() throws Exception {
        for (TuSdkEvaSaver saver : new TuSdkEvaSaver[]{new TuSdkEvaSaverImpl(), new TuSdkEvaSoftSaverImpl()}) {
            // The fake encoders pass their input through: the file holds the music's samples.
            File output = save(saver, EvaTemplates.TEMPLATE);
            assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1).contains(MUSIC_RUN));
        }
    }

    @Test
    public void softwareSaveWithoutSoundWritesTheVideo() throws Exception {
        File output = save(new TuSdkEvaSoftSaverImpl(), EvaTemplates.SILENT);
        // Its ten 64x48 frames, as the fake encoder passes them through (YUV 4:2:0).
        assertEquals(10 * 64 * 48 * 3 / 2, output.length());
    }

    @Test
    @Config(shadows = ShadowTimedMediaExtractor.class)
    public void softwareSaveWaitsForSlowSound() throws Exception {
        // 1.5 s of music with sample times, decoded more slowly than the 1 s template is drawn.
        ShadowMediaExtractor.reset();
        audioTrack(new File(TuSdk.getAppTempPath(), "d.m4a").getPath(), 3 * 44100);
        int sample = ShadowTimedMediaExtractor.SAMPLE_SIZE;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(sample, sample, (in, out) -> {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.put(in);
        }));
        // The template without its video layer (its track has no sample times).
        ShadowEvaAssets.put("eva/slow.eva", template(folder.getRoot(), "slow.eva", DATA_JSON.replaceFirst("\\{\"ty\":\"video\"[^}]*},", "")));

        File output = save(new TuSdkEvaSoftSaverImpl(), "eva/slow.eva");
        // The sound goes on after completion is reported, up to the template's end: one second, 88200 bytes.
        for (int i = 0; i < 500 && musicBytes(output) < 88200; i++) Thread.sleep(20);
        Thread.sleep(200);
        long bytes = musicBytes(output);
        assertTrue(bytes + " bytes of music", bytes >= 88200 && bytes < 88200 + 2 * sample);
    }

    private static long musicBytes(File file) throws IOException {
        long count = 0;
        for (byte b : Files.readAllBytes(file.toPath())) if (b == MUSIC) count++;
        return count;
    }

    @Test
    public void stoppedSaveLeavesNoTempFile() throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        File temp = new File(folder.getRoot(), "stopped.mp4.tmp");
        TuSdkEvaSaverImpl saver = new TuSdkEvaSaverImpl();
        saver.setAssetManager(manager);
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption());
        saver.setOutputFilePath(new File(folder.getRoot(), "stopped.mp4").getPath());
        assertTrue(saver.run(null));
        assertTrue(temp.isFile());

        // Stop returns once the encoding has ended: the template may be released then.
        saver.stop();
        assertFalse(temp.exists());
        manager.release();
    }

    @Test
    public void saveOptionsNeedTheLicence() {
        SdkValidTestHelper.reset();
        TuSdkEvaSaver.TuSdkEvaSaverOptions options = TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption()
                .setOutputSize(TuSdkSize.create(64, 48)).setBitrate(1234);
        assertEquals(640, options.getSize().width);
        assertFalse(options.getBitrate() == 1234);

        SdkValidTestHelper.pass();
        options.setOutputSize(TuSdkSize.create(64, 48)).setBitrate(1234);
        assertEquals(64, options.getSize().width);
        assertEquals(1234, options.getBitrate());
    }

    @Test
    public void saverWithoutTemplateDoesNotRun() {
        TuSdkEvaSaverImpl saver = new TuSdkEvaSaverImpl();
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption());
        assertFalse(saver.run(null));
    }

    private File save(TuSdkEvaSaver saver, String template) throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(template);
        manager.load();
        manager.getReplaceTextList().iterator().next().setReplaceText("World");

        File output = new File(folder.newFolder(), "out.mp4");
        final List<Float> progress = new ArrayList<>();
        final TuSdkMediaDataSource[] result = new TuSdkMediaDataSource[1];
        final Exception[] error = new Exception[1];
        saver.setAssetManager(manager);
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption().setOutputSize(TuSdkSize.create(64, 48)));
        saver.setOutputFilePath(output.getPath());
        assertTrue(saver.run(new TuSdkMediaProgress() {
            @Override
            public void onProgress(float value, TuSdkMediaDataSource outputFile, int index, int total) {
                progress.add(value);
            }

            @Override
            public void onCompleted(Exception e, TuSdkMediaDataSource outputFile, int total) {
                error[0] = e;
                result[0] = outputFile;
            }
        }));

        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();

        assertNull(error[0]);
        assertEquals(output.getPath(), result[0].getPath());
        assertTrue(output.isFile());
        // Encoding fills the second half of the progress (the loaded copy has its layers already).
        assertTrue(progress.get(0) >= 0.5f);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        manager.release();
        return output;
    }
}
