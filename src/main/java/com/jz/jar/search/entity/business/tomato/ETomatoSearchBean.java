/*
 * Holds one tomato search document or hit: id, name, creation time in milliseconds, attribute
 * strings and content type. Every setter returns this, so a document is built as a chain such as
 * new ETomatoSearchBean().setId("q").setType(...). Fields that a search does not fetch stay null.
 */
package com.jz.jar.search.entity.business.tomato;

import java.util.List;

public class ETomatoSearchBean {

	private String id;
	private String name; // 名称
	private Long timer; // 创建时间, 毫秒
	private List<String> attrs; // 属性
	private TomatoSearchType type; // 类型

	public String getId() {
		return id;
	}

	public ETomatoSearchBean setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ETomatoSearchBean setName(String name) {
		this.name = name;
		return this;
	}

	public Long getTimer() {
		return timer;
	}

	public ETomatoSearchBean setTimer(Long timer) {
		this.timer = timer;
		return this;
	}

	public List<String> getAttrs() {
		return attrs;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through here.
	 */
	public ETomatoSearchBean setAttrs(List<String> attrs) {
		this.attrs = attrs;
		return this;
	}

	public TomatoSearchType getType() {
		return type;
	}

	public ETomatoSearchBean setType(TomatoSearchType type) {
		this.type = type;
		return this;
	}
}
