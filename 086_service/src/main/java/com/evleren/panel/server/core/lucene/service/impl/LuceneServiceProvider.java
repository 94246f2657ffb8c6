/*
 * Manages named Lucene indexes stored under the configured path, pairing an Indexer for writes
 * with a SearchEngine for reads, both kept in maps keyed by index name. createOrOpenIndex builds
 * both on the directory configPath/indexName and hands the executor a task that refreshes that
 * index's searcher. Each write method commits at once, but searches see the change only after a
 * later refresh. Search methods delegate to the SearchEngine and turn each hit into a SearchResult
 * holding its stored fields as strings plus its score. startup must run first because it creates
 * the maps. closeIndex and shutdown cancel refreshes, then close the searcher before the writer.
 */
package com.evleren.panel.server.core.lucene.service.impl;

import com.evleren.panel.lib.search.lucene.SearchResult;
import com.evleren.panel.lib.search.lucene.exception.LuceneException;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.server.core.lucene.service.LuceneService;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneServiceProvider implements LuceneService {

	private final static Logger logger = LoggerFactory
			.getLogger(LuceneServiceProvider.class);

	private String coreServerId;

	private String configPath;

	/**
	 * Refresh period in milliseconds, used when the system property below is absent or does not
	 * parse as a long.
	 */
	private final static long refreshIndexTimerDefault = 1500;

	private final static long refreshIndexTimer = Long.getLong(
			"com.evleren.panel.server.core.lucene.refreshIndexTimer",
			refreshIndexTimerDefault);

	private TaskExecutorService taskExecutorService;

	/**
	 * All three maps are created only when startup finds both bundle properties; otherwise they
	 * stay null, so a successful startup is a precondition for every other method.
	 */
	private Map<String, SearchEngine> searchEngineMap;
	private Map<String, Indexer> indexerMap;
	private Map<String, Future<?>> refreshIndexFutureMap;

	/**
	 * Reads the server id and the configuration path from bundle properties. A missing or empty
	 * value is logged, and startup then returns before creating the maps.
	 */
	public void startup(ComponentContext context) {
		logger.debug("Starting up.");
		BundleContext bundleContext = context.getBundleContext();
		coreServerId = bundleContext
				.getProperty("com.evleren.panel.server.id");
		if (coreServerId == null || coreServerId.isEmpty()) {
			logger.error("Failed to load core server id.",
					new IllegalStateException());
			return;
		}

		configPath = bundleContext
				.getProperty("com.evleren.panel.config.path");
		if (configPath == null || configPath.isEmpty()) {
			logger.error("Failed to load the configuration path.",
					new IllegalStateException());
			return;
		}
		indexerMap = new HashMap<String, Indexer>();
		searchEngineMap = new HashMap<String, SearchEngine>();
		refreshIndexFutureMap = new HashMap<String, Future<?>>();

	}

	/**
	 * Cancels every refresh without interrupting one in progress, then closes all searchers and
	 * afterwards all writers. Each failure is logged rather than rethrown, so one bad index does
	 * not stop the rest from closing.
	 */
	public void shutdown() {
		logger.debug("Shutting down.");
		for (Future<?> future : refreshIndexFutureMap.values()) {
			future.cancel(false);
		}
		for (SearchEngine searchEngine : searchEngineMap.values()) {
			try {
				searchEngine.closeSearcherManager();
			} catch (IOException e) {
				logger.error("Failed to close search manager.", e);
			}
		}
		for (Indexer indexer : indexerMap.values()) {
			try {
				indexer.closeIndexWriter();
			} catch (IOException e) {
				logger.error("Failed to close index writer.", e);
			}
		}
	}

	public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
		this.taskExecutorService = taskExecutorService;
	}

	TaskExecutorService getTaskExecutorService() {
		return this.taskExecutorService;
	}

	@Override
	public void createOrOpenIndex(String indexName) throws IOException,
			LuceneException {
		logger.debug("Creating or opening index: {}", indexName);
		// The indexer map is the record of open names, so a repeated open fails here before the
		// directory is touched.
		if (indexerMap.containsKey(indexName)) {
			throw new LuceneException("Index for " + indexName
					+ " is already open.");
		}
		Path indexPath = Paths.get(configPath, indexName);
		Indexer indexer = new Indexer(indexPath);
		// The writer is opened, and so committed, before the SearchEngine is built, because
		// opening a DirectoryReader needs an existing commit.
		indexer.openIndexWriter();
		indexerMap.put(indexName, indexer);

		SearchEngine searchEngine;
		try {
			searchEngine = new SearchEngine(indexPath);
			searchEngine.openSearcherManager();
		} catch (Throwable t) {
			indexerMap.remove(indexName);
			indexer.closeIndexWriter();
			throw t;
		}
		searchEngineMap.put(indexName, searchEngine);

		// Called only after both maps hold the new entries, passing this instance's configured
		// refresh period.
		scheduleIndexRefresh(searchEngine, indexName, refreshIndexTimer,
				TimeUnit.MILLISECONDS);
	}

	@Override
	public void closeIndex(String indexName) throws IOException {
		logger.debug("Closing index: {}", indexName);
		// The searcher map decides whether an index is open; closing an already closed name only
		// logs.
		SearchEngine searchEngine = searchEngineMap.remove(indexName);
		if (searchEngine == null) {
			logger.debug("Failed to close index {}, index is already closed.",
					indexName);
			return;
		}
		stopRefresh(indexName);
		try {
			searchEngine.closeSearcherManager();
		} finally {
			// Running in finally, this removes and closes the writer even when closing the
			// searcher throws.
			Indexer indexer = indexerMap.remove(indexName);
			indexer.closeIndexWriter();
		}
	}

	/**
	 * The cancelled future stays in refreshIndexFutureMap until a later createOrOpenIndex of the
	 * same name replaces it. Passing false lets a refresh already running finish.
	 */
	private void stopRefresh(String indexName) {
		logger.debug("Stopping scheduled refresh index for: {}", indexName);
		Future<?> future = refreshIndexFutureMap.get(indexName);
		if (future == null) {
			logger.debug(
					"Failed to cancel future for index {}, future was not in the map.",
					indexName);
			return;
		}
		future.cancel(false);
	}

	/**
	 * The returned future is stored under the index name so stopRefresh and shutdown can cancel
	 * it.
	 */
	private void scheduleIndexRefresh(final SearchEngine searchEngine,
			String indexName, long delay, TimeUnit unit) {
		// Periodically refresh the searcher so that committed changes become visible
		refreshIndexFutureMap.put(indexName, this.taskExecutorService
				.schedule(new Runnable() {
					@Override
					public void run() {
						try {
							searchEngine.refreshIndexReader();
						} catch (IOException e) {
							// An IOException from a refresh is logged here so it does not escape
							// the scheduled task.
							logger.error(
									"There was an exception refreshing the Index Reader.",
									e);
						}
					}
				}, 0, delay, unit));
	}

	@Override
	public List<SearchResult> performSearch(String indexName,
			String queryString, String sortField, boolean descending)
			throws IOException, ParseException, InvalidTokenOffsetsException {
		// 0 as maxPage means no cap: SearchEngine then asks for as many hits as the index has live
		// documents.
		return performSearch(indexName, queryString, sortField, descending, 0);
	}

	@Override
	public List<SearchResult> performSearch(String indexName,
			String queryString, String sortField, boolean descending, int maxPage)
			throws IOException, ParseException, InvalidTokenOffsetsException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		// A missing engine means the name was never opened, failed to open, or has been closed.
		if (searchEngine == null) {
			throw new IOException("Search Engine for indexName: " + indexName
					+ " is closed.");
		}
		TopDocs searchResults = searchEngine.performSearch(queryString,
				sortField, descending, maxPage);
		// SearchEngine returns null when the index holds no live documents, so callers get an
		// empty list instead of null.
		if (searchResults == null) {
			return new LinkedList<SearchResult>();
		}
		return buildSearchResults(searchEngine, searchResults);
	}

	@Override
	public List<SearchResult> performPagedSearch(String indexName,
			String queryString, String sortField, boolean descending,
			int pageNumber) throws IOException, InvalidTokenOffsetsException,
			ParseException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		if (searchEngine == null) {
			throw new IOException("Search Engine for indexName: " + indexName
					+ " is closed.");
		}
		TopDocs searchResults = searchEngine.performPagedSearch(queryString,
				sortField, descending, pageNumber);
		if (searchResults == null) {
			return new LinkedList<SearchResult>();
		}
		return buildSearchResults(searchEngine, searchResults);
	}

	@Override
	public List<SearchResult> matchAllDocuments(String indexName,
			String sortField, boolean descending) throws IOException,
			InvalidTokenOffsetsException, ParseException {
		return matchAllDocuments(indexName, sortField, descending, 0);
	}
	
	@Override
	public List<SearchResult> matchAllDocuments(String indexName,
			String sortField, boolean descending, int maxPages) throws IOException,
			InvalidTokenOffsetsException, ParseException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		if (searchEngine == null) {
			throw new IOException("Search Engine for indexName: " + indexName
					+ " is closed.");
		}
		TopDocs searchResults = searchEngine.matchAllDocuments(sortField,
				descending, maxPages);
		if (searchResults == null) {
			return new LinkedList<SearchResult>();
		}
		return buildSearchResults(searchEngine, searchResults);
	}

	@Override
	public List<SearchResult> matchAllDocumentsPaged(String indexName,
			String sortField, boolean descending, int pageNumber)
			throws IOException, InvalidTokenOffsetsException, ParseException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		if (searchEngine == null) {
			throw new IOException("Search Engine for indexName: " + indexName
					+ " is closed.");
		}
		TopDocs searchResults = searchEngine.matchAllDocumentsPaged(sortField,
				descending, pageNumber);
		if (searchResults == null) {
			return new LinkedList<SearchResult>();
		}
		return buildSearchResults(searchEngine, searchResults);
	}

	/**
	 * Loads each hit's stored document and copies its stored fields into a map keyed by field
	 * name. If a name repeats on one document, the last value wins. Results keep the order of the
	 * TopDocs, which is field order when sorted and score order otherwise.
	 */
	private List<SearchResult> buildSearchResults(SearchEngine searchEngine,
			TopDocs results) throws IOException, InvalidTokenOffsetsException {
		List<SearchResult> searchResults = new LinkedList<SearchResult>();
		ScoreDoc[] hits = results.scoreDocs;

		for (ScoreDoc hit : hits) {
			// hit.doc is the internal document id that getDocument resolves through the searcher
			// manager.
			Document doc = searchEngine.getDocument(hit.doc);
			Map<String, String> fieldMap = new HashMap<String, String>();
			for (IndexableField field : doc.getFields()) {
				String fieldName = field.name();
				String fieldValue = field.stringValue();
				fieldMap.put(fieldName, fieldValue);
			}
			searchResults.add(new SearchResult(fieldMap,
					hit.score));
		}
		return searchResults;
	}

	@Override
	public List<Long> getIndexedDocumentIds(String indexName)
			throws IOException, ParseException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		if (searchEngine == null) {
			throw new IOException("Search Engine for indexName: " + indexName
					+ " is closed.");
		}
		List<Long> idList = new LinkedList<Long>();
		// A null sort field with 0 as the cap collects every live document in score order; the ids
		// are returned in that order.
		TopDocs topDocs = searchEngine.matchAllDocuments(null, false, 0);
		if (topDocs == null) {
			return idList;
		}
		ScoreDoc[] hits = topDocs.scoreDocs;
		for (ScoreDoc hit : hits) {
			Document doc = searchEngine.getDocument(hit.doc);
			// Every indexed document must carry a stored "id" field holding a decimal long.
			// Without it, the field lookup yields null; with a non-numeric value, Long.valueOf
			// throws NumberFormatException.
			idList.add(Long.valueOf(doc.getField("id").stringValue()));
		}
		return idList;
	}

	@Override
	public void updateDocument(String indexName, String idField,
			String idValue, Document newDoc) throws IOException {
		Indexer indexer = indexerMap.get(indexName);
		if (indexer == null) {
			throw new IOException("Indexer for indexName: " + indexName
					+ " is closed.");
		}
		indexer.updateDocument(idField, idValue, newDoc);
		// Committing per call makes each write durable on return, but searches see it only after
		// the next scheduled refresh.
		indexer.commitIndexWriter();
	}

	@Override
	public void indexDocument(String indexName, Document doc)
			throws IOException {
		Indexer indexer = indexerMap.get(indexName);
		if (indexer == null) {
			throw new IOException("Indexer for indexName: " + indexName
					+ " is closed.");
		}
		indexer.indexDocument(doc);
		indexer.commitIndexWriter();
	}

	@Override
	public void deleteDocument(String indexName, String idField, String idValue)
			throws IOException {
		Indexer indexer = indexerMap.get(indexName);
		if (indexer == null) {
			throw new IOException("Indexer for indexName: " + indexName
					+ " is closed.");
		}
		indexer.deleteDocuments(idField, idValue);
		// The delete is committed at once. Documents keep showing up in searches until the
		// refreshed reader replaces the current one.
		indexer.commitIndexWriter();
	}

	@Override
	public void setPageSize(String indexName, int size) throws IOException {
		SearchEngine searchEngine = searchEngineMap.get(indexName);
		if (searchEngine == null) {
			throw new IOException("Indexer for indexName: " + indexName
					+ " is closed.");
		}
		// The page size lives on this index's SearchEngine, so it affects only the paged searches
		// of this index.
		searchEngine.setPageSize(size);
	}

}
