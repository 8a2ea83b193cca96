/*
 * Wraps a media data source so its tracks can be listed by kind. Each listing opens a fresh
 * extractor, reads the track formats and releases the extractor again. Each AVAssetTrack keeps
 * only its index and format, and later opens its own extractor through createExtractor.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// A media file and its tracks.

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.decoder.TuSDKMediaDecoder;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;

/**
 * 媒体文件
 */
public class AVAssetDataSource {
    private final TuSdkMediaDataSource mDataSource;

    public AVAssetDataSource(TuSdkMediaDataSource dataSource) {
        mDataSource = dataSource;
    }

    /** An extractor opened on the file (null when it can't be read). */
    public MediaExtractor createExtractor() {
        return TuSDKMediaDecoder.createExtractor(mDataSource);
    }

    /** The file's tracks of one kind (empty when none or unreadable). */
    public List<AVAssetTrack> tracksWithMediaType(AVMediaType mediaType) {
        List<AVAssetTrack> tracks = new ArrayList<>();
        MediaExtractor extractor = createExtractor();
        if (extractor == null) return tracks;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // i is the extractor's own track index, which later selectTrack calls depend on; a
            // track with no MIME key never matches.
            if (mediaType.matches(format.getString(MediaFormat.KEY_MIME))) tracks.add(new AVAssetTrack(this, i, format));
        }
        extractor.release();
        return tracks;
    }
}
