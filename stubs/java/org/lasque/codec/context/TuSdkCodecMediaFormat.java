package org.lasque.codec.context;

/**
 * Stand-in for the maker's software codec library (org.lasque.codec, can't be had): the stream
 * parameters of a decoded file or of a file to encode. Durations are in nanoseconds.
 */
public class TuSdkCodecMediaFormat {
    public int vBitRate;
    public int vRational;
    public int frameRate;
    public int gopSize;
    public int pixelFmt;
    public int width;
    public int height;
    public int aBitRate;
    public int sampleRate;
    public int channelCount;
    public int sampleFmt;
    public int aRational;
    public long vDuration;
    public long aDuration;

    /** Fills the values one stream left unset from the ones it did set. */
    public void syncParams() {
        if (frameRate <= 0) frameRate = vRational > 0 ? vRational : 30;
        if (vRational <= 0) vRational = frameRate;
        if (aRational <= 0) aRational = sampleRate;
        if (gopSize == 0) gopSize = 1;
    }
}
