/*
 * Holds one shared, default-configured Gson for callers that convert JSON.
 */
package com.jz.common.utils.json;

import com.google.gson.Gson;

public class GsonTools {

	public static final Gson gson = new Gson(); // 全局gson
}
