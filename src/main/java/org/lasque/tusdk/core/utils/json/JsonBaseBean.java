/*
 * deserialize walks the bean's class chain and hands each annotated field's raw org.json value to
 * convert, which picks a conversion from the field's declared type and recurses into nested beans
 * and list items. A conversion that yields null leaves the field untouched, while one that throws
 * stops the whole fill with an IllegalArgumentException naming class, field and key.
 */
package org.lasque.tusdk.core.utils.json;
// Base of the beans read from JSON: fills the fields marked with @DataBase.

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 数据对象
 * Each field marked {@code @DataBase("key")} (in this class and its super classes) takes the value of
 * that key: numbers, booleans, strings, nested beans, and lists of those. Absent keys leave the
 * field as it is.
 */
public class JsonBaseBean {

	/** 从 JSON 填充字段 */
	public void deserialize(JSONObject json) {
		if (json == null) return;
		// Starts at the runtime class and climbs, so a subclass's fields are filled before
		// inherited ones; Object itself is skipped.
		for (Class<?> clazz = getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				DataBase key = field.getAnnotation(DataBase.class);
				// Keys holding JSON null are skipped like absent ones, so a null never clears a
				// field.
				if (key == null || Modifier.isStatic(field.getModifiers()) || !json.has(key.value()) || json.isNull(key.value())) continue;
				try {
					field.setAccessible(true);
					Object value = convert(json.get(key.value()), field.getType(), field.getGenericType());
					// A null from convert means the JSON value did not fit the field type, so the
					// field keeps its current value.
					if (value != null) field.set(this, value);
				} catch (Exception e) {
					// Fields filled earlier in this call stay set when a later one fails.
					throw new IllegalArgumentException(String.format("%s.%s: bad value for \"%s\"", clazz.getSimpleName(), field.getName(), key.value()), e);
				}
			}
		}
	}

	/** JSON 值转为字段类型 (null when it does not fit) */
	static Object convert(Object value, Class<?> type, Type genericType) throws Exception {
		if (value == null || value == JSONObject.NULL) return null;
		// Any value becomes text: the number 5 gives "5", a nested object gives its JSON text.
		if (type == String.class) return String.valueOf(value);
		// Text is parsed as double first, so "12.7" for an int field gives 12; text that is no
		// number throws NumberFormatException.
		if (type == int.class || type == Integer.class) return ((Number) number(value)).intValue();
		if (type == long.class || type == Long.class) return ((Number) number(value)).longValue();
		if (type == float.class || type == Float.class) return ((Number) number(value)).floatValue();
		if (type == double.class || type == Double.class) return ((Number) number(value)).doubleValue();
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) return value;
			// Numbers are true when non-zero; strings go through parseBoolean, so only a
			// case-insensitive "true" gives true.
			if (value instanceof Number) return ((Number) value).intValue() != 0;
			return Boolean.parseBoolean(String.valueOf(value));
		}
		if (JsonBaseBean.class.isAssignableFrom(type) && value instanceof JSONObject) {
			// A nested bean needs an accessible no-argument constructor.
			JsonBaseBean bean = (JsonBaseBean) type.newInstance();
			bean.deserialize((JSONObject) value);
			return bean;
		}
		if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
			Class<?> itemType = Object.class;
			// The item type comes from the declared generic argument; a raw List or a wildcard
			// leaves Object, and the org.json items are then kept as they are.
			if (genericType instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
				if (arg instanceof Class) itemType = (Class<?>) arg;
			}
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				Object item = itemType == Object.class ? array.get(i) : convert(array.get(i), itemType, itemType);
				// Items that convert to null are dropped, so the list may be shorter than the
				// array.
				if (item != null) list.add(item);
			}
			return list;
		}
		// Any other field type takes the value only when it already has that type, such as a
		// JSONObject field.
		if (type.isInstance(value)) return value;
		return null;
	}

	private static Object number(Object value) {
		if (value instanceof Number) return value;
		return Double.parseDouble(String.valueOf(value));
	}
}
