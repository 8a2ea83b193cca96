/*
 * Exposes the video module's version string through a single public constant.
 */
package org.lasque.tusdk.video;

/**
 * TuSDK Video
 */
public class TuSDKVideo
{
    public static final String VIDEO_VERSION = "1.0.9";
}
