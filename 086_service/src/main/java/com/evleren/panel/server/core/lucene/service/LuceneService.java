/*
 * Declares the operations on named Lucene indexes: opening and closing an index, running parsed
 * queries or match-all queries either capped or paged, listing stored ids, and adding, replacing
 * or deleting documents. In this document LuceneServiceProvider implements it. That implementation
 * keeps one writer and one searcher per index name, so createOrOpenIndex must succeed for a name
 * before any other call on that name.
 */
package com.evleren.panel.server.core.lucene.service;

import com.evleren.panel.lib.search.lucene.SearchResult;
import com.evleren.panel.lib.search.lucene.exception.LuceneException;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;

public interface LuceneService {

	/**
	 * In the provider, opening a name that is already open throws LuceneException rather than
	 * reusing the open index.
	 */
	void createOrOpenIndex(String indexName)
			throws IOException, LuceneException;

	void closeIndex(String indexName) throws IOException;

	List<SearchResult> performSearch(String indexName, String queryString,
			String sortField, boolean descending) throws IOException,
			ParseException, InvalidTokenOffsetsException;

	/**
	 * maxPage caps the number of hits returned. A value of 0 means every live document, which is
	 * what the four-argument overload passes.
	 */
	List<SearchResult> performSearch(String indexName, String queryString,
			String sortField, boolean descending, int maxPage)
			throws IOException, ParseException, InvalidTokenOffsetsException;

	/**
	 * pageNumber starts at 1, and each page holds the index's page size of hits, as set through
	 * setPageSize.
	 */
	List<SearchResult> performPagedSearch(String indexName, String queryString,
			String sortField, boolean descending, int pageNumber)
			throws IOException, InvalidTokenOffsetsException, ParseException;

	List<SearchResult> matchAllDocuments(String indexName, String sortField,
			boolean descending) throws IOException, InvalidTokenOffsetsException, ParseException;
	
	List<SearchResult> matchAllDocuments(String indexName, String sortField,
			boolean descending, int maxPages) throws IOException, InvalidTokenOffsetsException, ParseException;

	List<SearchResult> matchAllDocumentsPaged(String indexName,
			String sortField, boolean descending, int pageNumber)
			throws IOException, InvalidTokenOffsetsException, ParseException;

	List<Long> getIndexedDocumentIds(String indexName) throws IOException,
			ParseException;

	void updateDocument(String indexName, String idField,
			String idValue, Document newDoc) throws IOException;

	void indexDocument(String indexName, Document doc)
			throws IOException;

	void deleteDocument(String indexName, String idField,
			String idValue) throws IOException;

	void setPageSize(String indexName, int size) throws IOException;

}
