/*
 * Tests TomatoSearchService against the in-memory OpenSearch stub on a free local port. Samples
 * are pushed once, then each test searches or pushes through one shared service and checks ids,
 * order, filters, paging and push results. Only the quoted-string test adds a document, and its
 * name holds none of the other tests' search words.
 */
package com.jz.jar.search.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jz.jar.media.enums.PlaylistType;
import com.jz.jar.search.TomatoSearchExample;
import com.jz.jar.search.entity.business.tomato.ETomatoSearchBean;
import com.jz.jar.search.entity.business.tomato.TomatoSearchType;
import com.jz.jar.search.entity.result.AliOpenSearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import opensearch.OpenSearchStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TomatoSearchServiceTest {

	private static OpenSearchStub stub;
	private static TomatoSearchService service;

	@BeforeClass
	public static void pushSamples() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getPort.
		stub = new OpenSearchStub(0);
		// Set before any connection, since context() below takes the host from it.
		System.setProperty("opensearch.host", "http://127.0.0.1:" + stub.getPort());
		TomatoSearchService.main(new String[0]); // 推送main的九条样例
		// The example wiring builds the service that all tests share.
		service = TomatoSearchExample.context(System.getProperty("opensearch.host")).getBean(TomatoSearchService.class);
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	private static List<String> ids(String name, PlaylistType type, Collection<String> attrs, int start, int size) throws Exception {
		return service.search(name, type, attrs, start, size).getItems().stream().map(ETomatoSearchBean::getId).collect(Collectors.toList());
	}

	@Test
	public void mainPushIsFoundWithIdAndTypeOnly() throws Exception {
		AliOpenSearchResult<ETomatoSearchBean> result = service.search("金刚", PlaylistType.video, null, 0, 10);
		assertEquals(2, result.getTotal());
		ETomatoSearchBean first = result.getItems().get(0);
		assertEquals("xha4bu1wl1vd03es", first.getId()); // 较新的在前
		assertEquals(TomatoSearchType.video_playlist, first.getType());
		// Only id and type are fetched, so name stays null.
		assertNull(first.getName());
		assertEquals("uy56unuxsissgqql", result.getItems().get(1).getId());
	}

	@Test
	public void typeFilterAndSortByType() throws Exception {
		assertEquals(List.of("1", "2"), ids("辣椒", PlaylistType.img_txt, null, 0, 10));
		assertEquals(List.of("99e196f0c26fc1a6cf"), ids("辣椒", PlaylistType.video, null, 0, 10));
		// With no type filter, all three hits come back in type order, video-side first.
		assertEquals(List.of("99e196f0c26fc1a6cf", "1", "2"), ids("辣椒", null, List.of(), 0, 10));
	}

	@Test
	public void everyAttributeIsRequired() throws Exception {
		assertEquals(List.of("2"), ids("辣椒", PlaylistType.img_txt, List.of("hh"), 0, 10));
		// Both aa and xx must be present on a document for it to match.
		assertEquals(List.of("99e196f0c26fc1a6cf", "9971d5bd4a8a54b883"), ids("小", null, List.of("aa", "xx"), 0, 10));
	}

	@Test
	public void pagingKeepsTotal() throws Exception {
		// start is an item offset, not a page number: start 1 with size 2 gives the second and
		// third hits.
		assertEquals(List.of("9971d5bd4a8a54b883", "9985a9ffa2b9c5313b"), ids("小", null, null, 1, 2));
		// total counts all six matches, and offset 4 returns the last two.
		assertEquals(6, service.search("小", null, null, 4, 2).getTotal());
		assertEquals(List.of("1", "2"), ids("小", null, null, 4, 2));
	}

	@Test
	public void concurrentSearchesKeepTheirOwnPaging() throws Exception {
		List<List<String>> pages = List.of(ids("小", null, null, 0, 1), ids("小", null, null, 1, 1));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<List<String>>> found = new ArrayList<>();
		// 200 tasks on four threads alternate between start 0 and 1; each must get exactly the
		// page a sequential call returned.
		for (int i = 0; i < 200; i++) {
			int start = i % 2;
			found.add(pool.submit(() -> ids("小", null, null, start, 1)));
		}
		for (int i = 0; i < 200; i++) {
			assertEquals(pages.get(i % 2), found.get(i).get());
		}
		pool.shutdown();
	}

	@Test
	public void pushedStringWithQuoteIsFound() throws Exception {
		// Decoded, the name is it's a\b and the attribute is a"b; the quote, backslash and double
		// quote must survive both push and search.
		assertTrue(service.searchPushCommand("[{\"cmd\":\"ADD\",\"fields\":{\"id\":\"q\",\"name\":\"it's a\\\\b\",\"type\":3,\"attrs\":[\"a\\\"b\"]}}]"));
		assertEquals(List.of("q"), ids("'s a\\b", PlaylistType.img_txt, List.of("a\"b"), 0, 10));
	}

	@Test
	public void emptyPushSendsNothingAndFailuresGiveFalse() throws Exception {
		TomatoSearchService deadHost = TomatoSearchExample.context("http://127.0.0.1:1").getBean(TomatoSearchService.class);
		// null, an empty list and empty text return true on a host where the "[]" push fails, so
		// none of them is sent.
		assertTrue(deadHost.searchPushCommand((List) null));
		assertTrue(deadHost.searchPushCommand(List.of()));
		assertTrue(deadHost.searchPushCommand(""));
		// [] is non-empty text, so it is sent, and the failed connection gives false.
		assertFalse(deadHost.searchPushCommand("[]"));
		// The stub answers an unknown cmd with status 400, which comes back as false.
		assertFalse(service.searchPushCommand("[{\"cmd\":\"NOPE\",\"fields\":{\"id\":\"x\"}}]"));
	}
}
