/*
 * Adds no state or behaviour: both constructors pass their arguments straight to the parent, and
 * create is shorthand for the path constructor, so instances go wherever the parent type is taken.
 */
package org.lasque.tusdk.core.common;
// The editor's name for a media data source; the same role as core.struct.TuSdkMediaDataSource, which it is.

import java.io.FileDescriptor;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;

/**
 * 媒体数据源 (视频编辑)
 */
public class TuSDKMediaDataSource extends TuSdkMediaDataSource
{
    public TuSDKMediaDataSource(String path)
    {
        super(path);
    }

    public TuSDKMediaDataSource(FileDescriptor fileDescriptor, long offset, long length)
    {
        super(fileDescriptor, offset, length);
    }

    /** 文件数据源 */
    public static TuSDKMediaDataSource create(String path)
    {
        return new TuSDKMediaDataSource(path);
    }
}
