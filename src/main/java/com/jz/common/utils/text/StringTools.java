/*
 * Null-safe string emptiness test; a whitespace-only string is not empty.
 */
package com.jz.common.utils.text;

public class StringTools {

	public static boolean isEmpty(String s) {
		return null == s || s.isEmpty(); // null视为空
	}
}
