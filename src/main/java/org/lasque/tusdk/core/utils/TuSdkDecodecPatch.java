/*
 * Lists the decoding paths and reports which one to use; getUseageCodecType does not inspect the
 * device and always returns HW_MediaCodec.
 */
package org.lasque.tusdk.core.utils;
// Which video decoder the SDK uses by default.

/**
 * 解码器选择
 */
public class TuSdkDecodecPatch {
    /** 解码类型 */
    public enum CodecType {
        /** 系统硬解 (MediaCodec to a surface) */
        HW_MediaCodec,
        /** 系统解码 through the codec library, drawn by the GPU */
        HW_FFDeCodec,
        /** 软解 through the codec library */
        SW_FFDeCodec,
        /** MediaCodec in software mode */
        SW_MediaCodec
    }

    /** The decoder this device uses: the platform hardware decoder. */
    public static CodecType getUseageCodecType() {
        return CodecType.HW_MediaCodec;
    }
}
