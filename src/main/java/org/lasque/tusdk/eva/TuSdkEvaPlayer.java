/*
 * Declares the operations of an EVA player: attaching a view container, exposing its render view
 * and asset manager, loading resources, setting a display time range, playing, seeking, pausing
 * and releasing resources.
 */
package org.lasque.tusdk.eva;

import android.view.ViewGroup;

import org.lasque.tusdk.core.media.codec.suit.mutablePlayer.AVTimeRange;
import org.lasque.tusdk.core.seles.output.SelesView;

public interface TuSdkEvaPlayer
{
    /**
     * 设置显示内容
     */
    void setDisplayContent(ViewGroup viewGroup);

    /**
     * 获取Eva渲染View
     */
    SelesView getSelesView();

    /**
     * 加载资源
     */
    void load();

    /**
     * 获取素材管理类
     */
    TuSdkEvaAssetManagerImpl getAssetManager();

    /**
     * 设置展示区间
     */
    void setDisplayTimeRange(AVTimeRange timeRange);

    /**
     * 播放
     */
    void play();

    /**
     * 游标
     */
    void seek(float time);

    /**
     * 暂停
     */
    void pause();

    /**
     * 释放资源
     */
    void release();
}
