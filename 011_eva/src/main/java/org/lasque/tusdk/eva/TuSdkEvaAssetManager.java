package org.lasque.tusdk.eva;

import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityQueue;
import org.lasque.tusdk.utils.TuSdkEvaException;

/**
 * EVA 资源管理
 */
public interface TuSdkEvaAssetManager {
    /**
     * TuSdkEvaEntity list callback
     */
    public interface TuSdkEvaAssetLoadCallback
    {
        /**
         * TuSdkEvaEntity list load finish
         */
        public void onLoadCompleted();

        /**
         * error callback
         */
        public void onError(TuSdkEvaException evaException);
    }

    /**
     * TuSdkEva decodec callback
     */
    public interface TuSdKEvaAudioDecodecCallback
    {
        /**
         * audio format changed
         */
        void outputFormatChanged(MediaFormat mediaFormat);

        /**
         * output sample data
         */
        void outputBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

    }

    /**
     * 设置资源路径
     */
    public void setResourceDir(String resDir);

    /**
     * 加载eva json
     */
    public void loadJson(String evaJsonInfo);

    /**
     * 导出json
     */
    public String exportJson();

    /**
     * 获取输入视频尺寸
     */
    public TuSdkSize getInputSize();

    /**
     * 获取输入音频信息
     */
    public TuSdkAudioInfo getInputAudioInfo();

    /**
     * 设置数据加载回调
     */
    public void setAssetLoadCallback(TuSdkEvaAssetLoadCallback callback);

    /**
     * 设置音频解码回调
     */
    public void setAudioDecodecCallback(TuSdKEvaAudioDecodecCallback callback);

    /**
     * 获取替换图片列表
     */
    public TuSdkEvaEntityQueue<TuSdkEvaImageEntity> getReplaceImageList();

    /**
     * 获取替换视频列表
     */
    public TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> getReplaceVideoList();

    /**
     * 获取替换文本列表
     */
    public TuSdkEvaEntityQueue<TuSdkEvaTextEntity> getReplaceTextList();

    /**
     * 获取替换音频列表
     */
    public TuSdkEvaEntityQueue<TuSdkEvaAudioEntity> getReplaceAudioList();

    /**
     * 重置数据
     */
    void reset();

    /**
     * 销毁资源
     */
    public void release();

    /**
     * 获取AssetManager
     */
    public AssetManager getAssetManager();
}
