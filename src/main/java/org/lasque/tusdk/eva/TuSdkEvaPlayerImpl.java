/*
 * Plays an effects resource. The asset manager decodes its video and audio, the receiver turns
 * decoded frames into textures for a SelesView, and decoded audio buffers are written to an
 * AudioTrack. load() prepares the resources on a background thread under the shared lock and then
 * sets resourceLoaded; play, pause and the renderer do nothing until that flag is set. The GL
 * renderer draws one frame per request and reports progress, and the frame-available listener
 * keeps playback inside the optional time range by looping back to its start. setDisplayContent
 * must run before seek, and load must finish before play.
 */
package org.lasque.tusdk.eva;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioTrackImpl;
import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVTimeRange;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.seles.output.SelesView;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 特效播放器
 */
public class TuSdkEvaPlayerImpl implements TuSdkEvaPlayer
{

    /** 特效播放渲染器 */
    private EvaRenderer renderer = new EvaRenderer();

    /** 播放显示容器 */
    private ViewGroup displayContainer;
    /** 特效渲染显示容器 */
    private SelesView selesView;
    
    /** 现频资源更新 */
    private TuSdkEvaReceiver evaReceiver;
    
    /** 音频AudioTrack */
    private TuSdkAudioTrackImpl audioTrack;

    /**  特效资源管理器 */
    private TuSdkEvaAssetManagerImpl assetManager;
    
    /**
     * Built with clipping disabled and handed to the receiver as its texture coordinate builder.
     */
    private SelesVerticeCoordinateCorpBuilder cropBuilder;

    /**
     * The thread that ran the latest load(); release() interrupts it if it is still alive.
     */
    private Thread playbackThread;
    /** 资源是否加载完毕 */
    private volatile boolean resourceLoaded = false;

    /** 是否暂停 */
    private volatile boolean paused = false;
    
    /** 是否跳帧 */
    private volatile boolean seekPending;

    /** 播放进度回调监听器 */
    private TuSdkEvaPlayerProgressListener progressListener;

    /**
     * Serializes setDisplayContent, the body of load, play and the teardown in release, so loading
     * and releasing never overlap.
     */
    private final Object lock = new Object();

    /**
     * Range in microseconds that is played and looped; when it is null, play() fills it with the
     * whole resource.
     */
    private AVTimeRange timeRange;


    /**
     * 特效播放器
     *
     * @param evaResPath 特效资源路径
     */
    public TuSdkEvaPlayerImpl(String evaResPath)
    {
        this.evaReceiver = new TuSdkEvaReceiver();
        this.assetManager = new TuSdkEvaAssetManagerImpl(evaResPath);
        this.audioTrack = new TuSdkAudioTrackImpl();
        
        // Decoded audio format changes and buffers reach the audio track through this callback.
        this.assetManager.setAudioDecodecCallback(audioDecodecCallback);
        this.cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        this.cropBuilder.setEnableClip(false);
        this.evaReceiver.setOnFrameAvailableListener(frameAvailableListener);
        this.evaReceiver.setTextureCoordinateBuilder(cropBuilder);
        this.evaReceiver.setEvaAssetManager(assetManager);
        
        resourceLoaded = false;
    }
    
    /**
     * Same wiring as the single-argument constructor, but also passes the display quality to both
     * the receiver and the asset manager.
     */
    public TuSdkEvaPlayerImpl(TuSdkEvaDisplaySizeCalc.DisplayQuality displayQuality, String evaResPath)
    {
        this.evaReceiver = new TuSdkEvaReceiver();
        this.assetManager = new TuSdkEvaAssetManagerImpl(evaResPath);
        this.evaReceiver.setDisplayQuality(displayQuality);
        this.assetManager.setDisplayQuality(displayQuality);
        this.audioTrack = new TuSdkAudioTrackImpl();
    
        this.assetManager.setAudioDecodecCallback(audioDecodecCallback);
        this.cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        this.cropBuilder.setEnableClip(false);
        this.evaReceiver.setOnFrameAvailableListener(frameAvailableListener);
        this.evaReceiver.setTextureCoordinateBuilder(cropBuilder);
        this.evaReceiver.setEvaAssetManager(assetManager);
    
        resourceLoaded = false;
    }

    @Override
    public void setDisplayContent(ViewGroup view) {
        // Each call creates a new SelesView, registers it as a target of the receiver and adds it
        // to the given container; the view must not be null because its context is read.
        synchronized (lock) {
            this.displayContainer = view;
            this.selesView = new SelesView(view.getContext());
            selesView.setFillMode(SelesView.SelesFillModeType.PreserveAspectRatioAndFill);
            evaReceiver.addTarget(selesView);
            selesView.setRenderer(renderer);
            displayContainer.addView(selesView);
        }
    }

    @Override
    public SelesView getSelesView() {
        return selesView;
    }

    @Override
    public void load() {
        // Each call starts a new thread and replaces the stored reference, so release() can
        // interrupt only the most recent one.
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    // A release() that came first has interrupted this thread and released everything.
                    if (Thread.currentThread().isInterrupted()) return;
                    assetManager.load();
                    assetManager.reset();
                    evaReceiver.reset();
                    evaReceiver.loadResource();
                    resourceLoaded = true;
                }
            }
        });
    
        playbackThread.start();
    }

    @Override
    public TuSdkEvaAssetManagerImpl getAssetManager() {
        return assetManager;
    }

    @Override
    public void setDisplayTimeRange(AVTimeRange range) {
        this.timeRange = range;
    }

    @Override
    public void play() {
        synchronized (lock) {
            if (!resourceLoaded) {
                TLog.w("resource load is not completed.");
                return;
            }
    
            // The asset duration times 1000 gives the microsecond units of AVTimeRange, so the
            // default range covers the whole resource.
            if(timeRange == null) {
                timeRange = AVTimeRange.AVTimeRangeMake(0,(long)(assetManager.getDuration() * 1000));
            }
    
            // After the end is reached, playback restarts at the range start. startUs times 1000
            // gives nanoseconds, and dividing by the nanosecond duration gives a fraction: a start
            // of 2,000,000 us in a 10 s resource gives 2e9 / 1e10 = 0.2.
            if(evaReceiver.getProgress() >= 1.f) {
                seek((float) (timeRange.startUs() * 1000) / evaReceiver.getDurationNN());
                evaReceiver.reset();
            }
    
            // After a seek, audio and decoder buffers still hold data from the old position, so
            // they are flushed before output resumes.
            if (seekPending) {
                audioTrack.flush();
                assetManager.flush();
            }
    
            seekPending = false;
            paused = false;
    
            audioTrack.play();
            evaReceiver.play();
            assetManager.play();
        }
    }

    @Override
    public void seek(float progress)
    {
        // Pausing first stops the audio, receiver and decoder before the position changes; pause()
        // does nothing if loading has not finished.
        pause();
        
        seekPending = true;
    
        // The progress fraction becomes a frame index: duration times progress, divided by the
        // frame duration in the same unit, then truncated. For 10 s, 40 ms frames and progress 0.5
        // this gives frame 125.
        float seekP = evaReceiver.getDurationNN() * progress;
    
        seekP /= evaReceiver.getFrameDuration();
        assetManager.seek((long)seekP);
        evaReceiver.setFrameCount((long)seekP);
        evaReceiver.setProgress(progress);
        // Needs setDisplayContent to have run first, because selesView is dereferenced without a
        // check.
        selesView.requestRender();
    }

    public TuSdkEvaReceiver getEvaReceiver() {
        return evaReceiver;
    }

    @Override
    public void pause() {
        // This runs outside the lock, so it can race with load and release; it returns quietly
        // when there is nothing loaded or when the player is already paused.
        if (!resourceLoaded) {
            TLog.w("please call load on the before");
            return;
        }
        
        if (isPause()) return;
        
        paused = true;
        audioTrack.pause();
        evaReceiver.pause();
        assetManager.pause();
    }

    @Override
    public void release() {
        // Audio and decoding are stopped before rendering is disabled and the views are removed.
        if(!isPause())
            pause();
        
        if(selesView != null)  selesView.setEnableRenderer(false);
        // Removes every child of the container, not only the view this player added.
        if(displayContainer != null) displayContainer.removeAllViews();
        if(playbackThread != null && playbackThread.isAlive()) playbackThread.interrupt();
        // Waits for a running load to end, so nothing is released while it is used or marked loaded after.
        synchronized (lock) {
            if(audioTrack != null) audioTrack.release();
            if(assetManager != null) assetManager.release();
            if (evaReceiver != null) evaReceiver.release();
            // Clearing the flag makes the renderer skip drawing and makes play() refuse until
            // load() runs again.
            resourceLoaded = false;
        }
    }

    public boolean isPause() {
        return paused;
    }

    public void setVolume(float volume) {
        audioTrack.setVolume(volume);
    }

    public void setProgressListener(TuSdkEvaPlayerProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    /**
     * Runs on the GLSurfaceView render thread, so the fields it reads from other threads are
     * volatile or set beforehand.
     */
    class EvaRenderer implements GLSurfaceView.Renderer
    {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // GL objects are created here if loading has already finished, else on the first frame
            // drawn after it.
            if (resourceLoaded)
                evaReceiver.initInGLThread();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // The frame is cleared to opaque black on every draw, even while resources are still
            // loading.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            if (!resourceLoaded)
                return;
            evaReceiver.initInGLThread();
    
            // pause() returns early when the player is already paused, so the asset manager is
            // paused directly as well to make sure decoding stops at the end.
            if(evaReceiver.getProgress() >= 1.f) {
                // 播放完毕
                pause();
                assetManager.pause();
            }

            // The volatile flag is read once so that draw and syncDisplay act on the same value
            // for this frame.
            boolean seekPending = TuSdkEvaPlayerImpl.this.seekPending;

            assetManager.draw(seekPending, evaReceiver);
            
            evaReceiver.newFrameReadyInGLThread(0);
    
            // While a seek is pending, display sync is skipped so the jumped-to frame is shown
            // without timing adjustment.
            if(!seekPending) {
                evaReceiver.syncDisplay();
            }
    
            evaReceiver.onNativeNewFrameReady(evaReceiver.getCurrentTimeNN());
    
            if(progressListener != null) {
                progressListener.onProgress(Math.min(evaReceiver.getProgress(), 1.f),evaReceiver.getCurrentTimeNN(),evaReceiver.getDurationNN());
                if(timeRange != null) {
                    // Times are converted from nanoseconds to microseconds relative to the range
                    // start, and the ratio is clamped to 0..1. With start 2,000,000 us, duration
                    // 4,000,000 us and current 3e9 ns this gives 0.25, a time of 1e9 ns and a
                    // duration of 4e9 ns.
                    progressListener.onProgressWithRange(
                            Math.min(Math.max(0f,(float) (evaReceiver.getCurrentTimeNN() / 1000 - timeRange.startUs()) / timeRange.durationUs()),1f),
                            (evaReceiver.getCurrentTimeNN() / 1000 - timeRange.startUs()) * 1000,
                            timeRange.durationUs() * 1000);
                }
            }
        }
    }
    
    /**
     * Called by the receiver for each decoded frame; it either asks the view to render that frame
     * or restarts the range.
     */
    private TuSdkEvaReceiver.OnFrameAvailableListener frameAvailableListener = new TuSdkEvaReceiver.OnFrameAvailableListener()
    {
        @Override
        public void onFrameAvailable(long presentationTimeNs) {
            if(selesView == null) {
                TLog.w("%s SelesView onFrameAvailable is null !!!","TuSdkEvaPlayer");
                return;
            }
    
            // Frame times are compared in nanoseconds, range bounds in microseconds times 1000. A
            // frame outside [start, end) loops playback back to the range start and resumes play()
            // after 300 ms, unless paused or released meanwhile, instead of rendering this frame.
            if(null != timeRange && (presentationTimeNs >= timeRange.endUs() * 1000 || presentationTimeNs < timeRange.startUs() * 1000)) {
                // The range start in microseconds divided by the duration times 1000 gives the
                // same fraction that seek() expects; this path does not call pause() first.
                float progress = timeRange.startUs() / (1000 * assetManager.getDuration());
                seekPending = true;
                
                float seekP = evaReceiver.getDurationNN() * progress;
                seekP /= evaReceiver.getFrameDuration();
                
                assetManager.seek((long)seekP);
                evaReceiver.setFrameCount((long)seekP);
                evaReceiver.setProgress(progress);
    
                ThreadHelper.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!isPause()) play();
                    }
                },300);
            } else {
                // Frames inside the range trigger one render pass, which runs onDrawFrame on the
                // GL thread.
                selesView.requestRender();
            }
        }
    };
    
    private TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback audioDecodecCallback = new TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback()
    {
        
        @Override
        public void outputFormatChanged(MediaFormat format) {
            // The track is reconfigured from the new decoder format and restarted, so that buffers
            // that follow play with the right sample layout.
            TuSdkAudioInfo mTuSdkAudioInfo = new TuSdkAudioInfo(format);
    
            audioTrack.setAudioInfo(mTuSdkAudioInfo);
            audioTrack.play();
        }
    
        @Override
        public void outputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (audioTrack != null)
            {
                audioTrack.write(buffer);
            }
        }
    };
    
    /**
     * Receives progress once per drawn frame, on the render thread. onProgress covers the whole
     * resource, capped at 1. onProgressWithRange gives the clamped fraction within the time range,
     * with times relative to its start, in nanoseconds.
     */
    public interface TuSdkEvaPlayerProgressListener
    {
        void onProgress(float percentProgress, long currentTime, long duration);
        void onProgressWithRange(float percentProgress, long currentTime, long duration);
    }
}
