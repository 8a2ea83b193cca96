/*
 * Threads are what this encoder has to juggle. Only the GL thread touches EGL, draws, and drains
 * the video encoder. PCM arrives on other threads through AudioOperation, whose lock also guards
 * draining the audio encoder. Both outputs meet in one TuSdkMediaMuxer that starts once every
 * expected track is known. Other threads steer the GL thread only through mRenderRequests and the
 * volatile flags mVideoEndRequested and mStopped.
 */
package org.lasque.tusdk.core.media.codec.encoder;
// Encodes a video drawn with GL (through the encoder's input surface) and PCM audio into an MP4 file.

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.lasque.tusdk.core.api.extend.TuSdkFilterBridge;
import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.sync.TuSdkMediaEncodecSync;
import org.lasque.tusdk.core.seles.sources.SelesWatermark;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 媒体文件编码器
 * 
 * prepare() opens the encoders, the muxer (on a temporary file beside the output) and a GL thread
 * with an EGL context on the video encoder's input surface. The GL thread draws each frame asked
 * for with requestVideoRender through the surface listener; signalVideoEndOfInputStream ends the
 * video, then the audio, and the file is moved to the output path before the listeners hear
 * onEncoderCompleted.
 */
public class TuSdkMediaFileEncoder {
    /**
     * Waits of 10 ms on encoder buffers. At the end of a stream, drain gives up after DRAIN_TRIES
     * empty polls in a row, about 50 × 10 ms = 0.5 s.
     */
    private static final long TIMEOUT_US = 10000;
    /** Empty polls after the end of input before the encoder counts as drained. */
    private static final int DRAIN_TRIES = 50;

    private final MediaFormat mVideoFormat;
    private final MediaFormat mAudioFormat;
    private final String mOutputPath;
    /**
     * The muxer writes here. The output path is only ever created by renaming this file after the
     * muxer has stopped.
     */
    private final File mTempFile;
    private final TuSdkFilterBridge mFilterBridge = new TuSdkFilterBridge();
    private SelesWatermark mWatermark;
    private TuSdkMediaEncodecSync mMediaSync;
    private TuSdkVideoSurfaceEncoderListener mSurfaceListener;
    private TuSdkEncoderListener mListener;
    private TuSdkSurfaceRender mSurfaceRender;
    private TuSdkAudioRender mAudioRender;

    private TuSdkMediaMuxer mMuxer;
    private MediaCodec mVideoCodec;
    private Surface mInputSurface;
    /**
     * The indices are -1 until the encoder reports its output format, and drain drops output that
     * comes before that.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private AudioOperation mAudioOperation;
    private final VideoEncoder mVideoEncoder = new VideoEncoder();

    private Thread mGLThread;
    /**
     * This hands frame times from any thread to the GL thread, which takes them in order.
     */
    private final BlockingQueue<Long> mRenderRequests = new LinkedBlockingQueue<>();
    /**
     * Both flags are written by other threads and read by the GL thread between frames.
     */
    private volatile boolean mVideoEndRequested;
    private volatile boolean mStopped;

    /**
     * EGL_NO_DISPLAY marks EGL as not set up, or already released; releaseEGL and swapBuffers both
     * check it.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    /**
     * @param outputPath  the file to write
     * @param videoFormat H.264 encoder format (size, rate, bitrate)
     * @param audioFormat AAC encoder format, or null for no audio
     */
    public TuSdkMediaFileEncoder(String outputPath, MediaFormat videoFormat, MediaFormat audioFormat) {
        mOutputPath = outputPath;
        mVideoFormat = videoFormat;
        mAudioFormat = audioFormat;
        // For example, an output of "/a/b.mp4" is written as "/a/b.mp4.tmp" until it is finished.
        mTempFile = new File(outputPath + ".tmp");
        // The filter chain draws at the encoder's width and height from the video format.
        mFilterBridge.setOutputSize(getOutputSize());
    }

    public TuSdkSize getOutputSize() {
        return TuSdkSize.create(mVideoFormat.getInteger(MediaFormat.KEY_WIDTH), mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** The filter chain's end: what it draws goes into the video. */
    public TuSdkFilterBridge getFilterBridge() {
        return mFilterBridge;
    }

    public TuSdkEncodeSurface getVideoEncoder() {
        return mVideoEncoder;
    }

    /** Where PCM is written (null without audio). */
    public TuSdkAudioEncodecOperation getAudioOperation() {
        // This is null until prepare succeeds with an audio format.
        return mAudioOperation;
    }

    public void setWatermark(SelesWatermark watermark) {
        mWatermark = watermark;
    }

    public void setSurfaceRender(TuSdkSurfaceRender render) {
        mSurfaceRender = render;
    }

    public void setAudioRender(TuSdkAudioRender render) {
        mAudioRender = render;
    }

    public void setMediaSync(TuSdkMediaEncodecSync sync) {
        mMediaSync = sync;
    }

    public void setListener(TuSdkVideoSurfaceEncoderListener surfaceListener, TuSdkEncoderListener listener) {
        mSurfaceListener = surfaceListener;
        mListener = listener;
    }

    /**
     * Opens the encoders and the file and starts the GL thread.
     *
     * @param shareContext an EGL context to share textures with (may be null)
     */
    public boolean prepare(EGLContext shareContext) {
        try {
            // The muxer waits for one track, or two with audio, before writing. Samples are held
            // in memory until then.
            mMuxer = new TuSdkMediaMuxer(mTempFile.getPath(), mAudioFormat == null ? 1 : 2);
            mVideoCodec = MediaCodec.createEncoderByType(mVideoFormat.getString(MediaFormat.KEY_MIME));
            mVideoCodec.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start, as MediaCodec
            // requires.
            mInputSurface = mVideoCodec.createInputSurface();
            mVideoCodec.start();
            // An audio encoder that fails to open makes prepare return false as well. In that case
            // no GL thread is started.
            if (mAudioFormat != null) mAudioOperation = new AudioOperation(mAudioFormat);
        } catch (Exception e) {
            TLog.e(e, "TuSdkMediaFileEncoder: can't open the encoders");
            return false;
        }
        // A null shared context becomes EGL_NO_CONTEXT, so nothing is shared.
        final EGLContext share = shareContext == null ? EGL14.EGL_NO_CONTEXT : shareContext;
        mGLThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runGLThread(share);
            }
        }, "TuSdkMediaFileEncoder");
        mGLThread.start();
        return true;
    }

    /** Asks the GL thread to draw the frame of this time (microseconds). */
    public void requestVideoRender(long timeUs) {
        // The queue is unbounded, so a request never blocks. Times still queued when the end is
        // signalled are not drawn.
        mRenderRequests.add(timeUs);
    }

    public void requestVideoKeyFrame() {
        if (mVideoCodec == null) return;
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mVideoCodec.setParameters(params);
    }

    /** No more frames: the GL thread finishes the file after the current frame. */
    public void signalVideoEndOfInputStream() {
        // The GL thread sees this within one 100 ms poll, or after the frame it is drawing.
        mVideoEndRequested = true;
    }

    /** The written file. */
    public TuSdkMediaDataSource getOutputDataSource() {
        return new TuSdkMediaDataSource(mOutputPath);
    }

    /** Deletes the temporary file when it is still there. */
    public void cleanTemp() {
        if (mTempFile.exists() && !mTempFile.delete()) TLog.w("TuSdkMediaFileEncoder: can't delete %s", mTempFile);
    }

    /**
     * Stops the encoding (the file is not finished; its temp file is deleted) and waits for the
     * encoding thread to end, so the caller may then release what that thread draws.
     */
    public void stop() {
        // The flag is set before the interrupt, so the woken GL thread takes the stop path.
        mStopped = true;
        if (mGLThread == null) return;
        mGLThread.interrupt();
        // Called from the GL thread itself, for example from a listener, joining would wait
        // forever, so it only returns.
        if (Thread.currentThread() == mGLThread) return;
        try {
            mGLThread.join();
        } catch (InterruptedException e) {
            // The caller's interrupt status is restored, since join was cut short.
            Thread.currentThread().interrupt();
        }
    }

    private void runGLThread(EGLContext share) {
        Exception error = null;
        try {
            // EGL is set up on this thread and made current here, so every draw for the video must
            // run on this thread.
            setupEGL(share);
            // The surface listener gets null for the GL arguments, then the output size.
            mSurfaceListener.onSurfaceCreated(null, null);
            TuSdkSize size = getOutputSize();
            mSurfaceListener.onSurfaceChanged(null, size.width, size.height);
            while (!mStopped && !mVideoEndRequested) {
                // The 100 ms poll rechecks both flags at least that often, even when no frames are
                // requested.
                Long timeUs = mRenderRequests.poll(100, TimeUnit.MILLISECONDS);
                if (timeUs == null) continue;
                mSurfaceListener.onEncoderDrawFrame(timeUs, false);
                // Video output is drained without waiting after each frame, so the encoder does
                // not fill up during recording.
                drain(mVideoCodec, false, false);
            }
            // A stopped encoding skips finishing. The finally block releases everything and
            // deletes the temp file, and because of this return neither listener's
            // onEncoderCompleted is called.
            if (mStopped) return;
            mVideoCodec.signalEndOfInputStream();
            // Video is ended and drained to its end-of-stream buffer before audio is finished.
            drain(mVideoCodec, false, true);
            // Once finish runs, later PCM written through the audio operation is accepted with 1
            // and dropped.
            if (mAudioOperation != null) mAudioOperation.finish();
            // The muxer must stop before the rename, so the file is complete when it appears at
            // the output path.
            mMuxer.stop();
            // A failed rename is reported to the listeners as the error.
            if (!mTempFile.renameTo(new File(mOutputPath))) throw new IllegalStateException("can't write " + mOutputPath);
        } catch (InterruptedException e) {
            // Only stop interrupts this thread, so this ends like the stopped path, with no
            // completion reported.
            return;
        } catch (Exception e) {
            TLog.e(e, "TuSdkMediaFileEncoder: encoding failed");
            // After an error, the temp file is deleted only if stop was also called. Otherwise
            // cleanTemp is left to the caller.
            error = e;
        } finally {
            // This runs before EGL is released, so the listener can still free GL objects in the
            // current context.
            if (mSurfaceListener != null) mSurfaceListener.onSurfaceDestory(null);
            releaseCodecs();
            releaseEGL();
            if (mStopped) cleanTemp();
        }
        // Completion is reported on the GL thread after everything is released, with a null error
        // on success.
        if (mSurfaceListener != null) mSurfaceListener.onEncoderCompleted(error);
        if (mListener != null) mListener.onEncoderCompleted(error);
    }

    private void setupEGL(EGLContext share) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
        // The config is RGBA 8888 for OpenGL ES 2, marked recordable so it can draw into an
        // encoder's input surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is requested and used.
        EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, count, 0);
        // Sharing with the given context lets frames use textures created on another thread's
        // context.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], share, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface sits on the encoder's input surface, so each swap posts a frame to
        // the video encoder.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface, new int[]{EGL14.EGL_NONE}, 0);
        // The thrown exception reaches runGLThread's catch and is reported as the encoding error.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) throw new IllegalStateException("eglMakeCurrent failed");
    }

    private void releaseEGL() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) return;
        // The context and surface are unbound first, so they can be destroyed.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);
        // Resetting the display makes a second call do nothing, and makes later swapBuffers calls
        // return false.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    }

    private void releaseCodecs() {
        if (mVideoCodec != null) {
            try {
                // stop throws IllegalStateException when the codec is not running. This is logged,
                // and the codec is still released.
                mVideoCodec.stop();
            } catch (IllegalStateException e) {
                TLog.w("TuSdkMediaFileEncoder: %s", e.getMessage());
            }
            mVideoCodec.release();
            mVideoCodec = null;
        }
        if (mInputSurface != null) mInputSurface.release();
        if (mAudioOperation != null) mAudioOperation.release();
        // After a successful end this does nothing, because the muxer has already stopped. On the
        // stop or error path it closes the partial temp file.
        if (mMuxer != null) mMuxer.stop();
        if (mMediaSync != null) mMediaSync.release();
    }

    /**
     * Writes an encoder's output (the audio's through the sync when there is one); at the end waits
     * (a bounded time) for its last buffer.
     */
    private void drain(MediaCodec codec, boolean audio, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int empty = 0;
        while (true) {
            // During recording this returns at the first empty poll. At the end it waits up to
            // TIMEOUT_US per poll.
            int out = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // Adding the last expected track starts the muxer, which then writes the samples
                // it held.
                if (!audio) mVideoTrack = mMuxer.addTrack(format);
                else {
                    mAudioTrack = mMuxer.addTrack(format);
                    // The audio encoder's actual output format is passed on to the sync as well.
                    if (mMediaSync != null) mMediaSync.getAudioEncodecSync().syncAudioEncodecInfo(new TuSdkAudioInfo(format));
                }
                continue;
            }
            if (out < 0) {
                // Example: at the end, 50 empty polls in a row, about 0.5 s, stop the wait even
                // without an end-of-stream buffer.
                if (!endOfStream || ++empty >= DRAIN_TRIES) return;
                continue;
            }
            // The count restarts whenever output arrives, so only consecutive empty polls count.
            empty = 0;
            int track = audio ? mAudioTrack : mVideoTrack;
            // Codec config buffers are not written as samples, because the track's format already
            // carries them. Output before the track exists is dropped.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && track >= 0) {
                ByteBuffer output = codec.getOutputBuffer(out);
                // With a sync present, the sync gets the muxer and track and writes the audio
                // sample itself.
                if (audio && mMediaSync != null) mMediaSync.getAudioEncodecSync().syncAudioEncodecOutputBuffer(mMuxer, track, output, info);
                else mMuxer.writeSampleData(track, output, info);
            }
            // The buffer goes back to the encoder only after the muxer has written or copied it.
            codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    /** The video encoder's input surface on the GL thread. */
    private class VideoEncoder implements TuSdkEncodeSurface {
        @Override
        public void newFrameReadyInGLThread(long frameTimeNs) {
            // The surface render draws first and the watermark after it, both at the output size.
            if (mSurfaceRender != null) mSurfaceRender.onDrawFrameInGLThread(frameTimeNs, getOutputSize());
            if (mWatermark != null) mWatermark.drawInGLThread(frameTimeNs, getOutputSize());
        }

        @Override
        public boolean swapBuffers(long frameTimeNs) {
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) return false;
            // The frame's time in nanoseconds is attached to the frame that eglSwapBuffers sends
            // to the encoder.
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, frameTimeNs);
            boolean swapped = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Nanoseconds become microseconds, for example 33,333,333 ns becomes 33333 µs. Size 0
            // marks an info that carries only the time.
            info.set(0, 0, frameTimeNs / 1000, 0);
            // Both listeners hear of the frame even when the swap failed; only the returned flag
            // tells the difference.
            if (mSurfaceListener != null) mSurfaceListener.onEncoderUpdated(info);
            if (mListener != null) mListener.onEncoderUpdated(info);
            return swapped;
        }
    }

    /** The AAC encoder fed with PCM. */
    private class AudioOperation implements TuSdkAudioEncodecOperation {
        private final MediaCodec mCodec;
        /**
         * Set by finish or release, after which written PCM is accepted and discarded.
         */
        private boolean mEnded;

        AudioOperation(MediaFormat format) throws Exception {
            mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        }

        @Override
        public synchronized int writeBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Returning 1 after the end makes callers stop retrying a buffer that will never be
            // taken.
            if (mEnded) return 1;
            // The render sees the buffer on every call, so a buffer retried after a 0 is passed to
            // it again.
            if (mAudioRender != null) mAudioRender.onAudioSliceRender(buffer, info);
            // Waits up to 10 ms for a free input buffer.
            int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                // With no room, the encoder's output is drained to free it and 0 asks the caller
                // to try again.
                drain(mCodec, true, false);
                return 0;
            }
            ByteBuffer input = mCodec.getInputBuffer(in);
            input.clear();
            // Example: 8192 bytes pending and a 4096-byte input buffer queue 4096 and return 0.
            // The next call queues the other 4096 and returns 1.
            int size = Math.min(buffer.remaining(), input.remaining());
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + size);
            input.put(part);
            // Every part of one buffer is queued with the same presentation time from info.
            mCodec.queueInputBuffer(in, 0, size, info.presentationTimeUs, 0);
            // The caller's position advances past what was queued, so a retry continues where this
            // call stopped.
            buffer.position(buffer.position() + size);
            // Output is drained without waiting after each input.
            drain(mCodec, true, false);
            return buffer.hasRemaining() ? 0 : 1;
        }

        synchronized void finish() {
            if (mEnded) return;
            mEnded = true;
            int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
            // End of stream is an empty input buffer. If none frees up within 10 ms none is
            // queued, and the drain below ends after its empty tries.
            if (in >= 0) mCodec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(mCodec, true, true);
        }

        synchronized void release() {
            // Marking the end first makes later writeBuffer calls return 1 instead of touching the
            // released codec.
            mEnded = true;
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                TLog.w("TuSdkMediaFileEncoder: %s", e.getMessage());
            }
            mCodec.release();
        }
    }
}
