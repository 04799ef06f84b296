/*
 * Outer search response wrapper; result has no setter, so only deserialisation fills it.
 */
package com.jz.jar.search.entity.result;

public class AliOpenSearchBaseResult<T> {

	private AliOpenSearchResult<T> result; // 搜索结果

	public AliOpenSearchResult<T> getResult() {
		return result;
	}
}
