/*
 * Searches and indexes items in an Aliyun OpenSearch app and table whose names come from
 * configuration. Spring injects the names, then init builds a static search Config that every call
 * reads. search copies that Config with the caller's paging, adds a name query, an optional type
 * and attribute filter and a fixed sort, then unwraps the JSON response into typed beans. The push
 * methods serialize document commands to JSON and send them through the inherited
 * openSearchClient, reporting success as a boolean. main wires an instance by hand to push sample
 * documents without Spring.
 */
package com.jz.jar.search.service;

import com.aliyun.opensearch.DocumentClient;
import com.aliyun.opensearch.OpenSearchClient;
import com.aliyun.opensearch.SearcherClient;
import com.aliyun.opensearch.sdk.generated.OpenSearch;
import com.aliyun.opensearch.sdk.generated.commons.OpenSearchClientException;
import com.aliyun.opensearch.sdk.generated.commons.OpenSearchException;
import com.aliyun.opensearch.sdk.generated.commons.OpenSearchResult;
import com.aliyun.opensearch.sdk.generated.document.Command;
import com.aliyun.opensearch.sdk.generated.search.Config;
import com.aliyun.opensearch.sdk.generated.search.Order;
import com.aliyun.opensearch.sdk.generated.search.SearchFormat;
import com.aliyun.opensearch.sdk.generated.search.SearchParams;
import com.aliyun.opensearch.sdk.generated.search.Sort;
import com.aliyun.opensearch.sdk.generated.search.SortField;
import com.aliyun.opensearch.sdk.generated.search.general.SearchResult;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.jz.common.utils.collection.ArrayMapTools;
import com.jz.common.utils.json.GsonTools;
import com.jz.common.utils.text.StringTools;
import com.jz.jar.media.enums.PlaylistType;
import com.jz.jar.search.entity.business.tomato.ETomatoSearchBean;
import com.jz.jar.search.entity.business.tomato.TomatoSearchType;
import com.jz.jar.search.entity.push.AliOpenSearchPushTemplate;
import com.jz.jar.search.entity.result.AliOpenSearchBaseResult;
import com.jz.jar.search.entity.result.AliOpenSearchResult;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Lazy means the bean and its PostConstruct step run only when the service is first requested, not
 * at context startup.
 */
@Lazy
@Service
public class TomatoSearchService extends AbstractOpenSearchService {

	private static Logger logger = LoggerFactory.getLogger(TomatoSearchService.class); // 日志管理

	@Value("${aliyun.open.search.tomato.app.name}")
	private String appName;// 应用名称
	@Value("${aliyun.open.search.tomato.table.name}")
	private String tableName;// 表名称
	/**
	 * Static and shared by all instances; init must run before search, because search copies this
	 * value.
	 */
	private static Config config; // 搜索配置
	/**
	 * The type token keeps the generic argument that erasure would drop, so Gson fills the list
	 * with ETomatoSearchBean objects and not plain maps.
	 */
	private static final Type type = new TypeToken<AliOpenSearchBaseResult<ETomatoSearchBean>>() {
	}.getType(); // 返回结果gson类型

	@PostConstruct
	public void init() {
		// PostConstruct runs after the Value fields are injected, so appName is already set and
		// the Config targets only that one app.
		config = new Config(Lists.newArrayList(appName));// 初始化设置基础参数
		config.setSearchFormat(SearchFormat.JSON);// 解析格式
		// Only id and type are fetched, so the returned beans carry just those two fields and the
		// rest stay unset.
		config.setFetchFields(Lists.newArrayList("id", "type")); // 获取字段
	}

	// 转义拼接值中的反斜杠与引号，避免破坏查询语法
	private static String escape(String value) {
		if (null == value) {
			return null;
		}
		// Backslashes are doubled first so the escapes added for quotes are not doubled again; for
		// example a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	/**
	 * @param name       搜索关键词
	 * @param filterType 搜索类型
	 * @param attrs      属性
	 * @param start      起始条数
	 * @param size       每页条数
	 * @throws OpenSearchException
	 * @throws OpenSearchClientException
	 * @Description 搜索
	 */
	public AliOpenSearchResult<ETomatoSearchBean> search(String name, PlaylistType filterType, Collection<String> attrs,
			int start, int size) throws OpenSearchException, OpenSearchClientException {
		SearcherClient searcherClient = new SearcherClient(openSearchClient);
		// The paging values go into a copy of the shared static config, so concurrent calls keep their own.
		SearchParams searchParams = new SearchParams(new Config(config).setStart(start).setHits(size)); // 分页参数
		// The term is wrapped in single quotes on the name index, so a keyword such as 葫芦 becomes
		// name:'葫芦'.
		searchParams.setQuery("name:'" + escape(name) + "'");
		// 设置filter 自定函数
		StringBuffer filter = new StringBuffer();
		// A null filterType means no type restriction, so every type can match.
		if (null != filterType) { // 需要类型判断
			filter.append("in(type, \"");
			if (PlaylistType.video == filterType) {
				// Video picks the video codes joined with "|"; any other PlaylistType falls back
				// to the image-text codes.
				filter.append(TomatoSearchType.getVideoCode("|"));
			} else {
				filter.append(TomatoSearchType.getImageTxtCode("|"));
			}
			filter.append("\")");
		}
		if (ArrayMapTools.isNotEmpty(attrs)) {
			// The AND joins the type clause and the attribute clauses only when both are present.
			if (filter.length() > 0) { // 原先已有类型属性
				filter.append(" AND ");
			}
			for (String attrId : attrs) {
				// Each attribute must match, since the clauses are joined with AND; attrs
				// ["aa","hh"] give attrs="aa" AND attrs="hh" AND before trimming.
				filter.append("attrs=\"").append(escape(attrId)).append("\"").append(" AND ");
			}
			// Five characters is the length of the trailing " AND " left by the loop.
			filter.delete(filter.length() - 5, filter.length()); // 最后一个不需要加" AND "
		}
		// The filter is set only when at least one clause was built, so an empty string is never
		// sent.
		if (filter.length() > 0) {
			searchParams.setFilter(filter.toString());
		}

		// 设置sort字段
		Sort sorter = new Sort();
		// Sort keys apply in order: type first, then timer within a type, then relevance only to
		// break ties.
		sorter.addToSortFields(new SortField("type", Order.INCREASE));// 按类型升序
		sorter.addToSortFields(new SortField("timer", Order.DECREASE));// 按创建时间降序
		sorter.addToSortFields(new SortField("RANK", Order.DECREASE));// 按相关度降序
		searchParams.setSort(sorter);

		SearchResult searchResult = searcherClient.execute(searchParams);
		// The response is a JSON string; getResult unwraps the inner result holding the hit list
		// and counts.
		AliOpenSearchBaseResult<ETomatoSearchBean> gsonResult = GsonTools.gson.fromJson(searchResult.getResult(), type);
		return gsonResult.getResult();
	}

	/**
	 * @param pojos 数据对象集合
	 * @Description 推送服务
	 */
	public boolean searchPushCommand(List<AliOpenSearchPushTemplate<ETomatoSearchBean>> pojos) {
		// Null or empty input skips serialization and the network call and counts as success.
		if (ArrayMapTools.isEmpty(pojos)) { // 没有数据，直接返回成功
			return true;
		}
		return searchPushCommand(GsonTools.gson.toJson(pojos));
	}

	/**
	 * @param docs 数据字段
	 * @Description 推送服务
	 */
	@Override
	public boolean searchPushCommand(String docs) {
		// An empty string is treated as nothing to push, so nothing is sent and true is returned.
		if (StringTools.isEmpty(docs)) { // 没有数据，直接返回成功
			return true;
		}
		// 添加，更新文档
		DocumentClient documentClient = new DocumentClient(openSearchClient);
		try {
			// The whole JSON array of commands goes to this app's table in one request.
			OpenSearchResult osr = documentClient.push(docs, appName, tableName);
			// The service answers with the text "true" on success, compared here without regard to
			// case.
			if (osr.getResult().equalsIgnoreCase("true")) {
				return true;
			} else {
				logger.error("add doc failed, infos : {}, result : {}", docs, osr.getResult());
			}
		} catch (OpenSearchException | OpenSearchClientException e) {
			// Exceptions are logged and swallowed, so callers see only false and never a thrown
			// error.
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * main mimics the Spring lifecycle: it sets the Value fields directly and calls init before
	 * any request.
	 */
	public static void main(String[] args) throws OpenSearchException, OpenSearchClientException {
		TomatoSearchService ts = new TomatoSearchService();
		ts.appName = "tomato_app_test";
		ts.tableName = "tomato_context_resources";
		ts.init();

		String accessKeyId = "YOUR_ACCESS_KEY_ID";
		String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
		// The host comes from the opensearch.host system property, with the Beijing endpoint as
		// the default.
		String host = System.getProperty("opensearch.host", "http://opensearch-cn-beijing.aliyuncs.com");
		OpenSearch openSearch = new OpenSearch(accessKeyId, accessKeySecret, host);
		ts.openSearchClient = new OpenSearchClient(openSearch);

		// The samples cover each TomatoSearchType used here, with overlapping attribute lists, so
		// type and attribute filters can be tried afterwards.
		List<AliOpenSearchPushTemplate<ETomatoSearchBean>> pojos = Lists.newArrayList();

		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("ystllvtx4yn0ekm6").setName("千岛之国的神秘音画")
						.setTimer(1560218508337L) // 毫秒
						.setAttrs(Arrays.asList("aa", "hh", "xx")).setType(TomatoSearchType.video_playlist)));

		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("xx_imt").setName("饿死我算啦").setTimer(0L).setAttrs(Arrays.asList("aa", "hh"))
						.setType(TomatoSearchType.img_txt_playlist)));

		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("uy56unuxsissgqql").setName("金刚葫芦娃").setTimer(1560218528337L)
						.setAttrs(Arrays.asList("hh", "xx")).setType(TomatoSearchType.video_playlist)));

		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("xha4bu1wl1vd03es")
		.setName("福禄小金刚")
		.setTimer(1560218838337L) // 毫秒
		.setAttrs(Arrays.asList("xx")).setType(TomatoSearchType.video_playlist))
		);

		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("1").setName("变态小辣椒")
				.setTimer(1560218508737L) // 毫秒
				.setAttrs(Arrays.asList("aa"))
				.setType(TomatoSearchType.img_txt)));
		
		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("2").setName("辣椒小变态")
				.setTimer(1560218505337L) // 毫秒
				.setAttrs(Arrays.asList("hh", "aa"))
				.setType(TomatoSearchType.img_txt)));
		
		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("99e196f0c26fc1a6cf")
				.setName("小小辣椒")
				.setTimer(1560218505337L) // 毫秒
				.setAttrs(Arrays.asList("aa", "xx"))
				.setType(TomatoSearchType.video)));
		
		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("99ef6a664f8d520138")
				.setName("小雍和宫大和尚")
				.setTimer(1560218505337L) // 毫秒
				.setAttrs(Arrays.asList("aa", "xx"))
				.setType(TomatoSearchType.video)));
		
		pojos.add(AliOpenSearchPushTemplate.of(Command.ADD,
				new ETomatoSearchBean().setId("99f4b53a68d9005634")
				.setName("一不小心不见啦")
				.setTimer(1560218505337L) // 毫秒
				.setAttrs(Arrays.asList("hh", "xx"))
				.setType(TomatoSearchType.video)));
		

		// Prints the boolean outcome of the single batched push.
		System.out.println("result : " + ts.searchPushCommand(pojos));
	}
}
