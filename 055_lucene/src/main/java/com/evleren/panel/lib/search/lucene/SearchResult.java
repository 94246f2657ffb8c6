/*
 * Holds one search hit as a map of field values by name plus a float score, both fixed at
 * construction and serializable with the object.
 */
package com.evleren.panel.lib.search.lucene;

import java.io.Serializable;
import java.util.Map;

public class SearchResult implements Serializable {

  private static final long serialVersionUID = 5727982929146709424L;

  private final Map<String, String> fieldMap;

  private final float score;

  public SearchResult(Map<String, String> fieldMap, float score) {
    // Stores the caller's map itself rather than a copy, so later changes to that map show through
    // getFieldMap.
    this.fieldMap = fieldMap;
    this.score = score;
  }

  public Map<String, String> getFieldMap() {
    return fieldMap;
  }

  public float getScore() {
    return score;
  }

}
