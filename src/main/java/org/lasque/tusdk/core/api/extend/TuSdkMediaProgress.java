package org.lasque.tusdk.core.api.extend;
// Told of a media job's progress and its end.

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;

/**
 * 媒体处理进度
 */
public interface TuSdkMediaProgress {
    /**
     * @param progress 0..1
     * @param outputFile the file being written
     * @param index      the current part
     * @param total      the number of parts
     */
    void onProgress(float progress, TuSdkMediaDataSource outputFile, int index, int total);

    /** The job ended: e is null on success and outputFile the result. */
    void onCompleted(Exception e, TuSdkMediaDataSource outputFile, int total);
}
