/*
 * Replaces AssetManager's open and openFd under Robolectric. Names registered with put are read
 * from files on disk, and every other name falls through to the real asset manager. The map is
 * static, so every AssetManager sees the same entries, and tests call clear afterwards, as
 * EvaTemplates does. Registering a name again replaces the file it points to.
 */
package org.lasque.tusdk.eva;
// Test shadow: the app assets also hold the files a test registers by name (templates and files it builds).

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Assets are packaged at build time, so a template a test builds is served through this shadow:
 * {@link #put} names a file as an asset; other names go to the packaged assets.
 */
@Implements(AssetManager.class)
public class ShadowEvaAssets extends ShadowArscAssetManager14 {
    /**
     * Static so that the shadow instances Robolectric creates see the entries test code puts.
     */
    private static final Map<String, File> FILES = new HashMap<>();

    @RealObject
    private AssetManager realAssets;

    public static void put(String assetName, File file) {
        FILES.put(assetName, file);
    }

    public static void clear() {
        FILES.clear();
    }

    @Implementation
    protected InputStream open(String fileName, int accessMode) throws IOException {
        File file = FILES.get(fileName);
        if (file != null) return new FileInputStream(file);
        // The @Direct reflector calls the real method rather than this shadow again, which avoids
        // endless recursion.
        return reflector(AssetsReflector.class, realAssets).open(fileName, accessMode);
    }

    @Implementation
    protected AssetFileDescriptor openFd(String fileName) throws IOException {
        File file = FILES.get(fileName);
        // The descriptor covers the whole file, from offset 0 for file.length() bytes, opened
        // read-only.
        if (file != null) return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        return reflector(AssetsReflector.class, realAssets).openFd(fileName);
    }

    /**
     * Gives the shadow typed access to AssetManager's own open and openFd.
     */
    @ForType(AssetManager.class)
    interface AssetsReflector {
        @Direct
        InputStream open(String fileName, int accessMode) throws IOException;

        @Direct
        AssetFileDescriptor openFd(String fileName) throws IOException;
    }
}
