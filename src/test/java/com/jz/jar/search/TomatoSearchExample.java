/*
 * Runs one tomato search from the command line. context() builds a refreshed Spring context around
 * a given host. main takes the host from the opensearch.host system property, searches the first
 * ten hits, and prints the total followed by each hit's id and type. The tests also call context()
 * to aim the service at a local stub.
 */
package com.jz.jar.search;

import com.aliyun.opensearch.OpenSearchClient;
import com.aliyun.opensearch.sdk.generated.OpenSearch;
import com.jz.jar.media.enums.PlaylistType;
import com.jz.jar.search.entity.business.tomato.ETomatoSearchBean;
import com.jz.jar.search.entity.result.AliOpenSearchResult;
import com.jz.jar.search.service.TomatoSearchService;

import java.util.Arrays;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Does the host app's part: the two properties, an OpenSearchClient bean for -Dopensearch.host, and
 * the service. Arguments: name [PlaylistType, or - for none] [attribute ids…].
 */
public class TomatoSearchExample {

	public static AnnotationConfigApplicationContext context(String host) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst gives these two properties precedence over any same-named values elsewhere in
		// the environment.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("tomato", Map.of(
				"aliyun.open.search.tomato.app.name", "tomato_app_test", "aliyun.open.search.tomato.table.name", "tomato_context_resources")));
		// Supplied lazily, so the client is built during refresh with whatever host string was
		// passed in, including null when the system property is unset.
		context.registerBean(OpenSearchClient.class, () -> new OpenSearchClient(new OpenSearch("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", host)));
		context.register(TomatoSearchService.class);
		context.refresh();
		return context;
	}

	public static void main(String[] args) throws Exception {
		// try-with-resources closes the context, and with it its beans, once the results are
		// printed.
		try (AnnotationConfigApplicationContext context = context(System.getProperty("opensearch.host"))) {
			// A missing second argument or "-" means no type filter; a name that is not a
			// PlaylistType constant makes valueOf throw IllegalArgumentException.
			PlaylistType type = args.length > 1 && !"-".equals(args[1]) ? PlaylistType.valueOf(args[1]) : null;
			// Attribute ids start at the third argument, e.g. [金刚, video, a, b] gives [a, b]; with
			// fewer than three arguments the list is empty. At least one argument, the name, is
			// required.
			AliOpenSearchResult<ETomatoSearchBean> result = context.getBean(TomatoSearchService.class).search(args[0], type,
					Arrays.asList(args).subList(Math.min(2, args.length), args.length), 0, 10);
			System.out.println("total : " + result.getTotal());
			for (ETomatoSearchBean bean : result.getItems()) {
				System.out.println(bean.getId() + " " + bean.getType());
			}
		}
	}
}
