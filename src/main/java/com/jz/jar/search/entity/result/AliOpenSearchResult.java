/*
 * One page of hits: total counts every match and items holds only this page, e.g. total 6 with two
 * items.
 */
package com.jz.jar.search.entity.result;

import java.util.List;

public class AliOpenSearchResult<T> {

	private int total; // 总条数
	private List<T> items; // 当前页数据

	public int getTotal() {
		return total;
	}

	public List<T> getItems() {
		return items;
	}
}
