/*
 * Process-wide singleton that keeps zero-filled IntBuffers keyed by pixel count. Callers can reuse
 * a clearing buffer instead of allocating one per frame.
 */
package org.lasque.tusdk.utils;

import android.util.LruCache;

import java.nio.IntBuffer;

import org.lasque.tusdk.core.utils.JVMUtils;

/**
 * @ClassName TuSdkEvaEmptyBufferCache
 **/
public class TuSdkEvaEmptyBufferCache {
    private static TuSdkEvaEmptyBufferCache instance;

    /**
     * Holds at most five entries, so a sixth distinct size evicts the least recently used buffer.
     */
    private LruCache<Integer, IntBuffer> bufferCache = new LruCache<Integer, IntBuffer>(5);

    public synchronized static TuSdkEvaEmptyBufferCache getInstance()
    {
        if (instance == null)
        {
            instance = new TuSdkEvaEmptyBufferCache();
        }
        return instance;
    }

    /**
     * 根据像素的个数生成一份用于清Buffer的IntBuffer
     *
     * @param pixelAmount  像素个数
     * @return IntBuffer
     */
    public IntBuffer getEmptyBufferForCache(int pixelAmount) {

        // The first request for a size allocates it, for example 1920×1080 = 2073600 ints. Later
        // requests for that size return the same instance, so every caller shares its contents and
        // position.
        if (bufferCache.get(pixelAmount) == null) {
            IntBuffer intBuffer = IntBuffer.allocate(pixelAmount);
            bufferCache.put(pixelAmount, intBuffer);
        }
        return bufferCache.get(pixelAmount);
    }

    /**
     * Does nothing if getInstance was never called. Otherwise it drops every buffer and runs a
     * garbage collection through JVMUtils.
     */
    public synchronized static void clearCache(){
        if(instance == null)
            return ;
        instance.bufferCache.evictAll();
        JVMUtils.runGC();
    }

}
