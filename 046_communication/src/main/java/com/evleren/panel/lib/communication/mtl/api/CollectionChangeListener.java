/*
 * Callback receiving each collection-change event a support object dispatches.
 */
package com.evleren.panel.lib.communication.mtl.api;

public interface CollectionChangeListener{
	public void collectionChange(CollectionChangeEvent ev);
}
