/*
 * Creates an instance through the class's no-argument constructor. A null class, or any exception
 * while creating it, is logged and returns null.
 */
package org.lasque.tusdk.core.utils;
// Making objects from classes chosen at run time.

/**
 * 反射帮助类
 */
public class ReflectUtils {
	/** 用无参构造创建实例 (null when the class cannot be made) */
	public static <T> T classInstance(Class<T> clazz) {
		if (clazz == null) return null;
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			TLog.e(e, "classInstance: %s", clazz);
			return null;
		}
	}
}
