/*
 * Keeps strings and serialisable objects in one private SharedPreferences file. An object is
 * written with Java serialisation, Base64-encoded without wrapping and stored as a string under
 * its key, and it is read back by reversing those steps. A null value removes the key in both save
 * methods. Read failures return null and write failures keep the old value, and both are logged
 * through TLog.
 */
package org.lasque.tusdk.core.utils;
// Small key/value cache in the app's shared preferences (strings and serialisable objects).

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK 本地缓存
 * Objects are stored as Base64 of their Java serialisation; a list is stored as an ArrayList copy.
 */
public class TuSdkPreferences {
	/** 缓存文件名 */
	public static final String PREFERENCES_NAME = "lsq_tusdk_preferences";

	private final SharedPreferences mPreferences;

	public TuSdkPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app; every instance made with any Context shares
		// the same file.
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** 读取字符串 (null when absent) */
	public String loadSharedCache(String key) {
		return mPreferences.getString(key, null);
	}

	/** 保存字符串; null removes the key */
	public void saveSharedCache(String key, String value) {
		// apply updates the in-memory map at once and writes to disk in the background, so a load
		// right after a save sees the new value.
		if (value == null) mPreferences.edit().remove(key).apply();
		else mPreferences.edit().putString(key, value).apply();
	}

	/** 读取对象 (null when absent or unreadable) */
	public Object loadSharedCacheObject(String key) {
		String text = loadSharedCache(key);
		if (text == null) return null;
		try {
			// NO_WRAP matches the encoding used in saveSharedCacheObject.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Corrupt text, or a class that no longer matches the stored form, makes this return
			// null instead of throwing.
			TLog.e(e, "loadSharedCacheObject: %s", key);
			return null;
		}
	}

	/** 保存对象; null removes the key */
	public void saveSharedCacheObject(String key, Object value) {
		if (value == null) {
			saveSharedCache(key, null);
			return;
		}
		// A List is copied into an ArrayList, so a list type that cannot be serialised can still
		// be stored; its elements must still be serialisable.
		if (value instanceof List) value = new ArrayList<Object>((List<?>) value);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			// Closing before toByteArray flushes the stream's buffered block data; without it the
			// stored bytes could be cut short.
			out.close();
			saveSharedCache(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			// A NotSerializableException, for example, lands here, and the key keeps its old
			// value.
			TLog.e(e, "saveSharedCacheObject: %s", key);
		}
	}
}
