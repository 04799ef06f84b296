/*
 * Base for search services: Spring autowires the client, and subclasses implement pushing a
 * document string.
 */
package com.jz.jar.search.service;

import com.aliyun.opensearch.OpenSearchClient;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractOpenSearchService {

	@Autowired
	protected OpenSearchClient openSearchClient; // 搜索客户端

	public abstract boolean searchPushCommand(String docs); // 推送文档
}
