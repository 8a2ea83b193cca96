/*
 * Publishes the video module's version strings as compile-time constants.
 */
package org.lasque.tusdk.video;

public class TuSDKVideo {
    public static final String VIDEO_VERSION = "3.6.2";
    /**
     * Appends a fixed build suffix to the release version.
     */
    public static final String BUILD_VERSION = VIDEO_VERSION + "-202101141555";
}
