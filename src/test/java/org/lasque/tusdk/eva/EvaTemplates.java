/*
 * Base class for the eva tests. Before each test it passes the licence check, starts TuSdk,
 * TuSdkContext and eva, and installs two template zips as assets, one with an audio layer and one
 * without. The zips are built in a JUnit temporary folder from a data.json string and small
 * generated files, with every entry name Base64-encoded. Media decoding goes through
 * ShadowMediaExtractor, so the tracks the SDK later reads are registered up front under their
 * temp-path names. After each test the licence state and the asset map are reset.
 */
package org.lasque.tusdk.eva;
// Test base: eva tests behind the licence check with a small template (zips in the native stand-in's data.json subset) and its media.

import android.media.MediaFormat;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.utils.TuSdkEva;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The template "eva/test.eva": 64x48, 10 frames at 10 fps, with a replaceable image, video, text
 * and audio layer. Its media tracks are fed by ShadowMediaExtractor. Tests extend this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEvaAssets.class)
public abstract class EvaTemplates {
    /**
     * The asset name under which the test template is served by ShadowEvaAssets.
     */
    static final String TEMPLATE = "eva/test.eva";
    /** The template without its audio layer. */
    static final String SILENT = "eva/silent.eva";
    /** Every byte of the music's samples. */
    static final byte MUSIC = 0x5a;
    /**
     * Frames 0 to 10 at 10 fps give the 1000 ms duration the tests expect. The layers are named
     * with a re_ prefix. A test adds one audio layer named without it, and that layer does not
     * join the replaceable lists.
     */
    static final String DATA_JSON = "{\"w\":64,\"h\":48,\"fr\":10,\"ip\":0,\"op\":10,\"layers\":["
            + "{\"ty\":\"image\",\"nm\":\"re_img_a\",\"fid\":\"img_0\",\"u\":\"images/\",\"p\":\"a.png\",\"w\":16,\"h\":16},"
            + "{\"ty\":\"video\",\"nm\":\"re_vid_b\",\"fid\":\"vid_0\",\"u\":\"videos/\",\"p\":\"b.mp4\",\"w\":16,\"h\":16,\"dur\":1000},"
            + "{\"ty\":\"text\",\"nm\":\"re_txt_c\",\"fid\":\"txt_0\",\"t\":\"Hello\",\"f\":\"font.ttf\"},"
            + "{\"ty\":\"audio\",\"nm\":\"re_aud_d\",\"fid\":\"aud_0\",\"u\":\"audio/\",\"p\":\"d.m4a\",\"dur\":1000}]}";

    /**
     * A fresh folder for each test, removed afterwards along with the zips written into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Passes the licence check, starts the SDK and eva, and installs the template. */
    @Before
    public void setUpEva() throws IOException {
        SdkValidTestHelper.pass();
        TuSdk.init(RuntimeEnvironment.getApplication(), "key");
        TuSdkContext.init(RuntimeEnvironment.getApplication());
        TuSdkEva.register();
        install(folder.getRoot());
    }

    @After
    public void tearDownEva() {
        SdkValidTestHelper.reset();
        ShadowEvaAssets.clear();
    }

    /** Writes the template into dir, serves it as the asset TEMPLATE and registers its media tracks. */
    private static void install(File dir) throws IOException {
        ShadowEvaAssets.put(TEMPLATE, template(dir, "test.eva", DATA_JSON));
        // The greedy pattern matches from the comma before the audio layer through the final ],
        // and replaces it with ]. The layer array then ends after the text layer.
        ShadowEvaAssets.put(SILENT, template(dir, "silent.eva", DATA_JSON.replaceFirst(",\\{\"ty\":\"audio\".*]", "]")));

        // The bundled video and audio are copied to the temp folder and decoded from there.
        File temp = TuSdk.getAppTempPath();
        // The names must match the temp paths the SDK copies the media to, since the shadow
        // extractor finds a track by its data source path.
        videoTrack(new File(temp, "b.mp4").getPath());
        audioTrack(new File(temp, "audio_d.m4a").getPath(), 4096);
    }

    /** A template file in dir with this data.json and the layers' files. */
    static File template(File dir, String name, String dataJson) throws IOException {
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // eva_json names thumb.png as the thumbnail, a 32x24 PNG whose width the manager test
            // checks.
            entry(out, "eva_json", "{\"thumb_key\":\"thumb.png\"}".getBytes(StandardCharsets.UTF_8));
            entry(out, "data.json", dataJson.getBytes(StandardCharsets.UTF_8));
            entry(out, "thumb.png", png(32, 24));
            entry(out, "images/a.png", png(16, 16));
            // The media entries hold only three bytes each; what is decoded comes from the
            // registered extractor tracks. audio/d.m4a starts with 4 and music/d.m4a with 7, so
            // the two-sound test can tell the files apart.
            entry(out, "videos/b.mp4", new byte[]{1, 2, 3});
            entry(out, "audio/d.m4a", new byte[]{4, 5, 6});
            entry(out, "music/d.m4a", new byte[]{7, 8, 9});
        }
        return zip;
    }

    /** A one-second H.264 track of 16x16 frames at path. */
    static void videoTrack(String path) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        // The duration is in microseconds, so 1000000 is one second.
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        // The sample buffer is 16 x 16 x 3 / 2 x 4 = 1536 zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[16 * 16 * 3 / 2 * 4]);
    }

    /** A mono 16-bit PCM track of MUSIC bytes, said to last one second or as long as its bytes. */
    static void audioTrack(String source, int bytes) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1);
        // 44100 samples a second at 2 bytes, mono, is 88200 bytes a second. For 4096 bytes that is
        // 46439 microseconds, so the one-second minimum wins.
        format.setLong(MediaFormat.KEY_DURATION, Math.max(1000000, bytes * 1000000L / 88200));
        byte[] pcm = new byte[bytes];
        Arrays.fill(pcm, MUSIC);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, pcm);
    }

    /** A PNG file of the given size in dir. */
    static File pngFile(File dir, String name, int w, int h) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(w, h));
        }
        return file;
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        // The stored entry name is the Base64 of the UTF-8 path. NO_WRAP keeps a line break out of
        // the name.
        out.putNextEntry(new ZipEntry(Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        out.write(data);
        out.closeEntry();
    }

    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses java.awt on the test JVM to write a blank, fully transparent PNG.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
