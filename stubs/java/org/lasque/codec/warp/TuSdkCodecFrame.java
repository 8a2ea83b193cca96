package org.lasque.codec.warp;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): a decoded
 * frame, handed around as a long handle. Video frames hold YUV 4:2:0 planes, audio frames 16-bit
 * PCM. Each decoder keeps only its latest frame registered.
 */
public class TuSdkCodecFrame {
    private static final Map<Long, TuSdkCodecFrame> FRAMES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** Pixel formats: 0 planar 4:2:0, 1 semi-planar 4:2:0. */
    public int width, height, pixelFormat, colorRange;
    public byte[] y, u, v, uv;
    /** Audio: channels, rate, layout (channel mask) and sample format (1 = 16-bit). */
    public int channelCount, sampleRate, channelLayout, sampleFormat;
    public byte[] pcm;
    public long timeNN;

    /** Registers a frame and returns its handle. */
    public static long register(TuSdkCodecFrame frame) {
        long id = NEXT.getAndIncrement();
        FRAMES.put(id, frame);
        return id;
    }

    /** Drops a frame handle. */
    public static void unregister(long id) {
        FRAMES.remove(id);
    }

    public static TuSdkCodecFrame get(long id) {
        TuSdkCodecFrame frame = FRAMES.get(id);
        return frame == null ? new TuSdkCodecFrame() : frame;
    }

    public static int getWidth(long frame) { return get(frame).width; }
    public static int getHeight(long frame) { return get(frame).height; }
    public static int getFramePixelFormat(long frame) { return get(frame).pixelFormat; }
    public static int getYUVColorRange(long frame) { return get(frame).colorRange; }
    public static int getChannelCount(long frame) { return get(frame).channelCount; }
    public static int getSampleRate(long frame) { return get(frame).sampleRate; }
    public static int getChannelLayout(long frame) { return get(frame).channelLayout; }
    public static int getSampleFormat(long frame) { return get(frame).sampleFormat; }

    /** Uploads the Y, U and V planes to three luminance textures and points the samplers at them. */
    public static void upLoadToGL(long frame, int yTex, int uTex, int vTex, int yUni, int uUni, int vUni) {
        TuSdkCodecFrame f = get(frame);
        if (f.y == null) return;
        plane(0, yTex, yUni, GLES20.GL_LUMINANCE, f.width, f.height, f.y);
        plane(1, uTex, uUni, GLES20.GL_LUMINANCE, f.width / 2, f.height / 2, f.u);
        plane(2, vTex, vUni, GLES20.GL_LUMINANCE, f.width / 2, f.height / 2, f.v);
    }

    /** Uploads the Y plane and the interleaved UV plane (luminance-alpha) of a semi-planar frame. */
    public static void upLoadYUV420SPToGL(long frame, int yTex, int uvTex, int yUni, int uvUni) {
        TuSdkCodecFrame f = get(frame);
        if (f.y == null) return;
        plane(0, yTex, yUni, GLES20.GL_LUMINANCE, f.width, f.height, f.y);
        plane(1, uvTex, uvUni, GLES20.GL_LUMINANCE_ALPHA, f.width / 2, f.height / 2, f.uv);
    }

    private static void plane(int unit, int tex, int uniform, int format, int w, int h, byte[] data) {
        if (data == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        GLES20.glUniform1i(uniform, unit);
    }
}
