/*
 * Runs TuSdkEvaEncodeVideoThread against a counting encoder and an offscreen EGL surface. It
 * checks that stopping encodes every queued frame before the video stream is ended. The thread
 * helper wires the size, canvas, encoder, saver sync and receiver before start. The two tests then
 * place frames and stopEncode at different points relative to start.
 */
package org.lasque.tusdk.receiver;
// The eva encode thread: what it hands the encoder once it is told to stop.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkEncodeSurface;
import org.lasque.tusdk.core.media.codec.encoder.TuSdkMediaFileEncoder;
import org.lasque.tusdk.core.seles.egl.SelesEGLCore;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.eva.EvaTemplates;
import org.lasque.tusdk.eva.TuSdkEvaReceiver;
import org.lasque.tusdk.eva.TuSdkEvaSaverImpl;
import org.robolectric.util.ReflectionHelpers;

public class TuSdkEvaEncodeVideoThreadTest extends EvaTemplates {
    /** An encoder that counts the frames it is given and notes the end of the stream. */
    static class CountingEncoder extends TuSdkMediaFileEncoder {
        /**
         * Written on the encode thread and read by the test thread after join, which is why the
         * counter is atomic and the flag volatile.
         */
        final AtomicInteger frames = new AtomicInteger();
        volatile boolean ended;

        CountingEncoder(File dir) {
            // Targets out.mp4 in the given folder, with a 16x16 AVC format that matches the
            // thread's size.
            super(new File(dir, "out.mp4").getPath(), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), null);
        }

        @Override
        public TuSdkEncodeSurface getVideoEncoder() {
            return new TuSdkEncodeSurface() {
                @Override
                public void newFrameReadyInGLThread(long frameTimeNs) {
                }

                @Override
                public boolean swapBuffers(long frameTimeNs) {
                    // Each swap counts as one encoded frame, and returning true reports that it
                    // succeeded.
                    frames.incrementAndGet();
                    return true;
                }
            };
        }

        @Override
        public void signalVideoEndOfInputStream() {
            ended = true;
        }
    }

    private TuSdkEvaEncodeVideoThread thread(CountingEncoder encoder) {
        TuSdkEvaEncodeVideoThread thread = new TuSdkEvaEncodeVideoThread();
        // As a daemon, the thread cannot keep the test JVM alive if it never stops.
        thread.setDaemon(true);
        thread.setSize(TuSdkSize.create(16, 16));
        // The canvas getShareContext makes, without its EGL10 unbinding (EGL10 needs the host's GL library).
        SelesEGLCore core = new SelesEGLCore(null);
        ReflectionHelpers.setField(thread, "eglCore", core);
        ReflectionHelpers.setField(thread, "eglSurface", core.createOffscreenSurface(16, 16));
        thread.setMediaEncoder(encoder);
        // TuSdkEvaSaverSync is an inner class, so it needs an enclosing TuSdkEvaSaverImpl
        // instance.
        thread.setSaverSync(new TuSdkEvaSaverImpl().new TuSdkEvaSaverSync());
        thread.setEvaReceiver(new TuSdkEvaReceiver());
        return thread;
    }

    @Test
    public void stopEncodesEveryQueuedFrameThenEndsTheStream() throws Exception {
        // folder comes from EvaTemplates.
        CountingEncoder encoder = new CountingEncoder(folder.getRoot());
        TuSdkEvaEncodeVideoThread thread = thread(encoder);
        // A full queue of drawn frames, and the stop, before the thread runs.
        for (int i = 0; i < 20; i++) {
            TuSdkEvaFrameBuffer frame = thread.takeEncodeFrameBuffer();
            // Frame times rise by 1000 ns each, from 0 to 19000.
            frame.setEncodeTimeNs(i * 1000L);
            thread.pushEncodeQueue(frame);
        }
        // Stopping before start checks that a stop does not drop frames that are already queued.
        thread.stopEncode();
        thread.start();
        // Waits up to 5 s; a thread still alive after that fails the next assertion.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(20, encoder.frames.get());
        assertTrue(encoder.ended);
    }

    @Test
    public void stopWithNoFramePendingEndsTheStream() throws Exception {
        CountingEncoder encoder = new CountingEncoder(folder.getRoot());
        TuSdkEvaEncodeVideoThread thread = thread(encoder);
        thread.start();
        // Gives the thread time to start with an empty queue before the stop arrives.
        Thread.sleep(100);
        thread.stopEncode();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // No frame was queued, but the end of the stream must still be signalled.
        assertEquals(0, encoder.frames.get());
        assertTrue(encoder.ended);
    }
}
