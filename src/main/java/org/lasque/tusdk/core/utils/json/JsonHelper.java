/*
 * Wraps the org.json constructor so malformed text is logged and returned as null instead of
 * thrown; text holding a JSON array rather than an object also comes back null.
 */
package org.lasque.tusdk.core.utils.json;
// Parses JSON text into org.json objects.

import org.json.JSONException;
import org.json.JSONObject;

import org.lasque.tusdk.core.utils.TLog;

/**
 * JSON 帮助类
 */
public class JsonHelper {
	/** 解析 JSON 对象 (null for a null or malformed text) */
	public static JSONObject json(String text) {
		if (text == null) return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			TLog.e(e, "JsonHelper: not a JSON object");
			return null;
		}
	}
}
