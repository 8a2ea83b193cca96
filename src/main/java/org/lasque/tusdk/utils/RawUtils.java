/*
 * Loads a whole asset file into memory and decodes it as UTF-8 text.
 */
package org.lasque.tusdk.utils;
// Reads text files from the app assets.

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lasque.tusdk.core.utils.FileHelper;

/**
 * 原始资源读取
 */
public class RawUtils {
    /** An asset's text (UTF-8); throws when the asset is missing. */
    public static String readAssetString(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        // The finally block closes the stream even when reading or decoding throws, and the
        // exception still reaches the caller.
        try {
            return new String(FileHelper.readBytes(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
