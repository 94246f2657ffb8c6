/*
 * Serves read queries against one index directory through a SearcherManager built from a
 * DirectoryReader opened at construction. Query strings are parsed by a classic QueryParser whose
 * default field is "content" and which allows leading wildcards. Capped searches return up to a
 * given number of hits. Paged searches rank every live document and then cut out one page of
 * pageSize hits. Both return null when the index has no live documents. openSearcherManager must
 * run before any read, and each read acquires a searcher and releases it in finally.
 */
package com.evleren.panel.server.core.lucene.service.impl;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;

public class SearchEngine {

	/**
	 * Opened once in the constructor, this reader is the starting point from which the
	 * SearcherManager refreshes; by itself it sees only the commits present at that moment.
	 */
	private final DirectoryReader directoryReader;
	private SearcherManager searcherManager;
	private QueryParser parser;
	private final int defaultPageSize = 1000;
	/**
	 * Read from a system property per instance, falling back to 1000 when the property is absent
	 * or not an integer.
	 */
	private int pageSize = Integer.getInteger("com.evleren.panel.server.core.lucene.service.impl.pageSize", defaultPageSize);

	public SearchEngine(Path indexPath) throws IOException {
		directoryReader = DirectoryReader.open(FSDirectory.open(indexPath));
		parser = new QueryParser("content", new StandardAnalyzer());
		parser.setAllowLeadingWildcard(true);
	}

	public void openSearcherManager() throws IOException {
		if (searcherManager == null) {
			// Only the first call creates the manager; later calls keep the existing one.
			searcherManager = new SearcherManager(directoryReader, new SearcherFactory());
		}
	}

	public void closeSearcherManager() throws IOException {
		if (searcherManager != null) {
			SearcherManager localSearcherManager = searcherManager;
			searcherManager = null;
			localSearcherManager.close();
		}
	}

	public void refreshIndexReader() throws IOException {
		SearcherManager localSearcherManager = searcherManager;
		if (localSearcherManager == null) {
			throw new IOException(
					"The SearcherManager is closed, unable to refresh index.");
		}
		// maybeRefresh reopens the reader only when the index has changed, and it returns without
		// waiting if another thread is already refreshing.
		localSearcherManager.maybeRefresh();
	}

	public TopDocs performSearch(String queryString, String sortField,
			boolean descending, int maxPages) throws IOException,
			ParseException {
		Query query = parser.parse(queryString);
		return performSearch(query, sortField, descending, maxPages);
	}

	public TopDocs matchAllDocuments(String sortField, boolean descending,
			int maxPages) throws IOException, ParseException {
		MatchAllDocsQuery query = new MatchAllDocsQuery();
		return performSearch(query, sortField, descending, maxPages);
	}

	private TopDocs performSearch(Query query, String sortField,
			boolean descending, int maxPages) throws IOException,
			ParseException {
		IndexSearcher searcher = null;
		SearcherManager localSearcherManager = searcherManager;

		if (localSearcherManager == null) {
			throw new IOException(
					"The SearcherManager is closed, unable to perform search.");
		}

		boolean sortable = false;
		Sort sort = null;
		if (sortField != null) {
			// Hits are sorted by the field's string value, ascending unless descending is true;
			// with a null sortField they come in relevance order.
			sort = new Sort(new SortField(sortField, SortField.Type.STRING,
					descending));
			sortable = true;
		}
		try {
			searcher = localSearcherManager.acquire();
			// numDocs counts live documents, which bounds the possible hit count, so it serves as
			// the cap when every match is wanted.
			int numDocs = searcher.getIndexReader().numDocs();
			if (numDocs == 0) {
				return null;
			}
			// A limit of 0 means all documents
			if (maxPages == 0) {
				if (sortable)
					return searcher.search(query, numDocs, sort);
				else
					return searcher.search(query, numDocs);
			} else {
				// Any other value caps the hit count directly: for example, 25 returns at most the
				// 25 best hits, not 25 pages.
				if (sortable)
					return searcher.search(query, maxPages, sort);
				else
					return searcher.search(query, maxPages);
			}
		} finally {
			if (searcher != null) {
				// Releasing in finally returns the searcher even when the search throws, so the
				// manager can later drop the old reader.
				localSearcherManager.release(searcher);
			}
		}
	}

	public TopDocs performPagedSearch(String queryString, String sortField,
			boolean descending, int pageNumber) throws IOException, ParseException {
		Query query = parser.parse(queryString);
		return performPagedSearch(query, sortField, descending, pageNumber);
	}

	public TopDocs matchAllDocumentsPaged(String sortField, boolean descending,
			int pageNumber) throws IOException, ParseException {
		MatchAllDocsQuery query = new MatchAllDocsQuery();
		return performPagedSearch(query, sortField, descending, pageNumber);
	}


	private TopDocs performPagedSearch(Query query, String sortField,
			boolean descending, int pageNumber) throws IOException, ParseException {
		IndexSearcher searcher = null;
		final SearcherManager localSearcherManager = searcherManager;

		if (localSearcherManager == null) {
			throw new IOException(
					"The SearcherManager is closed, unable to perform search.");
		}
		try {
			searcher = localSearcherManager.acquire();
			int numDocs = searcher.getIndexReader().numDocs();
			if (numDocs == 0) {
				return null;
			}

			boolean sortable = false;
			Sort sort = null;
			if (sortField != null) {
				sort = new Sort(new SortField(sortField,
						SortField.Type.STRING, descending));
				sortable = true;
			}

			// Page numbers start at 1
			if (sortable) {
				// Collects up to numDocs sorted hits, so every match is ranked before a page is
				// cut from the full ordering.
				TopFieldCollector collector = TopFieldCollector.create(sort,
						numDocs, true,
						true, true);
				searcher.search(query, collector);

				// Page 1 starts at hit 0; with pageSize 1000, page 3 covers hits 2000 to 2999. A
				// start below zero or past the last hit gives an empty page.
				return collector.topDocs(
						(pageNumber - 1) * pageSize, pageSize);
			} else {
				TopScoreDocCollector collector = TopScoreDocCollector
						.create(numDocs);
				searcher.search(query, collector);
				return collector.topDocs((pageNumber - 1)
						* pageSize, pageSize);
			}
		} finally {
			if (searcher != null) {
				localSearcherManager.release(searcher);
			}
		}
	}

	public Document getDocument(int docId) throws IOException {
		IndexSearcher searcher = null;
		SearcherManager localSearcherManager = searcherManager;

		if (localSearcherManager == null) {
			throw new IOException(
					"The SearcherManager is closed, unable to get document.");
		}
		try {
			searcher = localSearcherManager.acquire();
			// Returns the stored fields of the document with this internal id, read through the
			// searcher current at this moment.
			return searcher.doc(docId);
		} finally {
			if (searcher != null) {
				localSearcherManager.release(searcher);
			}
		}
	}

	/**
	 * A replacement parser changes the default field and the analyzer for all later string
	 * queries.
	 */
	public void setQueryParser(QueryParser queryParser) {
		this.parser = queryParser;
	}

	public QueryParser getQueryParser() {
		return parser;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public void setPageSize(int pageSize) {
		// Takes effect on the next paged search; with 0, every page comes back empty.
		this.pageSize = pageSize;
	}

}
