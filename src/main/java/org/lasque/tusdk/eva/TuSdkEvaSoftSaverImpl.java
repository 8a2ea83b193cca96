/*
 * Saves an effect template to a video file with a software encoder. Each frame is drawn offscreen
 * through an asset manager and receiver, its RGBA pixels are read back, and they are handed to a
 * file encoder. Decoded sound is resampled and written to the same encoder. Callers set the asset
 * manager, options and output path before calling run, which opens the encoder and starts the
 * render context. Video and audio each stop at the receiver's duration, flush their stream and set
 * a flag, and whichever side finds both flags set stops the encoder. Progress runs from 0 to 0.5
 * during loading and from 0.5 to 1 as frames are rendered.
 */
package org.lasque.tusdk.eva;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.encodec.TuSdkCodecFileEnCoder;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.tusdk.context.TuSdkEvaSoftSaverContext;
import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResample;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioResampleHardImpl;
import org.lasque.tusdk.core.media.codec.extend.TuSdkMediaFormat;
import org.lasque.tusdk.core.media.codec.sync.TuSdkAudioResampleSync;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCorpBuilder;
import org.lasque.tusdk.core.seles.extend.SelesVerticeCoordinateCropBuilderImpl;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 软件编码特效视频存储器
 */
public class TuSdkEvaSoftSaverImpl implements TuSdkEvaSaver
{
    private TuSdkEvaReceiver receiver;
    private TuSdkEvaAssetManagerImpl assetManager;
    private final SelesVerticeCoordinateCorpBuilder cropBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);

    /**
     * Set by the video side and the audio side, and each side reads both flags, so they are
     * volatile to make one side's write visible to the other.
     */
    private volatile boolean videoFinished = false;
    private volatile boolean audioFinished = false;
    /**
     * Holds one frame as width*height ints; each int receives the four RGBA bytes of one pixel.
     * For example, 720x1280 needs 921600 ints. The buffer is reused for every frame.
     */
    private IntBuffer pixelBuffer;
    private String outputFilePath;

    private AudioDecodecRender audioDecodecRender = new AudioDecodecRender();

    private TuSdkEvaSaverOptions saveOptions;
    protected TuSdkMediaProgress progress;
    private SaveRender saveRender;
    private TuSdkAudioInfo outputAudioInfo;

    /**
     * Totals logged when video is flushed. renderTimeMs covers only the glReadPixels call, and
     * encodeTimeMs covers only the video frame write.
     */
    private long renderTimeMs = 0;
    private long encodeTimeMs = 0;

    private TuSdkEvaSoftSaverContext saverContext;

    public void setAssetManager(TuSdkEvaAssetManager assetManager)
    {
        // A null argument is ignored and leaves any earlier manager in place.
        if (assetManager == null) return;

        try
        {
            // The saver works on its own copy of the manager, built with the load-progress
            // callback. It is rewound to the start, and its decoded audio goes to
            // audioDecodecRender. run reads the input size from this copy, so it needs this step
            // to have succeeded.
            this.assetManager = ((TuSdkEvaAssetManagerImpl) assetManager).createSelf(assetLoadCallback);
            this.assetManager.seek(0);
            this.assetManager.setAudioDecodecCallback(audioDecodecRender);
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    public void setSaveOptions(TuSdkEvaSaverOptions saveOptions)
    {
        this.saveOptions = saveOptions;
    }

    public void setOutputFilePath(String outputFilePath)
    {
        this.outputFilePath = outputFilePath;
    }

    public boolean run(TuSdkMediaProgress progress)
    {
        this.progress = progress;
        this.cropBuilder.setOutputSize(this.assetManager.getInputSize());
        SelesVerticeCoordinateCorpBuilder textureCoordinateBuilder = new SelesVerticeCoordinateCropBuilderImpl(false);
        textureCoordinateBuilder.setEnableClip(false);

        receiver = new TuSdkEvaReceiver();
        receiver.setEvaAssetManager(assetManager);
        receiver.setTextureCoordinateBuilder(textureCoordinateBuilder);
        receiver.setOnFrameAvailableListener(new TuSdkEvaReceiver.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(long frameTime)
            {
                // Once video has finished, later frames are dropped, so the flush and stop below
                // run only once.
                if (videoFinished) return;

                if (frameTime >= receiver.getDurationNN()) {
                    videoFinished = true;

                    TLog.e("[debug] flushVideo : render %s --- encode %s", renderTimeMs, encodeTimeMs);

                    fileEncoder.flushVideo();
                    // With no sound layer, or no sound decoded, no audio format has arrived and the
                    // audio side never finishes: the file ends with the video.
                    if (audioDecodecRender.audioInfo == null) audioFinished = true;
                    // This is the same both-finished check as on the audio side. If audio is still
                    // running, the encoder is left open for it, and the audio side reports completion.
                    if (videoFinished && audioFinished)
                    {
                        fileEncoder.stop();
                        reportCompleted();
                    }

                    // The render loop stops when video ends even if audio is still being written.
                    saverContext.stop();
                }
            }
        });
        receiver.loadResource();

        TuSdkCodecMediaFormat encodecFormat = new TuSdkCodecMediaFormat();
        encodecFormat.vBitRate = saveOptions.getBitrate() / 4;
        encodecFormat.vRational = saveOptions.getFps();
        encodecFormat.frameRate = saveOptions.getFps();
        // An interval of 1 is passed to the encoder as -1; any other interval is passed unchanged.
        encodecFormat.gopSize = saveOptions.getIFrameInterval() == 1 ? -1 : saveOptions.getIFrameInterval();
        encodecFormat.pixelFmt = 0;
        encodecFormat.width = this.assetManager.getInputSize().width;
        encodecFormat.height = this.assetManager.getInputSize().height;
        outputAudioInfo = new TuSdkAudioInfo(
                TuSdkMediaFormat.buildSafeAudioEncodecFormat(44100, 1, 96 * 1000, 2));
        // 96000 bit/s, the same audio bitrate given to the format builder above.
        encodecFormat.aBitRate = 96 * 1000;
        encodecFormat.sampleRate = outputAudioInfo.sampleRate;
        encodecFormat.channelCount = outputAudioInfo.channelCount;
        encodecFormat.sampleFmt = outputAudioInfo.bitWidth;
        encodecFormat.aRational = outputAudioInfo.sampleRate;
        encodecFormat.syncParams();

        fileEncoder = new TuSdkCodecFileEnCoder();
        int ret = fileEncoder.initFileEnCodec(TuSdkCodecMediaEnums.AVStreamType.AV_ALL_STREAM, encodecFormat,
                this.outputFilePath);
        fileEncoder.setInputAudioFormat(outputAudioInfo.channelCount, outputAudioInfo.sampleRate, 1);
        // On a nonzero result run returns false, before the pixel buffer and render context are
        // created.
        if (ret != 0)
        {
            TLog.e("[debug] init encodec : %s", ret);
            return false;
        }

        pixelBuffer = IntBuffer.allocate(this.assetManager.getInputSize().width * this.assetManager.getInputSize().height);

        saveRender = new SaveRender();

        saverContext = new TuSdkEvaSoftSaverContext(this.assetManager.getInputSize());
        saverContext.setRender(saveRender);
        // The manager starts playing before the render context starts, so the first draw has a
        // playing source.
        assetManager.play();

        saverContext.start();

        return true;
    }

    /**
     * Safe to call before run: each part is checked or released only if it was created.
     */
    public void stop(){
        if (saverContext != null){
            saverContext.stop();
        }
        audioDecodecRender.release();
        if (fileEncoder != null){
            fileEncoder.stop();
            fileEncoder.destroy();
        }
    }

    private TuSdkCodecFileEnCoder fileEncoder;
    /**
     * Guarded by reportCompleted's lock, so the first caller reports and a second finds it already
     * set.
     */
    private boolean completed = false;

    /**
     * Called by the side that finishes last, after the encoder has stopped. Both sides may find
     * both finished at once, so completion is reported only once.
     */
    private synchronized void reportCompleted()
    {
        if (completed) return;
        completed = true;
        if (progress != null)
        {
            progress.onCompleted(null, new TuSdkMediaDataSource(outputFilePath), 0);
        }
    }

    public TuSdkAudioInfo getOutputAudioInfo()
    {
        return outputAudioInfo;
    }

    class AudioDecodecRender implements TuSdkAudioResampleSync, TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback
    {
        private TuSdkAudioInfo audioInfo;
        private TuSdkAudioResample resample;

        @Override
        public void outputFormatChanged(MediaFormat mediaFormat)
        {
            audioInfo = new TuSdkAudioInfo(mediaFormat);
            // The resampler is built once, on the first format. Later format changes replace
            // audioInfo but leave the resampler as first set. The resampler's output comes back
            // through syncAudioResampleOutputBuffer, because it is given this object as its sync.
            if (resample == null)
            {
                this.resample = new TuSdkAudioResampleHardImpl(getOutputAudioInfo());
                resample.setMediaSync(this);
                resample.reset();
                resample.changeFormat(audioInfo);
            }
        }

        @Override
        public void outputBuffer(ByteBuffer buff, MediaCodec.BufferInfo info)
        {
            // Buffers that arrive before run has created the receiver, or before a format has set
            // up the resampler, are dropped.
            if (receiver == null) return;
            if (this.resample == null) return;
            // The end of the sound has no samples to resample: it goes straight to the finish check.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                syncAudioResampleOutputBuffer(buff, info);
                return;
            }

            this.resample.queueInputBuffer(buff, info);
        }

        @Override
        public void syncAudioResampleOutputBuffer(ByteBuffer outBuffer, MediaCodec.BufferInfo info)
        {
            // Buffers that arrive after the flush are ignored, so flushAudio is called only once.
            if (audioFinished) return;

            // The presentation time is multiplied by 1000 before comparing with
            // receiver.getDurationNN(). Once it is reached, or the sound ends before it, audio is
            // flushed and no further audio frames are written.
            if (info.presentationTimeUs * 1000 >= receiver.getDurationNN()
                    || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                audioFinished = true;
                TLog.e("[debug] flushAudio");
                fileEncoder.flushAudio();
                if (videoFinished && audioFinished)
                {
                    fileEncoder.stop();
                    reportCompleted();
                }
                return;
            }

            // Only the valid bytes, from offset to offset+size, are copied into a fresh array for
            // the encoder.
            outBuffer.position(info.offset);
            outBuffer.limit(info.offset + info.size);
            byte[] frameArray = new byte[info.size];
            outBuffer.get(frameArray, 0, info.size);

            // The resampler has converted the samples to the output rate.
            fileEncoder.writeAudioFrameByByteBuff(frameArray, outputAudioInfo.sampleRate, 0, info.size,
                    outputAudioInfo.bitWidth);
        }

        public void release()
        {
            // The resampler is absent if no audio format ever arrived.
            if (this.resample != null)
            {
                this.resample.release();
            }
        }
    }

    class SaveRender implements GLSurfaceView.Renderer
    {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // The receiver's GL resources are created here because this method runs on the render
            // context's GL thread.
            receiver.initInGLThread();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {

        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            if (videoFinished) return;

            // The asset manager draws into the receiver, and glFinish waits for those drawing
            // commands to complete before the pixels are read back.
            assetManager.draw(false, receiver);
            receiver.newFrameReadyInGLThread(0);
            GLES20.glFinish();

            // The buffer is rewound because the same buffer is refilled for every frame.
            pixelBuffer.position(0);

            // 渲染时间
            long t = System.currentTimeMillis();
            GLES20.glReadPixels(0, 0, assetManager.getInputSize().width, assetManager.getInputSize().height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            renderTimeMs += System.currentTimeMillis() - t;

            // *********** soft save ************
            t = System.currentTimeMillis();
            // frameIndex is post-incremented, so the first frame is written with index 0 and
            // progress is then reported with 1, the count of frames written so far.
            fileEncoder.writeVideoFrameByIntBuff(pixelBuffer.array(), assetManager.getInputSize().width,
                    assetManager.getInputSize().height, frameIndex++);
            encodeTimeMs += System.currentTimeMillis() - t;

            receiver.onNativeNewFrameReady(System.nanoTime());

            // 设置进度
            reportProgress(frameIndex);
        }
    }

    private void reportProgress(int currentFrame)
    {
        // The fraction of frames written is capped at 1 and then mapped into the second half of
        // progress. For example, with 60 total frames, 30 written gives 0.5, reported as 0.75.
        // With 90 written the fraction caps at 1, reported as 1.0.
        final float progressValue = currentFrame / (float) receiver.getTotalFrames() > 1 ? 1
                : currentFrame / (float) receiver.getTotalFrames();

        // The callback is posted through ThreadHelper rather than called directly on the render
        // thread.
        ThreadHelper.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (progress != null)
                {
                    progress.onProgress(progressValue / 2 + 0.5f, new TuSdkMediaDataSource(outputFilePath), 0, 1);
                }
            }
        });
    }

    private TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback assetLoadCallback = new TuSdkEvaAssetManager.TuSdkEvaAssetLoadCallback()
    {
        @Override
        public void onPrepareLoad()
        {

        }

        @Override
        public void onLoaded()
        {

        }

        @Override
        public void onLoadProgerssChanged(final float progress)
        {
            // Load progress fills the first half of the range: 0.4 loaded is reported as 0.2. It
            // is posted through ThreadHelper in the same way as frame progress.
            ThreadHelper.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (TuSdkEvaSoftSaverImpl.this.progress != null)
                    {
                        TuSdkEvaSoftSaverImpl.this.progress.onProgress(progress / 2, new TuSdkMediaDataSource(outputFilePath), 0, 1);
                    }
                }
            });
        }
    };
    /**
     * Counts frames written. It is read and advanced only in onDrawFrame, and reportProgress
     * receives its value.
     */
    private int frameIndex = 0;

}
