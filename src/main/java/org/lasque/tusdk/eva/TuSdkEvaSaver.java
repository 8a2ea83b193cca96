/*
 * Declares the export interface and its options. TuSdkEvaSaverOptions is built only through
 * getOption and starts from the LIVE_LOW2 quality preset, a 640x480 size and a key-frame interval
 * of 1. Its setters chain; bitrate, output size and watermark are gated by SdkValid checks, and a
 * refused call only logs an error and keeps the old value.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.api.extend.TuSdkMediaProgress;
import org.lasque.tusdk.core.media.codec.video.TuSdkVideoQuality;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.TuSdkWaterMarkOption;

/**
 * Callers set the asset manager, options and output path before run; TuSdkEvaSaverImpl.run returns
 * false without a manager or options.
 */
public interface TuSdkEvaSaver {

    public void setAssetManager(TuSdkEvaAssetManager assetManager);

    public void setSaveOptions(TuSdkEvaSaverOptions options);

    public void setOutputFilePath(String outputFilePath);

    public boolean run(TuSdkMediaProgress progress);

    public void stop();

    public static class TuSdkEvaSaverOptions{

        /**
         * Overwritten in the constructor by the preset frame rate.
         */
        private int fps = 15;
        /** 输出大小 */
        private TuSdkSize size = TuSdkSize.create(640, 480);
        /** 码率 */
        private int bitrate;

        private int iFrameInterval = 1;

        /**
         * Passed unchanged into the video encoder format.
         */
        private int refer;
        /** 水印图片 */
        private Bitmap waterImage;

        /**
         * Used only together with waterImage; stays null unless setWaterImage passes its check.
         */
        private TuSdkWaterMarkOption.WaterMarkPosition waterPosition;
        /** 水印大小 */
        private float scale;

        /**
         * Private, so every instance comes from getOption and starts with the preset values.
         */
        private TuSdkEvaSaverOptions(){
            this.bitrate = TuSdkVideoQuality.LIVE_LOW2.getBitrate();
            this.fps = TuSdkVideoQuality.LIVE_LOW2.getFrameRates();
            this.refer = TuSdkVideoQuality.LIVE_LOW2.getRefer();
        }

        public static TuSdkEvaSaverOptions getOption(){
            return new TuSdkEvaSaverOptions();
        }

        /** 设置视频质量 */
        @SuppressWarnings("unused")
        public TuSdkEvaSaverOptions setQuality(TuSdkVideoQuality quality){
            // Without permission only the bitrate is kept; fps and refer still take the preset's
            // values.
            if (!SdkValid.shared.evaExportBitratet()) {
                TLog.e("You are not allowed to set bitrate, please see https://vendor.example");
            }
            else this.bitrate = quality.getBitrate();

            this.fps = quality.getFrameRates();

            this.refer = quality.getRefer();

            return this;
        }

        /** 设置视频帧率 */
        @SuppressWarnings("unused")
        public TuSdkEvaSaverOptions setFps(int fps){
            this.fps = fps;
            return this;
        }

        @SuppressWarnings("unused")
        public TuSdkEvaSaverOptions setBitrate(int bitrate){
            // A refused call keeps the current bitrate and still returns this for chaining.
            if (!SdkValid.shared.evaExportBitratet()) {
                TLog.e("You are not allowed to set bitrate, please see https://vendor.example");
            }
            else this.bitrate = bitrate;

            return this;
        }

        /** 设置导出大小 */
        public TuSdkEvaSaverOptions setOutputSize(TuSdkSize size) {
            // A refused call keeps 640x480 or whatever size was set earlier.
            if (!SdkValid.shared.evaExportResolution()) {
                TLog.e("You are not allowed to set output size, please see https://vendor.example");
            }
            else  this.size = size;

            return this;
        }
        /** 设置水印 */
        @SuppressWarnings("unused")
        public TuSdkEvaSaverOptions setWaterImage(Bitmap waterImage, TuSdkWaterMarkOption.WaterMarkPosition position, float scale){
            // Image, position and scale are set together or not at all; a null image leaves the
            // export without a watermark, since TuSdkEvaSaverImpl.run only adds one for a non-null
            // image.
            if (!SdkValid.shared.evaExportAddMarkimage()) {
                TLog.e("You are not allowed to set water image , please see https://vendor.example");
            }
            else {
                this.waterImage = waterImage;
                this.waterPosition = position;
                this.scale = scale;
            }

            return this;
        }

        public int getFps() {
            return fps;
        }

        public TuSdkSize getSize() {
            return size;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getRefer() {
            return refer;
        }

        public Bitmap getWaterImage() {
            return waterImage;
        }

        public TuSdkWaterMarkOption.WaterMarkPosition getWaterPosition() {
            return waterPosition;
        }

        public float getScale() {
            return scale;
        }

        public int getIFrameInterval() {
            return iFrameInterval;
        }

        /**
         * Not gated and, unlike the other setters, returns nothing, so it cannot be chained.
         */
        public void setIFrameInterval(int iFrameInterval) {
            this.iFrameInterval = iFrameInterval;
        }
    }
}
