package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// A media file and its tracks.

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;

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
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (mDataSource.getPath() != null) extractor.setDataSource(mDataSource.getPath());
            else extractor.setDataSource(mDataSource.getFileDescriptor(), mDataSource.getFileDescriptorOffset(), mDataSource.getFileDescriptorLength());
            return extractor;
        } catch (IOException e) {
            TLog.e(e, "AVAssetDataSource: can't read %s", mDataSource.getPath());
            extractor.release();
            return null;
        }
    }

    /** The file's tracks of one kind (empty when none or unreadable). */
    public List<AVAssetTrack> tracksWithMediaType(AVMediaType mediaType) {
        List<AVAssetTrack> tracks = new ArrayList<>();
        MediaExtractor extractor = createExtractor();
        if (extractor == null) return tracks;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (mediaType.matches(format.getString(MediaFormat.KEY_MIME))) tracks.add(new AVAssetTrack(this, i, format));
        }
        extractor.release();
        return tracks;
    }
}
