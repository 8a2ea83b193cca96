/*
 * Builds the fake media setup that the video editor tests run in. It covers the SDK state and
 * catalogues, pass-through decoders, and byte-counting encoders registered with ShadowMediaCodec.
 * video() writes a placeholder file and registers its tracks with ShadowMediaExtractor, so an
 * extractor opened on that path sees a video track and, if asked, an audio track. Tests call setUp
 * first, drive the editor with pumpUntil, read progress through encodedFrames and encodedAudioUs,
 * and finish with tearDown.
 */
package org.lasque.tusdk.video.editor;
// Test media: files whose tracks ShadowMediaExtractor serves, and fake codecs sized for them.

import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.decoder.ShadowTimedMediaExtractor;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * A video of WIDTH x HEIGHT at FPS, {@code frames} frames long, with a stereo 44.1 kHz track beside it
 * if asked. Fake codecs pass their bytes through; the encoders count what they get.
 */
final class MediaTestTracks
{
    static final int WIDTH = 64;
    static final int HEIGHT = 48;
    static final int FPS = 10;
    /** 编码器收到的字节: 视频, 音频 */
    static final AtomicLong videoBytes = new AtomicLong(), audioBytes = new AtomicLong();

    private MediaTestTracks()
    {
    }

    /** SDK state behind a passed licence check, the catalogues, and the fake codecs */
    static void setUp() throws IOException
    {
        SdkValidTestHelper.pass();
        TuSdkContext.init(RuntimeEnvironment.getApplication());
        // The configs JSON from the SDK bundle feeds both the filter catalogue and the sticker
        // catalogue.
        TuSdkConfigs configs = JsonWrapper.deserialize(TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther("lsq_tusdk_configs.json")), TuSdkConfigs.class);
        FilterManager.init(configs, true);
        StickerLocalPackage.init(configs);

        // Decoders copy input to output unchanged, using buffers of one extractor sample.
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        int sample = ShadowTimedMediaExtractor.SAMPLE_SIZE;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(sample, sample, passThrough));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(sample, sample, passThrough));
        // One YUV 4:2:0 frame is 64*48*3/2 = 4608 bytes, and that is the video encoder's buffer
        // size.
        int frame = WIDTH * HEIGHT * 3 / 2;
        videoBytes.set(0);
        audioBytes.set(0);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> {
            videoBytes.addAndGet(in.remaining());
            out.put(in);
        }));
        // Audio encoder buffers are 4096 bytes; only the byte total is used.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            audioBytes.addAndGet(in.remaining());
            out.put(in);
        }));
    }

    /** 已编码的视频帧数 */
    static long encodedFrames()
    {
        // Counts whole frames: 9216 bytes is 2 frames, and a partial frame is dropped.
        return videoBytes.get() / (WIDTH * HEIGHT * 3 / 2);
    }

    /** 已编码的音频时长 (微秒, 44.1 kHz 立体声) */
    static long encodedAudioUs()
    {
        // Stereo at 44.1 kHz with four bytes per frame is 176400 bytes per second, so 88200 bytes
        // give 500000 µs.
        return audioBytes.get() * 1000000L / (44100 * 4);
    }

    static void tearDown()
    {
        ShadowMediaCodec.clearCodecs();
        SdkValidTestHelper.reset();
    }

    /** 视频文件 (its tracks served by the extractor shadow) */
    static File video(String name, int frames, boolean withAudio) throws IOException
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // One byte makes the file exist. The track data comes from the extractor shadow, not
            // from this content.
            out.write(1);
        }
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        // The duration is in microseconds: 20 frames at 10 fps give 2000000.
        video.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / FPS);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        video.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        // Each video frame is one sample of SAMPLE_SIZE bytes.
        ShadowMediaExtractor.addTrack(source, video, new byte[frames * ShadowTimedMediaExtractor.SAMPLE_SIZE]);
        if (withAudio)
        {
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            // Audio of the same length at four bytes per stereo frame, rounded down to whole
            // samples. For example, 10 frames give 176400 bytes before rounding.
            int bytes = (int) (frames * 44100L * 4 / FPS) / ShadowTimedMediaExtractor.SAMPLE_SIZE * ShadowTimedMediaExtractor.SAMPLE_SIZE;
            ShadowMediaExtractor.addTrack(source, audio, new byte[bytes]);
        }
        return file;
    }

    /** Runs the main looper (and the given GL work) until the condition holds; fails after 10 s */
    static void pumpUntil(Runnable glWork, Callable<Boolean> condition) throws Exception
    {
        // The deadline is 10 s of wall-clock time, checked before each round.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            // GL work runs on the calling thread, between slices of the looper.
            if (glWork != null) glWork.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A short real sleep lets background threads make progress between checks.
            Thread.sleep(5);
        }
    }
}
