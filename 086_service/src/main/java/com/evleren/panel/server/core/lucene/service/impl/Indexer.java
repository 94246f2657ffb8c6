/*
 * Wraps one Lucene IndexWriter over a filesystem directory, opened lazily in create-or-append mode
 * with a StandardAnalyzer. openIndexWriter must run first: every write method throws IOException
 * while no writer is open. Writes only reach a newly opened reader after commitIndexWriter.
 */
package com.evleren.panel.server.core.lucene.service.impl;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class Indexer {

	/**
	 * Null both before openIndexWriter and after closeIndexWriter; the write methods treat null as
	 * the closed state.
	 */
	private IndexWriter indexWriter;
	private final Path indexPath;

	public Indexer(Path indexPath) {
		this.indexPath = indexPath;
	}

	public void openIndexWriter() throws IOException {
		if (indexWriter == null) {
			Directory indexDir = FSDirectory.open(indexPath);
			IndexWriterConfig config = new IndexWriterConfig(
					new StandardAnalyzer());
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(indexDir, config);
			// Committing at once leaves a commit point even in a brand-new directory, so a
			// DirectoryReader can then be opened on the same path.
			indexWriter.commit();
		}
	}

	public void closeIndexWriter() throws IOException {
		if (indexWriter != null) {
			IndexWriter localIndexWriter = indexWriter;
			// The field is cleared before close, so later calls see the writer as closed even if
			// close throws.
			indexWriter = null;
			localIndexWriter.close();
		}
	}

	public void commitIndexWriter() throws IOException {
		// The field is read into a local once, so the null check and the commit act on the same
		// writer.
		IndexWriter localIndexWriter = indexWriter;
		if (localIndexWriter == null) {
			throw new IOException(
					"The IndexWriter is closed, unable to commit writer.");
		}
		localIndexWriter.commit();
	}

	public void updateDocument(String idField, String idValue, Document newDoc)
			throws IOException {
		IndexWriter localIndexWriter = indexWriter;
		if (localIndexWriter == null) {
			throw new IOException(
					"The IndexWriter is closed, unable to commit writer.");
		}
		// Lucene deletes every document whose idField term equals idValue and adds newDoc as one
		// atomic operation; with no match it simply adds.
		localIndexWriter.updateDocument(new Term(idField, idValue), newDoc);
	}

	public void indexDocument(Document doc) throws IOException {
		IndexWriter localIndexWriter = indexWriter;
		if (localIndexWriter == null) {
			throw new IOException(
					"The IndexWriter is closed, unable to commit writer.");
		}
		localIndexWriter.addDocument(doc);
	}

	public void deleteDocuments(String idField, String idValue)
			throws IOException {
		IndexWriter localIndexWriter = indexWriter;
		if (localIndexWriter == null) {
			throw new IOException(
					"The IndexWriter is closed, unable to commit writer.");
		}
		// Removes all documents holding this exact term; matching none is not an error.
		localIndexWriter.deleteDocuments(new Term(idField, idValue));
	}

}
