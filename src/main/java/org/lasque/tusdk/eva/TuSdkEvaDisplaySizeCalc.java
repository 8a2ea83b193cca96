/*
 * Scales a width and height by a display quality factor of 0.5, 0.75 or 1.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.struct.TuSdkSize;

public class TuSdkEvaDisplaySizeCalc
{
    /**
     * DisplayQuality : 显示质量
     */
    public enum DisplayQuality
    {
        /**
         * 低
         */
        Low(0.5f),
        /**
         * 中
         */
        Medium(0.75f),
        /**
         * 高
         */
        High(1);

        float scale;

        DisplayQuality(float scale)
        {
            this.scale = scale;
        }

    }

    /**
     * Applies the smaller of the two truncated ratios to both sides to keep the aspect. For
     * example, Medium on 1001x500 uses 750/1001, giving height 374 where calcDisplaySize gives
     * 375.
     */
    public static TuSdkSize getDisplaySize(DisplayQuality displayQuality, int width, int height)
    {
        int scaledWidth = (int)(width * displayQuality.scale);
        int scaledHeight = (int)(height * displayQuality.scale);
        float widthRatio = 1.0f * scaledWidth / width;
        float heightRatio = 1.0f * scaledHeight / height;
        if(widthRatio > heightRatio)
        {
            widthRatio = heightRatio;
        }

        return TuSdkSize.create((int)(width * widthRatio), (int)(height * widthRatio));
    }

    /**
     * Truncates each side on its own, so Medium on 1001x500 gives 750x375.
     */
    public static TuSdkSize calcDisplaySize(DisplayQuality displayQuality, int width, int height)
    {
        return TuSdkSize.create((int)(width * displayQuality.scale), (int)(height * displayQuality.scale));
    }
}
