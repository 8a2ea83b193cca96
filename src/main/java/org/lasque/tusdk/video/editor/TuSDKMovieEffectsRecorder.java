/*
 * Turns the editor's settings into a finished video file off the main thread. startRecording runs
 * record on a new thread, which builds a Session; the Session's run calls prepare, then the encode
 * loop, and always release. The thread reads the setter fields without a lock, so they are seen
 * reliably only when set before startRecording. Stop and cancel only set volatile flags that the
 * encode loop checks once per pass, then wait for the thread to end.
 */
package org.lasque.tusdk.video.editor;
// Saves an edited video: decodes it, applies the effects with TuSDKMovieEffectsMaker, encodes and muxes it with the mixed sound.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioMixer;
import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.core.decoder.TuSDKAudioDecoderTaskManagaer;
import org.lasque.tusdk.core.decoder.TuSDKMediaDecoder;
import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.delegate.TuSDKVideoSaveDelegate;
import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;
import org.lasque.tusdk.core.media.codec.TuSdkMediaMuxer;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.egl.SelesEGL10Core;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.TuSDKMovieEditorBase;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption;
import org.lasque.tusdk.core.video.TuSDKVideoResult;

/**
 * 视频特效录制器
 * Works on its own thread with an offscreen GL context. Each frame of the decoded range goes through
 * the effects maker at its time, is cropped and scaled to the encoder size, gets the watermark, and is
 * encoded (H.264 from NV12 buffers); the mixed audio entries are encoded to AAC beside it. Progress and
 * the result go to the save delegate on the main thread. stopRecording ends the file where it is, without
 * a result call; cancelRecording deletes it.
 */
public class TuSDKMovieEffectsRecorder
{
    /**
     * Wait for decoder and audio encoder buffers, in microseconds as MediaCodec's dequeue calls
     * take it.
     */
    private static final long TIMEOUT_US = 10000;
    /** 解码帧到达纹理的最长等待 (毫秒) */
    private static final long FRAME_WAIT_MS = 50;
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";

    /**
     * Effects handed to the maker; the setter keeps the caller's list object itself, not a copy.
     */
    private List<TuSDKMediaEffectData> mMediaEffectList = new ArrayList<>();
    /**
     * Audio entries to mix; null or invalid entries are dropped in prepare.
     */
    private List<TuSDKAudioEntry> mMixAudioList = new ArrayList<>();
    private TuSDKMediaDataSource mVideoDataSource;
    private TuSDKTimeRange mTimeRange;
    private TuSDKVideoEncoderSetting mVideoEncoderSetting;
    private RectF mCropRegion;
    private Bitmap mWaterMarkImage;
    private TuSdkWaterMarkOption.WaterMarkPosition mWaterMarkPosition;
    private File mOutputFile;
    private TuSDKVideoSaveDelegate mSaveDelegate;

    private Thread mThread;
    /**
     * Volatile because the caller's thread sets them and the recorder thread polls them in encode.
     */
    private volatile boolean mStopRequested;
    private volatile boolean mCancelRequested;

    public void setMediaEffectList(List<TuSDKMediaEffectData> mediaEffectList)
    {
        mMediaEffectList = mediaEffectList;
    }

    public void setMixAudioList(List<TuSDKAudioEntry> mixAudioList)
    {
        mMixAudioList = mixAudioList;
    }

    public void setVideoDataSource(TuSDKMediaDataSource videoDataSource)
    {
        mVideoDataSource = videoDataSource;
    }

    /** 裁剪时间范围 (null: 整个视频) */
    public void setTimeRange(TuSDKTimeRange timeRange)
    {
        mTimeRange = timeRange;
    }

    /** 时间特效 (this version has only NoEffect: frames keep their pace) */
    public void setTimeEffect(TuSDKMovieEditorBase.TimeEffectMode timeEffect)
    {
    }

    /** 解码模式 (this version has only Sequence: frames in their order) */
    public void setDecoderMode(TuSDKMovieEditorBase.DecoderMode decoderMode)
    {
    }

    public void setVideoEncoderSetting(TuSDKVideoEncoderSetting videoEncoderSetting)
    {
        mVideoEncoderSetting = videoEncoderSetting;
    }

    /** 裁剪区域 (相对于画面, 0-1; null: 整个画面) */
    public void setCropRegion(RectF cropRegion)
    {
        mCropRegion = cropRegion;
    }

    public void setWaterMarkImage(Bitmap waterMarkImage)
    {
        mWaterMarkImage = waterMarkImage;
    }

    public void setWaterMarkPosition(TuSdkWaterMarkOption.WaterMarkPosition waterMarkPosition)
    {
        mWaterMarkPosition = waterMarkPosition;
    }

    public void setOutputFile(File outputFile)
    {
        mOutputFile = outputFile;
    }

    public void setSaveDelegate(TuSDKVideoSaveDelegate saveDelegate)
    {
        mSaveDelegate = saveDelegate;
    }

    /** 开始录制 */
    public synchronized void startRecording()
    {
        // A second start while a thread runs is ignored; mThread is cleared only when record
        // finishes.
        if (mThread != null) return;
        // Both flags are reset so a stop or cancel from an earlier run does not end the new one at
        // once.
        mStopRequested = false;
        mCancelRequested = false;
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                record();
            }
        }, "TuSDKMovieEffectsRecorder");
        mThread.start();
    }

    /** 停止录制 (the file holds what was encoded so far) */
    public void stopRecording()
    {
        // Blocks the caller until the recorder thread has finished release, so the file is closed
        // when this returns.
        mStopRequested = true;
        join();
    }

    /** 取消录制 (no file, no result) */
    public void cancelRecording()
    {
        // Blocks like stopRecording; record then deletes the output file and posts no result.
        mCancelRequested = true;
        join();
    }

    private void join()
    {
        Thread thread;
        // Reads mThread under the same lock that startRecording and record use to set it.
        synchronized (this)
        {
            thread = mThread;
        }
        // Returns at once when nothing runs, and when called on the recorder thread itself, which
        // would otherwise wait on itself forever.
        if (thread == null || thread == Thread.currentThread()) return;
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; the caller then returns without waiting for the thread
            // to end.
            Thread.currentThread().interrupt();
        }
    }

    private void record()
    {
        boolean done = false;
        try
        {
            // done is false when prepare found nothing to record or an exception stopped the work;
            // release has already run either way.
            done = new Session().run();
        }
        catch (IOException | RuntimeException e)
        {
            TLog.e(e, "TuSDKMovieEffectsRecorder: recording failed");
        }
        synchronized (this)
        {
            // Cleared before the result is posted, so the delegate may start a new recording from
            // onSaveResult.
            mThread = null;
        }

        if (mCancelRequested || !done)
        {
            // A cancelled or failed file is not kept; a failure still reports its (missing) file.
            if (mOutputFile != null) mOutputFile.delete();
            if (mCancelRequested) return;
        }
        // Checked after the delete step, so a stop followed by a failure still removes the file.
        if (mStopRequested) return;

        final TuSDKVideoResult result = new TuSDKVideoResult();
        result.videoPath = mOutputFile;
        // On failure the result carries the deleted path and no video info; on success the info is
        // read back from the finished file.
        result.videoInfo = done ? TuSDKVideoInfo.create(TuSDKMediaDataSource.create(mOutputFile.getPath())) : null;
        // The delegate is read when the posted task runs on the main thread, not when recording
        // ended.
        ThreadHelper.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSaveDelegate != null) mSaveDelegate.onSaveResult(result);
            }
        });
    }

    private void notifyProgress(final float progress)
    {
        // One post per rendered frame, with the frame's offset in the range divided by the range
        // length.
        ThreadHelper.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSaveDelegate != null) mSaveDelegate.onProgressChaned(progress);
            }
        });
    }

    /** 一次录制的全部资源 (on the recorder thread) */
    private class Session
    {
        /**
         * Source video metadata; its width, height and fps feed the maker and the stop timing.
         */
        private TuSDKVideoInfo mInfo;
        /**
         * Range to record, in source microseconds; output times start at 0 at mStartUs.
         */
        private long mStartUs;
        private long mEndUs;
        /**
         * Encoder frame size, used for the GL context, the target, the read-back buffers and the
         * encoder format.
         */
        private TuSdkSize mSize;

        private SelesEGL10Core mEGL;
        private TuSDKMovieEffectsMaker mMaker;
        private int mOESTexture;
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;
        /**
         * Guards mFrameArrived, which the SurfaceTexture callback sets and encodeFrame waits for
         * and clears.
         */
        private final Object mFrameLock = new Object();
        private boolean mFrameArrived;
        private SelesFramebuffer mTarget;
        private SelesGLProgram mProgram;
        private FloatBuffer mVertices;
        private FloatBuffer mCoordinates;
        /**
         * RGBA read-back of one frame: width times height times 4 bytes.
         */
        private ByteBuffer mPixels;
        /**
         * NV12 frame for the encoder: a full Y plane followed by interleaved chroma at half size,
         * width times height times 3/2 bytes.
         */
        private byte[] mYUV;

        private MediaExtractor mExtractor;
        private MediaCodec mDecoder;
        private MediaCodec mVideoEncoder;
        private MediaCodec mAudioEncoder;
        private TuSDKAudioMixer mMixer;
        /**
         * Count of audio frames queued so far; it alone sets each audio buffer's time.
         */
        private long mAudioFrames;
        private boolean mAudioInputDone;

        private TuSdkMediaMuxer mMuxer;
        /**
         * Stay -1 until each encoder reports its output format in drain.
         */
        private int mVideoTrack = -1;
        private int mAudioTrack = -1;

        /** @return true when the file was finished: the whole range, or up to a stop */
        boolean run() throws IOException
        {
            try
            {
                // A false prepare skips encode, and the finally still releases whatever prepare
                // had created.
                if (!prepare()) return false;
                return encode();
            }
            finally
            {
                release();
            }
        }

        private boolean prepare() throws IOException
        {
            mInfo = TuSDKVideoInfo.create(mVideoDataSource);
            mExtractor = TuSDKMediaDecoder.createExtractor(mVideoDataSource);
            // No info, no extractor or no output file ends the recording as failed before any
            // codec or GL work.
            if (mInfo == null || mExtractor == null || mOutputFile == null) return false;
            int track = TuSDKMediaDecoder.selectTrack(mExtractor, "video/");
            if (track < 0) return false;

            // the range: the editor's cut range, whether or not its sound is mixed
            mStartUs = 0;
            // An unknown duration (0 or less) leaves the end open, so decoder input stops only at
            // the end of the stream.
            mEndUs = mInfo.durationTimeUs > 0 ? mInfo.durationTimeUs : Long.MAX_VALUE;
            if (mTimeRange != null && mTimeRange.isValid())
            {
                mStartUs = mTimeRange.getStartTimeUS();
                // The range end never passes the video's duration; e.g. a 0-20 s cut of a 15 s
                // video records 0-15 s.
                mEndUs = Math.min(mEndUs, mTimeRange.getEndTimeUS());
            }

            // the editor fills the size and quality it leaves unset
            TuSDKVideoEncoderSetting setting = mVideoEncoderSetting;
            mSize = setting.videoSize;
            TuSDKVideoEncoderSetting.VideoQuality quality = setting.videoQuality;

            // GL: an offscreen context, the maker, the decoder's texture, and the encoder-sized target
            mEGL = SelesEGL10Core.create(mSize);
            mMaker = new TuSDKMovieEffectsMaker();
            mMaker.prepareSurface(mSize);
            mMaker.setMediaEffectList(mMediaEffectList);
            // Must run before the decoder is configured, because it creates mSurface, which the
            // decoder renders into.
            prepareGL();

            MediaFormat videoFormat = mExtractor.getTrackFormat(track);
            mDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // The decoder renders straight into mSurface, so no decoded bytes pass through this
            // code; frames reach GL through mSurfaceTexture.
            mDecoder.configure(videoFormat, mSurface, null, 0);
            mDecoder.start();
            // Seeks to the sync frame at or before mStartUs; frames decoded before mStartUs are
            // needed to reach the first frame in range and are dropped in encode.
            mExtractor.seekTo(mStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            MediaFormat encoderFormat = MediaFormat.createVideoFormat(VIDEO_MIME, mSize.width, mSize.height);
            // YUV420SemiPlanar is the layout rgbaToNV12 writes: the Y plane, then interleaved
            // chroma pairs.
            encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, quality.getBitrate());
            encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, quality.getFps());
            // An interval below 1 is raised to 1 second.
            encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, setting.mediacodecAVCIFrameInterval));
            mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            mVideoEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoEncoder.start();

            // audio: the entries decoded once, mixed over the range
            List<TuSDKAudioEntry> entries = new ArrayList<>();
            // Keeps only non-null, valid entries; the caller's list is not changed.
            for (TuSDKAudioEntry entry : mMixAudioList)
            {
                if (entry != null && entry.isValid()) entries.add(entry);
            }
            boolean hasTrunk = false;
            // If any entry reports isTrunk, the mixer gets false as its second argument.
            for (TuSDKAudioEntry entry : entries) hasTrunk |= entry.isTrunk();
            // No audio encoder is made when there are no entries or decoding fails, so the file
            // gets only a video track and audioDone starts true in encode.
            if (!entries.isEmpty() && new TuSDKAudioDecoderTaskManagaer().decode(entries))
            {
                mMixer = new TuSDKAudioMixer(entries, !hasTrunk);
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE, TuSDKAudioDecoderTaskManagaer.CHANNELS);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();
            }

            File dir = mOutputFile.getParentFile();
            // Creates missing parent folders; the result of mkdirs is not checked.
            if (dir != null) dir.mkdirs();
            // The muxer is told the track count, 1 or 2, matching the encoders that will report
            // output formats in drain.
            mMuxer = new TuSdkMediaMuxer(mOutputFile.getPath(), mAudioEncoder == null ? 1 : 2);
            return true;
        }

        private void prepareGL()
        {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mOESTexture = ids[0];
            // Decoded frames arrive as an external OES texture, so it is bound with
            // GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOESTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            mSurfaceTexture = new SurfaceTexture(mOESTexture);
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
            {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture)
                {
                    // The listener can run on another thread, so the flag is set and waiters are
                    // woken under mFrameLock.
                    synchronized (mFrameLock)
                    {
                        mFrameArrived = true;
                        mFrameLock.notifyAll();
                    }
                }
            });
            mSurface = new Surface(mSurfaceTexture);

            mTarget = new SelesFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, mSize, 0, null);
            mProgram = SelesContext.linkedProgram(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER);
            // the crop region of the processed frame, whose rows run bottom up
            RectF crop = mCropRegion == null ? new RectF(0, 0, 1, 1) : mCropRegion;
            mVertices = SelesFilter.buildBuffer(SelesFilter.imageVertices);
            // Example: a crop of top 0.25, bottom 0.75 samples y from 1-0.75 = 0.25 to 1-0.25 =
            // 0.75, and left 0.1, right 0.9 samples x from 0.1 to 0.9, stretched over the whole
            // target.
            mCoordinates = SelesFilter.buildBuffer(new float[] { crop.left, 1 - crop.bottom, crop.right, 1 - crop.bottom,
                    crop.left, 1 - crop.top, crop.right, 1 - crop.top });
            // Direct and in native order, as glReadPixels writes into it; e.g. a 720x1280 frame
            // needs 3,686,400 bytes here and 1,382,400 in mYUV.
            mPixels = ByteBuffer.allocateDirect(mSize.width * mSize.height * 4).order(ByteOrder.nativeOrder());
            mYUV = new byte[mSize.width * mSize.height * 3 / 2];
        }

        private boolean encode() throws IOException
        {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, decoderDone = false;
            // With no audio encoder the loop waits only for the video encoder's end of stream.
            boolean videoDone = false, audioDone = mAudioEncoder == null;
            // audioEndUs is in output time, the length of the range; a stop may shorten it.
            long lastVideoUs = 0, audioEndUs = mEndUs - mStartUs;

            while (!videoDone || !audioDone)
            {
                if (mCancelRequested) return false;
                // Runs once: setting decoderDone stops both further decoder output and a second
                // end signal.
                if (mStopRequested && !decoderDone)
                {
                    // end the file here: the encoders get their end of stream, the audio where the video ends
                    decoderDone = true;
                    signalVideoEnd();
                    // Lets audio run one frame past the last video frame; e.g. at 30 fps with the
                    // last frame at 2,000,000 us the audio ends at 2,033,333 us, and Math.max
                    // keeps an fps of 0 from dividing by zero.
                    audioEndUs = Math.min(audioEndUs, lastVideoUs + 1000000L / Math.max(1, mInfo.fps));
                }

                // Feeds at most one sample per pass until the end-of-stream buffer has been
                // queued.
                if (!inputDone) inputDone = queueDecoderInput();

                if (!decoderDone)
                {
                    int index = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0)
                    {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        long pts = info.presentationTimeUs;
                        // Frames before mStartUs, decoded only to reach the first frame in range,
                        // are released without rendering and never encoded.
                        boolean render = !end && pts >= mStartUs;
                        // Releasing with render true sends the frame to mSurface, which fires the
                        // onFrameAvailable callback that encodeFrame waits for.
                        mDecoder.releaseOutputBuffer(index, render);
                        if (render)
                        {
                            lastVideoUs = pts - mStartUs;
                            encodeFrame(pts, lastVideoUs);
                            // Progress is output time over the range length; e.g. 3 s into a 12 s
                            // range gives 0.25, capped at 1.
                            notifyProgress(Math.min(1, lastVideoUs / (float) Math.max(1, mEndUs - mStartUs)));
                        }
                        if (end)
                        {
                            decoderDone = true;
                            signalVideoEnd();
                        }
                    }
                }

                if (mAudioEncoder != null && !mAudioInputDone)
                    queueAudioInput(decoderDone ? Long.MAX_VALUE : lastVideoUs, audioEndUs);

                // |= keeps done true, since a later drain returns false once the encoder has
                // nothing more.
                videoDone |= drain(mVideoEncoder, true, info);
                if (mAudioEncoder != null) audioDone |= drain(mAudioEncoder, false, info);
            }
            return true;
        }

        /** 送入一个视频样本; true once the end of the range is queued */
        private boolean queueDecoderInput()
        {
            int index = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) return false;
            long sampleTime = mExtractor.getSampleTime();
            // A sample at or after mEndUs, or no sample left (time -1), ends the input; e.g. with
            // mEndUs at 5 s a sample at 5.0 s is not decoded.
            int size = sampleTime < 0 || sampleTime >= mEndUs ? -1 : mExtractor.readSampleData(mDecoder.getInputBuffer(index), 0);
            if (size < 0)
            {
                mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
            mDecoder.queueInputBuffer(index, 0, size, sampleTime, 0);
            // Advances only after a sample was queued, so when no input buffer is free the same
            // sample is retried next pass.
            mExtractor.advance();
            return false;
        }

        /** 一帧: effects at its time, crop and scale, read back, watermark, encode */
        private void encodeFrame(long sourceUs, long outputUs)
        {
            synchronized (mFrameLock)
            {
                // Waits at most FRAME_WAIT_MS for the frame; after a timeout the code goes on and
                // updateTexImage latches whatever image is newest.
                long until = System.currentTimeMillis() + FRAME_WAIT_MS;
                while (!mFrameArrived && System.currentTimeMillis() < until)
                {
                    try
                    {
                        mFrameLock.wait(Math.max(1, until - System.currentTimeMillis()));
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Cleared under the lock so this frame's callback is not counted again for the
                // next frame.
                mFrameArrived = false;
            }
            // Must run on the thread whose GL context owns the texture, here the recorder thread.
            mSurfaceTexture.updateTexImage();

            // Effects are chosen by source time, so an effect's range is in source video time, not
            // in output time starting at 0.
            mMaker.applyMediaEffect(sourceUs);
            int texture = mMaker.processFrame(mOESTexture, mInfo.width, mInfo.height, sourceUs);

            mTarget.activateFramebuffer();
            SelesContext.setActiveShaderProgram(mProgram);
            // Draws the maker's output through mCoordinates into the encoder-sized target, which
            // both crops and scales it.
            mProgram.drawTexture(GLES20.GL_TEXTURE_2D, texture, 3, mVertices, mCoordinates);
            mPixels.clear();
            // Reads the whole target back; GL returns rows from the bottom of the image up.
            GLES20.glReadPixels(0, 0, mSize.width, mSize.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            if (mWaterMarkImage != null) drawWaterMark();
            rgbaToNV12();

            // Waits with no timeout for an encoder input buffer, so a stalled encoder blocks this
            // thread.
            int index = mVideoEncoder.dequeueInputBuffer(-1);
            ByteBuffer input = mVideoEncoder.getInputBuffer(index);
            input.clear();
            input.put(mYUV);
            // Stamped with output time, so the file starts at 0 even when the range starts later.
            mVideoEncoder.queueInputBuffer(index, 0, mYUV.length, outputUs, 0);
        }

        /** 水印 (the pixels' rows run bottom up, so the bitmap is drawn flipped) */
        private void drawWaterMark()
        {
            mPixels.rewind();
            Bitmap frame = Bitmap.createBitmap(mSize.width, mSize.height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer takes the RGBA bytes as they are, so the bitmap holds the frame
            // upside down.
            frame.copyPixelsFromBuffer(mPixels);
            Canvas canvas = new Canvas(frame);
            int w = mWaterMarkImage.getWidth(), h = mWaterMarkImage.getHeight(), margin = 10;
            float left, top;
            // No position means bottom right; e.g. a 100x40 watermark on a 720x1280 frame lands at
            // left 610, top 1230, 10 pixels in from both edges.
            TuSdkWaterMarkOption.WaterMarkPosition position = mWaterMarkPosition == null ? TuSdkWaterMarkOption.WaterMarkPosition.BottomRight : mWaterMarkPosition;
            switch (position)
            {
                case TopLeft: left = margin; top = margin; break;
                case TopRight: left = mSize.width - w - margin; top = margin; break;
                case BottomLeft: left = margin; top = mSize.height - h - margin; break;
                case Center: left = (mSize.width - w) / 2f; top = (mSize.height - h) / 2f; break;
                default: left = mSize.width - w - margin; top = mSize.height - h - margin; break;
            }
            // Mirroring about the horizontal centre line turns the top-down positions above into
            // the bottom-up rows and keeps the watermark upright in the final image.
            canvas.scale(1, -1, mSize.width / 2f, mSize.height / 2f);
            canvas.drawBitmap(mWaterMarkImage, left, top, null);
            mPixels.rewind();
            frame.copyPixelsToBuffer(mPixels);
            // A new bitmap is made and recycled for every frame that gets a watermark.
            frame.recycle();
        }

        /** RGBA (rows bottom up) to NV12 (rows top down), BT.601 */
        private void rgbaToNV12()
        {
            int width = mSize.width, height = mSize.height, uv = width * height;
            for (int j = 0; j < height; j++)
            {
                // Output row j reads row height-1-j of the read-back, which turns the image
                // upright.
                int row = (height - 1 - j) * width * 4;
                for (int i = 0; i < width; i++)
                {
                    int p = row + i * 4;
                    int r = mPixels.get(p) & 0xff, g = mPixels.get(p + 1) & 0xff, b = mPixels.get(p + 2) & 0xff;
                    // Example: white (255,255,255) gives 235 and black gives 16.
                    mYUV[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma comes from the top-left pixel of each 2x2 block, not an average, with
                    // U and V stored side by side at even i.
                    if ((j & 1) == 0 && (i & 1) == 0)
                    {
                        // Example: width 4, height 4, j 2, i 2 gives 16 + 4 + 2 = 22 for U and 23
                        // for V.
                        int o = uv + (j / 2) * width + i;
                        mYUV[o] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        mYUV[o + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }

        private void signalVideoEnd()
        {
            // Blocks for a free input buffer; an empty buffer flagged end of stream makes the
            // encoder flush and then emit its own end flag, which drain waits for.
            int index = mVideoEncoder.dequeueInputBuffer(-1);
            mVideoEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** 送入混合音频, up to the video time; the end of stream after the range */
        private void queueAudioInput(long untilUs, long durationUs) throws IOException
        {
            while (true)
            {
                // Time comes from frames queued so far; e.g. with a rate of 48000, 24000 frames
                // give 500000 us.
                long ptsUs = mAudioFrames * 1000000 / TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE;
                // Stops once audio would run ahead of the video written so far; a later pass
                // resumes from here.
                if (ptsUs > untilUs) return;
                int index = mAudioEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) return;
                ByteBuffer input = mAudioEncoder.getInputBuffer(index);
                input.clear();
                // Frames left before durationUs, the end of the range in output time; it reaches 0
                // or below once the range is filled.
                long leftFrames = (durationUs - ptsUs) * TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE / 1000000;
                // The smallest of the buffer space, 4096 bytes and the frames left times 4,
                // rounded down to whole 4-byte frames; e.g. 10 frames left gives 40 bytes.
                int bytes = (int) Math.min(Math.min(input.remaining(), 4096), Math.max(0, leftFrames) * 4) / 4 * 4;
                byte[] data = new byte[bytes];
                // Zero bytes wanted, or nothing more from the mixer, ends the audio input with an
                // empty end-of-stream buffer at the current time.
                int read = bytes > 0 ? mMixer.read(data) : -1;
                if (read <= 0)
                {
                    mAudioEncoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mAudioInputDone = true;
                    return;
                }
                input.put(data, 0, read);
                mAudioEncoder.queueInputBuffer(index, 0, read, ptsUs, 0);
                // Counts only bytes actually read, so a short read moves the next buffer's time by
                // just that much.
                mAudioFrames += read / 4;
            }
        }

        /** 取出编码数据写入; true at the end of stream */
        private boolean drain(MediaCodec encoder, boolean video, MediaCodec.BufferInfo info)
        {
            while (true)
            {
                // Timeout 0: takes only what is ready and returns at once when nothing is.
                int index = encoder.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Each encoder reports its format once before its data, and its track is added
                    // to the muxer then.
                    int track = mMuxer.addTrack(encoder.getOutputFormat());
                    if (video) mVideoTrack = track;
                    else mAudioTrack = track;
                    continue;
                }
                if (index < 0) return false;

                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec config buffers are not written as samples; the format added above carries
                // that data.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config) mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, encoder.getOutputBuffer(index), info);
                encoder.releaseOutputBuffer(index, false);
                // True only for the end-of-stream buffer, so the caller keeps it with |=.
                if (end) return true;
            }
        }

        private void release()
        {
            if (mMuxer != null)
            {
                try
                {
                    // Stopping the muxer first finishes the file; an IllegalStateException is
                    // logged and the codecs are still freed.
                    mMuxer.stop();
                }
                catch (IllegalStateException e)
                {
                    TLog.w("TuSDKMovieEffectsRecorder: %s", e);
                }
            }
            // Each codec is stopped and released even when stop throws, so one failing codec does
            // not keep the others from being freed.
            for (MediaCodec codec : new MediaCodec[] { mDecoder, mVideoEncoder, mAudioEncoder })
            {
                if (codec == null) continue;
                try
                {
                    codec.stop();
                }
                catch (IllegalStateException e)
                {
                    TLog.w("TuSDKMovieEffectsRecorder: %s", e);
                }
                codec.release();
            }
            if (mExtractor != null) mExtractor.release();
            if (mMixer != null) mMixer.close();
            if (mSurface != null) mSurface.release();
            if (mSurfaceTexture != null) mSurfaceTexture.release();
            if (mMaker != null) mMaker.destroy();
            if (mTarget != null) mTarget.destroy();
            // Runs before mEGL.destroy so the context is still there for this GL call.
            GLES20.glDeleteTextures(1, new int[] { mOESTexture }, 0);
            if (mEGL != null) mEGL.destroy();
        }
    }
}
