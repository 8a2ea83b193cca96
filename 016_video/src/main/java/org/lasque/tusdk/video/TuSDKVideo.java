package org.lasque.tusdk.video;

/**
 * TuSDK 视频模块
 * 
 * v3.3.0
 */
public class TuSDKVideo
{
    /** 模块版本 */
    public final static String VIDEO_VERSION = "3.3.0";
}
