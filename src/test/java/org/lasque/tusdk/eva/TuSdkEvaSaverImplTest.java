/*
 * Runs the hardware TuSdkEvaSaverImpl and the software TuSdkEvaSoftSaverImpl against fake codecs
 * that copy data through unchanged, so the output file's raw bytes can be checked for the music
 * bytes, the exact video size or the amount of music written. The save() helper loads a template,
 * replaces its first text, runs the saver at 64x48 and polls for completion while idling the main
 * looper, where the progress callbacks run. Other tests cover stopping and temp files, the licence
 * check on options, runs that refuse to start, an encoder failure reported through completion, a
 * software GL context restarted mid-frame, and a YUV receiver resized between uses.
 */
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.lasque.tusdk.context.TuSdkEvaSoftSaverContext;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.decoder.ShadowTimedMediaExtractor;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.receiver.SelesYUVFrameReceiver;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

public class TuSdkEvaSaverImplTest extends EvaTemplates {
    /** 64 bytes of the template's music. */
    private static final String MUSIC_RUN = new String(new char[64]).replace('\0', (char) MUSIC);

    @Test
    public void saversWriteTheTemplatesMusic() throws Exception {
        // Both saver kinds must pass the same check.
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
        // 3 * 44100 = 132300 bytes, 1.5 times the 88200 bytes per second checked below.
        audioTrack(new File(TuSdk.getAppTempPath(), "audio_d.m4a").getPath(), 3 * 44100);
        int sample = ShadowTimedMediaExtractor.SAMPLE_SIZE;
        // Each buffer of SAMPLE_SIZE bytes takes at least 1 ms and is copied unchanged. If the
        // sleep is interrupted, the interrupt flag is set again so the codec thread can see it.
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
        // Completion is reported once the sound is written up to the template's end: one second, 88200 bytes.
        Thread.sleep(200);
        long bytes = musicBytes(output);
        // At least one second of music, with an overshoot of less than two decoder buffers.
        assertTrue(bytes + " bytes of music", bytes >= 88200 && bytes < 88200 + 2 * sample);
    }

    private static long musicBytes(File file) throws IOException {
        long count = 0;
        // Counts every MUSIC byte in the whole file, wherever it appears.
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
        // run(null) starts with no progress listener, and the encoder writes to the .tmp file next
        // to the output path.
        assertTrue(saver.run(null));
        assertTrue(temp.isFile());

        // Stop returns once the encoding has ended: the template may be released then.
        saver.stop();
        // The temp file is gone as soon as stop() returns, with no waiting.
        assertFalse(temp.exists());
        manager.release();
    }

    @Test
    public void saveOptionsNeedTheLicence() {
        // reset() makes the licence check fail, so the size and bitrate setters are ignored and
        // the default 640 width stays.
        SdkValidTestHelper.reset();
        TuSdkEvaSaver.TuSdkEvaSaverOptions options = TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption()
                .setOutputSize(TuSdkSize.create(64, 48)).setBitrate(1234);
        assertEquals(640, options.getSize().width);
        assertFalse(options.getBitrate() == 1234);

        SdkValidTestHelper.pass();
        // The same options object accepts the values once the licence passes.
        options.setOutputSize(TuSdkSize.create(64, 48)).setBitrate(1234);
        assertEquals(64, options.getSize().width);
        assertEquals(1234, options.getBitrate());
    }

    @Test
    public void saverWithoutTemplateDoesNotRun() {
        TuSdkEvaSaverImpl saver = new TuSdkEvaSaverImpl();
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption());
        // No asset manager was set, so run refuses and returns false.
        assertFalse(saver.run(null));
    }

    @Test
    public void stopAfterCompletionOrBeforeRunIsHarmless() throws Exception {
        TuSdkEvaSaverImpl saver = new TuSdkEvaSaverImpl();
        save(saver, EvaTemplates.TEMPLATE);
        // Completion has stopped it already.
        saver.stop();

        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        TuSdkEvaSaverImpl unstarted = new TuSdkEvaSaverImpl();
        unstarted.setAssetManager(manager);
        // A stop on a saver that never ran must not throw.
        unstarted.stop();
        manager.release();
    }

    @Test
    public void encoderFailureIsReportedAndStopsTheSave() throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        // The output path is a folder: the finished file can't be moved there.
        File output = folder.newFolder("out.mp4");
        final Exception[] error = new Exception[1];
        TuSdkEvaSaverImpl saver = new TuSdkEvaSaverImpl();
        saver.setAssetManager(manager);
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption().setOutputSize(TuSdkSize.create(64, 48)));
        saver.setOutputFilePath(output.getPath());
        // run still returns true, because the failure only shows at the end, through onCompleted.
        assertTrue(saver.run(new TuSdkMediaProgress() {
            @Override
            public void onProgress(float value, TuSdkMediaDataSource outputFile, int index, int total) {
            }

            @Override
            public void onCompleted(Exception e, TuSdkMediaDataSource outputFile, int total) {
                error[0] = e;
            }
        }));
        // Polls for up to 500 times 20 ms, about 10 s, idling the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 500 && error[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(error[0] instanceof IllegalStateException);
        // The failed save leaves no temp file behind.
        assertFalse(new File(output.getPath() + ".tmp").exists());
        manager.release();
    }

    @Test
    public void softwareSaverThatCannotOpenItsFileDoesNotRun() throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(EvaTemplates.TEMPLATE);
        manager.load();
        TuSdkEvaSoftSaverImpl saver = new TuSdkEvaSoftSaverImpl();
        saver.setAssetManager(manager);
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption().setOutputSize(TuSdkSize.create(64, 48)));
        // The parent folder "missing" does not exist, so the software saver can't open its file
        // and run returns false.
        saver.setOutputFilePath(new File(folder.getRoot(), "missing/out.mp4").getPath());
        assertFalse(saver.run(null));
        // stop after a refused run must not throw.
        saver.stop();
        manager.release();
    }

    /** EGL that counts the contexts destroyed. */
    @Implements(EGL14.class)
    public static class ShadowCountingEGL14 extends ShadowEGL14 {
        /**
         * A static counter, so it is reset at the start of the test that uses it.
         */
        static final AtomicInteger destroyed = new AtomicInteger();

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            // Counts the call and reports success without destroying anything.
            destroyed.incrementAndGet();
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowCountingEGL14.class)
    public void softContextRestartedMidFrameDestroysBothCanvases() throws Exception {
        ShadowCountingEGL14.destroyed.set(0);
        // Each GL thread that creates a surface is recorded in order, so index 0 is the first
        // thread and index 1 the restarted one.
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        // drawing means the first thread is inside onDrawFrame, second means the restarted thread
        // has created its surface, and finish releases the first thread.
        final CountDownLatch drawing = new CountDownLatch(1), second = new CountDownLatch(1), finish = new CountDownLatch(1);
        TuSdkEvaSoftSaverContext context = new TuSdkEvaSoftSaverContext(TuSdkSize.create(16, 16));
        context.setRender(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                threads.add(Thread.currentThread());
                if (threads.size() == 2) second.countDown();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Only the first thread blocks, and the restarted thread returns at once.
                if (Thread.currentThread() != threads.get(0)) return;
                drawing.countDown();
                try {
                    // The first thread holds its frame open until finish is counted down, or for 5
                    // s at most.
                    finish.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        context.start();
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        // Stopped and started again while the first thread still draws its last frame.
        context.stop();
        context.start();
        assertTrue(second.await(5, TimeUnit.SECONDS));
        finish.countDown();
        threads.get(0).join(5000);
        context.stop();
        threads.get(1).join(5000);
        // Exactly one context is destroyed per thread, so neither thread's teardown is skipped or
        // done twice.
        assertEquals(2, ShadowCountingEGL14.destroyed.get());
    }

    @Test
    public void yuvReceiverDrawsAtTheNewSizeAndLetsItsFramebufferGo() {
        SelesYUVFrameReceiver receiver = new SelesYUVFrameReceiver();
        receiver.initReceiver(SelesYUVFrameReceiver.PixRange.YUV_420P, false, SelesYUVFrameReceiver.YuvColorRange.YuvColor_601, TuSdkSize.create(16, 16));
        // The first render creates a framebuffer at the 16x16 input size.
        receiver.renderYUVDataInGLThread(0);
        assertEquals(TuSdkSize.create(16, 16), receiver.framebufferForOutput().getSize());

        // Set up again for a larger video drawn at its own size.
        receiver.setOutputSize(TuSdkSize.create(32, 32));
        receiver.initReceiver(SelesYUVFrameReceiver.PixRange.YUV_420P, false, SelesYUVFrameReceiver.YuvColorRange.YuvColor_601, TuSdkSize.create(32, 32));
        receiver.renderYUVDataInGLThread(0);
        assertEquals(TuSdkSize.create(32, 32), receiver.framebufferForOutput().getSize());

        receiver.release();
        // release() also drops the output framebuffer.
        assertNull(receiver.framebufferForOutput());
    }

    private File save(TuSdkEvaSaver saver, String template) throws Exception {
        TuSdkEvaAssetManagerImpl manager = new TuSdkEvaAssetManagerImpl(template);
        manager.load();
        // Takes the first replaceable text, so the template must have at least one, otherwise
        // next() throws.
        manager.getReplaceTextList().iterator().next().setReplaceText("World");

        // A new folder on each call keeps the outputs apart when one test saves more than once.
        File output = new File(folder.newFolder(), "out.mp4");
        final List<Float> progress = new ArrayList<>();
        final TuSdkMediaDataSource[] result = new TuSdkMediaDataSource[1];
        final Exception[] error = new Exception[1];
        saver.setAssetManager(manager);
        saver.setSaveOptions(TuSdkEvaSaver.TuSdkEvaSaverOptions.getOption().setOutputSize(TuSdkSize.create(64, 48)));
        saver.setOutputFilePath(output.getPath());
        // run must accept the setup, and the result arrives later through the listener.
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

        // Polls for up to about 10 s until completion delivers the output file, idling the main
        // looper so that posted callbacks run.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs whatever was still queued when completion was seen.
        ShadowLooper.idleMainLooper();

        assertNull(error[0]);
        assertEquals(output.getPath(), result[0].getPath());
        assertTrue(output.isFile());
        // Encoding fills the second half of the progress (the loaded copy has its layers already).
        assertTrue(progress.get(0) >= 0.5f);
        // Each progress value must be strictly greater than the one before.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        manager.release();
        return output;
    }
}
