/*
 * One bulk-push entry, built only by of(); Gson writes it as {"cmd":...,"fields":{...}}, the shape
 * the tests push.
 */
package com.jz.jar.search.entity.push;

import com.aliyun.opensearch.sdk.generated.document.Command;

public class AliOpenSearchPushTemplate<T> {

	private Command cmd; // 操作
	private T fields; // 文档

	public static <T> AliOpenSearchPushTemplate<T> of(Command cmd, T fields) {
		AliOpenSearchPushTemplate<T> template = new AliOpenSearchPushTemplate<>();
		template.cmd = cmd;
		template.fields = fields;
		return template;
	}
}
