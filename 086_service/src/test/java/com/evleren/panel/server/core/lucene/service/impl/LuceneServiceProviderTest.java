/*
 * Runs LuceneServiceProvider over a temporary folder, with a real single-thread scheduler behind a
 * proxy TaskExecutorService. A fresh provider opens the "docs" index before each test and is shut
 * down after it. A newly indexed document is found only after a scheduled refresh has run, so the
 * search test polls. The refresh period property is set once before the provider class is used.
 */
package com.evleren.panel.server.core.lucene.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evleren.panel.lib.search.lucene.SearchResult;
import com.evleren.panel.lib.search.lucene.exception.LuceneException;
import com.evleren.panel.lib.util.execute.TaskExecutorService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class LuceneServiceProviderTest {

	/**
	 * Shared by all tests and shut down only once, after the last test, in stopScheduler.
	 */
	private static ScheduledExecutorService scheduler;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LuceneServiceProvider provider;

	@BeforeClass
	public static void startScheduler() {
		// Read when the provider class loads: a short refresh period keeps the test fast.
		System.setProperty("com.evleren.panel.server.core.lucene.refreshIndexTimer", "20");
		// A single thread is enough because only the provider's periodic refresh is scheduled on
		// it.
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	@AfterClass
	public static void stopScheduler() {
		scheduler.shutdownNow();
	}

	@Before
	public void openIndex() throws Exception {
		// Each test gets a new provider and a new temporary folder, so no index state carries over
		// between tests.
		provider = new LuceneServiceProvider();
		provider.setTaskExecutorService(scheduledExecutor());
		provider.startup(componentContext(folder.getRoot().getAbsolutePath()));
		provider.createOrOpenIndex("docs");
	}

	@After
	public void shutdown() {
		provider.shutdown();
	}

	@Test
	public void indexedDocumentIsFound() throws Exception {
		Document doc = new Document();
		doc.add(new StringField("id", "7", Field.Store.YES));
		doc.add(new TextField("content", "Anna Smith, Acme sales", Field.Store.YES));
		provider.indexDocument("docs", doc);

		List<SearchResult> results = Collections.emptyList();
		// Polls up to 500 times with a 10 ms sleep, about 5 seconds in all, and stops as soon as a
		// scheduled refresh makes the document visible.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			// The query is lower case while the stored text is capitalised, so the test expects
			// the match to ignore case.
			results = provider.performSearch("docs", "acme", null, false);
		}
		assertEquals(1, results.size());
		assertEquals("Anna Smith, Acme sales", results.get(0).getFieldMap().get("content"));
		// The id was indexed as the string "7" and comes back as the Long 7.
		assertEquals(Collections.singletonList(7L), provider.getIndexedDocumentIds("docs"));
	}

	@Test
	public void badQuerySecondOpenAndClosedIndexAreRejected() throws Exception {
		try {
			// The unclosed parenthesis makes the query parser throw ParseException, and that
			// exception reaches the caller.
			provider.performSearch("docs", "content:(", null, false);
			fail("a malformed query must not parse");
		} catch (ParseException expected) {
		}
		try {
			provider.createOrOpenIndex("docs");
			fail("an open index must not open twice");
		} catch (LuceneException expected) {
		}
		// After this close, a search on the same name is expected to throw IOException, not to
		// reopen the index.
		provider.closeIndex("docs");
		try {
			provider.performSearch("docs", "acme", null, false);
			fail("a closed index must not be searched");
		} catch (IOException expected) {
		}
	}

	/**
	 * Only the four-argument schedule call is supported. It maps to scheduleAtFixedRate as
	 * runnable, initial delay, period and unit. The two times are read as Number, so both int and
	 * long arguments work. Any other method throws.
	 */
	private static TaskExecutorService scheduledExecutor() {
		return (TaskExecutorService) Proxy.newProxyInstance(TaskExecutorService.class.getClassLoader(),
				new Class<?>[] { TaskExecutorService.class }, (proxy, method, args) -> {
					if (method.getName().equals("schedule") && args.length == 4) {
						return scheduler.scheduleAtFixedRate((Runnable) args[0], ((Number) args[1]).longValue(),
								((Number) args[2]).longValue(),
								(TimeUnit) args[3]);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/**
	 * getProperty returns configPath for the config path key and "core-1" for any other key. Every
	 * other call on either stub throws.
	 */
	private static ComponentContext componentContext(String configPath) {
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getProperty")) {
						return "com.evleren.panel.config.path".equals(args[0]) ? configPath : "core-1";
					}
					throw new UnsupportedOperationException(method.getName());
				});
		return (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getBundleContext")) {
						return bundleContext;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
