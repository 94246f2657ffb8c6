/*
 * Copies each element of the given collection, in iteration order, into a new
 * BaseIndexedCollection built for clazz; the source collection is left unchanged.
 */
package com.evleren.panel.lib.communication.util;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.util.Collection;

public class IndexCollectionConverter {
	
	
	public static <R extends ModelObject> IndexedCollection<R> convert(Collection<R> collection, Class<R> clazz){
		BaseIndexedCollection<R> newCollection = new BaseIndexedCollection<R>(clazz);
		collection.forEach(e -> newCollection.add(e));
		return newCollection;
	}
	
}
