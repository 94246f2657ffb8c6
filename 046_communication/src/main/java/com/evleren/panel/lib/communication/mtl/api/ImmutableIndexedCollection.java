/*
 * Read-only copy of an indexed collection: the constructor fills it from the given collection's
 * values, and afterwards add, addAll and remove throw UnsupportedOperationException.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.util.Set;

public class ImmutableIndexedCollection<T extends ModelObject> extends
		BaseIndexedCollection<T> {

	private static final long serialVersionUID = 1L;

	public ImmutableIndexedCollection() {
	}

	public ImmutableIndexedCollection(Class<T> clazz, IndexedCollection<T> values) {
		super(clazz);
		for (T t : values.values()) {
			// Calls the parent's add directly, because this class's own add override throws.
			super.add(t);
		}
	}

	@Override
	public void addAll(Set<T> modelObjects) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void add(T modelObject) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized T remove(T modelObject) {
		throw new UnsupportedOperationException();
	}

}
