package org.lasque.tusdk.core.video;
// The result of saving a video: its info, and its file or its album entry.

import java.io.File;

import org.lasque.tusdk.core.decoder.TuSDKVideoInfo;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * 视频结果
 */
public class TuSDKVideoResult
{
    /** 视频信息 */
    public TuSDKVideoInfo videoInfo;
    /** 相册中的视频 (保存到相册时) */
    public ImageSqlInfo videoSqlInfo;
    /** 视频文件 (不保存到相册时) */
    public File videoPath;
}
