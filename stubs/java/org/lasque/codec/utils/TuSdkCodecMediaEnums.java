package org.lasque.codec.utils;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): the stream
 * kinds its decoder and encoder take.
 */
public class TuSdkCodecMediaEnums {
    /** Which streams a decoder reads or an encoder writes. */
    public enum AVStreamType {
        AV_VIDEO_STREAM,
        AV_AUDIO_STREAM,
        AV_ALL_STREAM
    }
}
