package org.lasque.tusdk.core.delegate;
// Hears the progress and the result of saving a video.

import org.lasque.tusdk.core.video.TuSDKVideoResult;

/**
 * 视频保存代理
 */
public interface TuSDKVideoSaveDelegate
{
    /** 保存进度 (0-1) */
    void onProgressChaned(float progress);

    /** 保存结果 */
    void onSaveResult(TuSDKVideoResult result);
}
