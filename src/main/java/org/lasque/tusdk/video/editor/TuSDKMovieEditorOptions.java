package org.lasque.tusdk.video.editor;
// Options a TuSDKMovieEditor opens a video with.

import android.graphics.RectF;

import java.io.File;

import org.lasque.tusdk.core.common.TuSDKMediaDataSource;
import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 视频编辑参数
 * A path or a data source is required; the cut range and its duration bounds are in microseconds.
 */
public class TuSDKMovieEditorOptions
{
    /** 视频路径 */
    public String moviePath;
    /** 视频数据源 (优先于 moviePath) */
    public TuSDKMediaDataSource videoDataSource;
    /** 裁剪时间范围 */
    public TuSDKTimeRange cutTimeRange;
    /** 最小裁剪时长 (微秒, 0: 不限制) */
    public long minCutDuration;
    /** 最大裁剪时长 (微秒, 0: 不限制) */
    public long maxCutDuration;
    /** 是否保存到相册 */
    public boolean saveToAlbum = true;
    /** 保存到相册中目录名 */
    public String saveToAlbumName;
    /** 是否在销毁时清理音频缓存 */
    public boolean clearAudioDecodeCacheInfoOnDestory;
    /** 输出区域 (相对于视频画面, 0-1) */
    public RectF outputRegion;
    /** 是否循环播放 */
    public boolean loopingPlay;
    /** 输出尺寸 (null: 视频尺寸) */
    public TuSdkSize outputSize;
    /** 输出文件路径 */
    public File movieOutputFilePath;
    /** 是否自动开始预览 */
    public boolean autoPlay;
    /** 是否包含视频原声 */
    public boolean includeAudioInVideo = true;

}
