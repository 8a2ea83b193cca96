/*
 * Describes one track of an AVAssetDataSource by the extractor index and format it was found with.
 * Duration, frame size and rotation are read from that format, falling back to zero, 0x0 or Up
 * when a key is missing.
 */
package org.lasque.tusdk.core.media.codec.suit.mutablePlayer;
// One track of a media file: its format, size and rotation.

import android.media.MediaFormat;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * 媒体轨道
 */
public class AVAssetTrack {
    private final AVAssetDataSource mAsset;
    private final int mTrackIndex;
    private final MediaFormat mFormat;

    AVAssetTrack(AVAssetDataSource asset, int trackIndex, MediaFormat format) {
        mAsset = asset;
        mTrackIndex = trackIndex;
        mFormat = format;
    }

    public AVAssetDataSource asset() {
        return mAsset;
    }

    public int trackIndex() {
        return mTrackIndex;
    }

    public MediaFormat mediaFormat() {
        return mFormat;
    }

    /** Duration in microseconds (0 when unknown). */
    public long durationTimeUs() {
        return mFormat.containsKey(MediaFormat.KEY_DURATION) ? mFormat.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    /** Frame size of a video track (0x0 for audio). */
    public TuSdkSize naturalSize() {
        // Only the width key decides the branch, and audio formats do not carry it.
        if (!mFormat.containsKey(MediaFormat.KEY_WIDTH)) return TuSdkSize.create(0, 0);
        return TuSdkSize.create(mFormat.getInteger(MediaFormat.KEY_WIDTH), mFormat.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** Display rotation of a video track. */
    public ImageOrientation orientation() {
        int degrees = mFormat.containsKey(MediaFormat.KEY_ROTATION) ? mFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
        // Degrees are folded into 0..359 first, so negative rotations also map: -90 gives (-90 %
        // 360 + 360) % 360 = 270, which is Left; any angle that is not a multiple of 90 falls to
        // Up.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ImageOrientation.Right;
            case 180:
                return ImageOrientation.Down;
            case 270:
                return ImageOrientation.Left;
            default:
                return ImageOrientation.Up;
        }
    }
}
