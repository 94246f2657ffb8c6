package com.evleren.panel.lib.search.lucene.exception;

/**
 * A search index request that the index's state does not allow, such as opening an index that is
 * already open.
 */
public class LuceneException extends Exception {

  private static final long serialVersionUID = 1L;

  public LuceneException(String message) {
    super(message);
  }

}
