package org.lasque.tusdk.eva;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TuSdkDecodecPatch;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityQueue;

/**
 * eva res manager
 *
 */
public interface TuSdkEvaAssetManager {

    /**
     * 加载回调
     */
    interface TuSdkEvaAssetLoadCallback{
        /**
         * 准备加载
         */
        void onPrepareLoad();

        /**
         * 加载结束
         */
        void onLoaded();

        /**
         * 加载进度
         * @param percent 加载进度百分比
         */
        void onLoadProgerssChanged(float percent);
    }

    /**
     * 音频解码回调
     */
    interface TuSdKEvaAudioDecodecCallback{
        /**
         *
         * @param mediaFormat 音频格式
         */
        void outputFormatChanged(MediaFormat mediaFormat);

        /**
         *
         * @param audioBuffer 音频data
         * @param bufferInfo 音频 buffer 信息
         */
        void  outputBuffer(ByteBuffer audioBuffer, MediaCodec.BufferInfo bufferInfo);
    }

    /**
     * 加载方法
     */
    void load();

    /**
     * 获取缩略图
     */
    Bitmap thumbImage();

    /**
     * 导出 json 字符串
     * @return json
     */
    String exportJson();

    /**
     * 获取输入大小
     */
    TuSdkSize getInputSize();

    TuSdkAudioInfo getInputAudioInfo();

    /**
     * Chooses the decoder kind through TuSdkDecodecPatch.CodecType.
     */
    void setUseDecodecType(TuSdkDecodecPatch.CodecType type);

    /**
     * use soft audio render
     * @param isSoft
     */
    void setUseSoftAudioRender(boolean isSoft);

    /**
     * Receives prepare, progress and finish events while assets load.
     */
    void setAssetLoadCallback(TuSdkEvaAssetLoadCallback assetLoadCallback);

    /**
     * Receives the decoded audio format and buffers.
     */
    void setAudioDecodecCallback(TuSdKEvaAudioDecodecCallback callback);

    /**
     * reset
     */
    void reset();

    /**
     * 获取素材管理器
     */
    AssetManager getAssetManager();

    /**
     * Entities whose images can be replaced.
     */
    TuSdkEvaEntityQueue<TuSdkEvaImageEntity> getReplaceImageList();

    /**
     * Holds the same entity type as getReplaceAlphaVideoList, so the element type alone does not
     * tell these two lists apart.
     */
    TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> getReplaceVideoList();

    TuSdkEvaEntityQueue<TuSdkEvaTextEntity> getReplaceTextList();

    /**
     * get audio list
     */
    TuSdkEvaEntityQueue<TuSdkEvaAudioEntity> getReplaceAudioList();

    /**
     * get alpha video list
     */
    TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> getReplaceAlphaVideoList();

    /**
     * release
     */
    void release();
}
