/*
 * Sorts tracks into audio or video by the prefix of their MIME type; matches is false for a null
 * MIME type.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// The kind of a media track.

/**
 * 媒体类型
 */
public enum AVMediaType {
    AVMediaTypeAudio("audio/"),
    AVMediaTypeVideo("video/");

    private final String mMimePrefix;

    AVMediaType(String mimePrefix) {
        mMimePrefix = mimePrefix;
    }

    /** Whether a track of this MIME type is of this kind. */
    public boolean matches(String mime) {
        return mime != null && mime.startsWith(mMimePrefix);
    }
}
