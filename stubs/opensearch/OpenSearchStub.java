// Stand-in for the Aliyun OpenSearch cloud service, for local runs and tests only (not the real
// service): it answers the SDK's bulk push and search requests, keeps the documents in memory per
// app and checks no signature.
package opensearch;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenSearchStub {

	private static final Pattern IN = Pattern.compile("in\\((\\w+),\\s*\"(.*)\"\\)"), EQUALS = Pattern.compile("(\\w+)=\"(.*)\"");
	private final Map<String, Map<String, JsonObject>> apps = new HashMap<>(); // 应用 -> id -> 文档
	private final HttpServer server;

	public OpenSearchStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v3/openapi/apps/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("OpenSearch stand-in on 127.0.0.1:" + new OpenSearchStub(Integer.parseInt(args[0])).getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/"); // /v3/openapi/apps/{app}/search 或 /{app}/{table}/actions/bulk
		Map<String, JsonObject> docs = apps.computeIfAbsent(path[4], k -> new LinkedHashMap<>());
		JsonObject answer = new JsonObject();
		int status = 200;
		try {
			if ("search".equals(path[5])) {
				answer.add("result", search(docs, exchange.getRequestURI().getRawQuery()));
				answer.add("errors", new JsonArray());
			} else {
				push(docs, JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getAsJsonArray());
				answer.addProperty("result", true);
			}
			answer.addProperty("status", "OK");
		} catch (RuntimeException e) {
			status = 400;
			JsonObject error = new JsonObject();
			error.addProperty("code", 4001);
			error.addProperty("message", String.valueOf(e.getMessage()));
			answer.addProperty("status", "FAIL");
			answer.add("errors", new JsonArray());
			answer.getAsJsonArray("errors").add(error);
		}
		byte[] body = answer.toString().getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void push(Map<String, JsonObject> docs, JsonArray commands) {
		for (JsonElement command : commands) {
			JsonObject fields = command.getAsJsonObject().getAsJsonObject("fields");
			String id = fields.get("id").getAsString();
			switch (command.getAsJsonObject().get("cmd").getAsString()) {
			case "ADD" -> docs.put(id, fields);
			case "UPDATE" -> fields.entrySet().forEach(f -> docs.computeIfAbsent(id, k -> new JsonObject()).add(f.getKey(), f.getValue()));
			case "DELETE" -> docs.remove(id);
			default -> throw new IllegalArgumentException("unknown cmd");
			}
		}
	}

	private static JsonObject search(Map<String, JsonObject> docs, String rawQuery) {
		Map<String, String> params = split(rawQuery, "&", "="), clauses = split(params.get("query"), "&&", "="),
				config = split(clauses.get("config"), ",", ":");
		String query = clauses.getOrDefault("query", "name:''"), field = query.substring(0, query.indexOf(':'));
		String text = unescape(query.substring(query.indexOf('\'') + 1, query.lastIndexOf('\'')));
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject doc : docs.values()) {
			// Matching here is a raw substring test on one field; the real service matches query
			// terms through the field's analyzer, so hits and totals can differ.
			if (value(doc, field, "").contains(text) && matches(doc, clauses.get("filter"))) {
				hits.add(doc);
			}
		}
		Comparator<JsonObject> order = (a, b) -> 0;
		for (String key : clauses.getOrDefault("sort", "").split(";")) {
			if (key.isEmpty()) {
				continue;
			}
			String name = key.replaceFirst("^[+-]", "");
			// The real service scores RANK with the app's configured relevance expressions, not
			// with a length ratio.
			Comparator<JsonObject> by = "RANK".equals(name) // RANK: 关键词占名称的比例
					? Comparator.comparingDouble(d -> (double) text.length() / Math.max(1, value(d, field, "").length()))
					: Comparator.comparing(d -> value(d, name, ""), OpenSearchStub::compare);
			order = order.thenComparing(key.startsWith("-") ? by.reversed() : by);
		}
		hits.sort(order);
		int start = Math.min(hits.size(), Integer.parseInt(config.getOrDefault("start", "0")));
		List<JsonObject> page = hits.subList(start, Math.min(hits.size(), start + Integer.parseInt(config.getOrDefault("hit", "10"))));
		JsonObject result = new JsonObject();
		result.addProperty("total", hits.size());
		result.addProperty("num", page.size());
		result.addProperty("viewtotal", hits.size());
		result.add("items", new JsonArray());
		for (JsonObject doc : page) {
			JsonObject item = new JsonObject();
			for (String fetch : params.getOrDefault("fetch_fields", "id").split(";")) {
				item.addProperty(fetch, value(doc, fetch, null));
			}
			result.getAsJsonArray("items").add(item);
		}
		return result;
	}

	private static boolean matches(JsonObject doc, String filter) {
		// Only AND-joined in(...) and field="..." conditions are understood. Filter syntax that
		// the real service accepts, such as OR or numeric comparisons, throws here and comes back
		// as status 400.
		for (String condition : null == filter ? new String[0] : filter.split(" AND ")) {
			Matcher in = IN.matcher(condition.trim()), equals = EQUALS.matcher(condition.trim());
			if (in.matches()) {
				if (!List.of(in.group(2).split("\\|")).contains(value(doc, in.group(1), null))) {
					return false;
				}
			} else if (!equals.matches()) {
				throw new IllegalArgumentException("bad filter: " + condition);
			} else if (!values(doc, equals.group(1)).contains(unescape(equals.group(2)))) {
				return false;
			}
		}
		return true;
	}

	private static List<String> values(JsonObject doc, String field) {
		List<String> values = new ArrayList<>();
		JsonElement element = doc.get(field);
		if (null != element && element.isJsonArray()) {
			element.getAsJsonArray().forEach(e -> values.add(e.getAsString()));
		} else if (null != element && !element.isJsonNull()) {
			values.add(element.getAsString());
		}
		return values;
	}

	private static String value(JsonObject doc, String field, String missing) {
		List<String> values = values(doc, field);
		return values.isEmpty() ? missing : String.join("\t", values); // 多值字段以制表符分隔
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); // 数字按数值比较
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private static String unescape(String value) {
		return value.replaceAll("\\\\(.)", "$1");
	}

	private static Map<String, String> split(String text, String separator, String assign) {
		Map<String, String> map = new HashMap<>();
		for (String pair : null == text ? new String[0] : text.split(Pattern.quote(separator))) {
			int i = pair.indexOf(assign);
			if (i > 0) {
				map.put(pair.substring(0, i), "&".equals(separator) ? URLDecoder.decode(pair.substring(i + 1), UTF_8) : pair.substring(i + 1));
			}
		}
		return map;
	}
}
