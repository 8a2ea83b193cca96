package org.lasque.tusdk.core.utils.json;
// Names the JSON key a bean field is read from.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON 字段名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataBase {
	/** JSON key */
	String value();
}
