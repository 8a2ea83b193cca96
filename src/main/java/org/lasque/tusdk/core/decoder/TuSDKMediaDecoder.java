/*
 * Shared helpers for the decoders: createExtractor turns a TuSdkMediaDataSource into an opened
 * MediaExtractor, and selectTrack picks and selects a track on it. The error enum and the delegate
 * interface describe how a decoder reports back. TuSDKVideoDecoder and TuSDKVideoInfo both open
 * their sources through createExtractor, and each must release the extractor it gets.
 */
package org.lasque.tusdk.core.decoder;
// Shared parts of the editor's decoders: opening a data source in a MediaExtractor, finding a track, errors.

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 媒体解码器
 */
public abstract class TuSDKMediaDecoder
{
    /** 解码错误 */
    public enum TuSDKMediaDecoderError
    {
        /** 数据源无效 */
        InvalidDataSource,
        /** 没有可解码的轨道 */
        NoTrack,
        /** 解码器出错 */
        DecoderFailed
    }

    /** 解码器代理 */
    public interface TuSDKMediaDecoderDelegate
    {
        /** 解码出错 */
        void onDecoderError(TuSDKMediaDecoderError error);

        /** 一帧已输出 (时间: 微秒) */
        void onFrameDecoded(long presentationTimeUs);

        /** 解码到结尾 */
        void onDecoderComplete();
    }

    /**
     * 打开数据源
     *
     * @return 已设置数据源的 MediaExtractor, null when the source is invalid or unreadable
     */
    public static MediaExtractor createExtractor(TuSdkMediaDataSource dataSource)
    {
        // Returns before any extractor is allocated, so this path has nothing to release.
        if (dataSource == null || !dataSource.isValid()) return null;

        MediaExtractor extractor = new MediaExtractor();
        try
        {
            // A file descriptor, when present, is used instead of the path; the offset and length
            // let the media sit inside a larger file.
            if (dataSource.getFileDescriptor() != null)
                extractor.setDataSource(dataSource.getFileDescriptor(), dataSource.getFileDescriptorOffset(), dataSource.getFileDescriptorLength());
            else
                extractor.setDataSource(dataSource.getPath());
            return extractor;
        }
        catch (IOException | RuntimeException e)
        {
            TLog.e(e, "TuSDKMediaDecoder: cannot read %s", dataSource.getPath());
            // The caller never sees this extractor, so it is released here. setDataSource can also
            // throw unchecked exceptions, which is why the catch takes RuntimeException too.
            extractor.release();
            return null;
        }
    }

    /**
     * 选中第一个该类型的轨道
     *
     * @param mimePrefix "video/" or "audio/"
     * @return 轨道序号, -1 when there is none
     */
    public static int selectTrack(MediaExtractor extractor, String mimePrefix)
    {
        for (int i = 0; i < extractor.getTrackCount(); i++)
        {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // The first matching track is used. Selecting it is what makes getSampleTime and
            // readSampleData on this extractor read that track.
            if (mime != null && mime.startsWith(mimePrefix))
            {
                extractor.selectTrack(i);
                return i;
            }
        }
        // No track has been selected on the extractor in this case.
        return -1;
    }
}
