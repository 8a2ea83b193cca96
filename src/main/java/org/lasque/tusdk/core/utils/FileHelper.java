/*
 * Reads a whole stream or file into memory. getBytesFromFile opens the file, hands the stream to
 * readBytes, logs and returns null on any read error, and always closes the stream through
 * safeClose.
 */
package org.lasque.tusdk.core.utils;
// Reading whole files and streams.

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件帮助类
 */
public class FileHelper {
	/** 读取流的全部字节 (the stream is left open) */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes are copied in 8 KB chunks until read returns -1 at end of stream.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** 读取文件全部字节 (null when it cannot be read) */
	public static byte[] getBytesFromFile(File file) {
		// Directories and missing paths return null without trying to open them.
		if (file == null || !file.isFile()) return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readBytes(in);
		} catch (IOException e) {
			TLog.e(e, "getBytesFromFile: %s", file);
			return null;
		} finally {
			// Runs after the return value is computed, so the stream is closed on both success and
			// failure.
			safeClose(in);
		}
	}

	/** 关闭 (null and close failures are ignored) */
	public static void safeClose(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
