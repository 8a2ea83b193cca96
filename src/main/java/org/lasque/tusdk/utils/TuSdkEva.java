/*
 * Loads the tusdk-eva and tu_media native libraries when the class first initializes.
 */
package org.lasque.tusdk.utils;

/**
 * TuSDK Libraries
 */
public class TuSdkEva {
    static {
        // 加载原生库
        System.loadLibrary("tusdk-eva");
        System.loadLibrary("tu_media");
    }

    /**
     * Empty, but calling it triggers the static loader.
     */
    public static void register() {}
}
