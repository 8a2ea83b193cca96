/*
 * Checks that the TuSdkEvaEmptyBufferCache singleton hands out one shared IntBuffer per pixel
 * count, with a capacity equal to that count. It also checks that clearCache drops those buffers,
 * so the next request builds a new one.
 */
package org.lasque.tusdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuSdkEvaEmptyBufferCacheTest {

    @Test
    public void oneSharedBufferPerPixelCountUntilCleared() {
        TuSdkEvaEmptyBufferCache cache = TuSdkEvaEmptyBufferCache.getInstance();
        IntBuffer small = cache.getEmptyBufferForCache(16);
        assertEquals(16, small.capacity());
        assertSame(small, cache.getEmptyBufferForCache(16));
        // A different count, 32, gets its own buffer instead of the 16-entry one.
        assertNotSame(small, cache.getEmptyBufferForCache(32));

        TuSdkEvaEmptyBufferCache.clearCache();
        assertNotSame(small, TuSdkEvaEmptyBufferCache.getInstance().getEmptyBufferForCache(16));
    }
}
