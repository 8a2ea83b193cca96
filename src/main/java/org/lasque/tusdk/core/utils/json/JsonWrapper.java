/*
 * Parses through JsonHelper, makes the bean with its no-argument constructor and lets the bean
 * fill itself; any failure, including a field error thrown by deserialize, is logged and becomes
 * null.
 */
package org.lasque.tusdk.core.utils.json;
// Reads a JSON text into a JsonBaseBean.

import org.json.JSONObject;

import org.lasque.tusdk.core.utils.TLog;

/**
 * JSON 反序列化
 */
public class JsonWrapper {
	/**
	 * JSON 文本转为对象
	 *
	 * @return null for a null text or one that is no JSON object of that bean
	 */
	public static <T extends JsonBaseBean> T deserialize(String json, Class<T> clazz) {
		JSONObject object = JsonHelper.json(json);
		if (object == null || clazz == null) return null;
		try {
			T bean = clazz.newInstance();
			bean.deserialize(object);
			return bean;
		} catch (Exception e) {
			TLog.e(e, "JsonWrapper: cannot read %s", clazz.getSimpleName());
			return null;
		}
	}
}
