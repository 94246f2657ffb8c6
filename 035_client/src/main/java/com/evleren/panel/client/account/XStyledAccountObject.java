/*
 * An account object that carries a set of style names, announced as the "style" collection.
 */
package com.evleren.panel.client.account;

import java.util.Set;

public interface XStyledAccountObject extends XUserAccountObject {
  public static final String STYLE_COLLECTION_NAME = "style";

  public Set<String> getStyles();
}
