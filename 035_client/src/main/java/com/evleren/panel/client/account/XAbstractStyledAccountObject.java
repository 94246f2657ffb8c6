/*
 * Keeps a set of style names for an account object and reports each add or remove to collection
 * listeners under STYLE_COLLECTION_NAME.
 */
package com.evleren.panel.client.account;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class XAbstractStyledAccountObject extends XAbstractUserAccountObject implements XStyledAccountObject {
  /**
   * A copy-on-write set lets callers of getStyles iterate the live set while styles change without
   * a ConcurrentModificationException.
   */
  private Set<String> styles = new CopyOnWriteArraySet<String>();

  @Override
  public Set<String> getStyles() {
    return styles;
  }

  protected void addStyle(String style) {
    styles.add(style);
    // The event fires whether or not the set changed, so adding a style that is already present
    // still notifies listeners.
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.ADD, STYLE_COLLECTION_NAME, style);
  }

  protected void removeStyle(String style) {
    styles.remove(style);
    collectionChangeSupport.fireCollectionChange(CollectionChangeEvent.Type.REMOVE, STYLE_COLLECTION_NAME, style);
  }
}
