/*
 * Null-safe collection emptiness checks; null counts as empty and isNotEmpty negates isEmpty.
 */
package com.jz.common.utils.collection;

import java.util.Collection;

public class ArrayMapTools {

	public static boolean isEmpty(Collection<?> c) {
		return null == c || c.isEmpty(); // null视为空
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
