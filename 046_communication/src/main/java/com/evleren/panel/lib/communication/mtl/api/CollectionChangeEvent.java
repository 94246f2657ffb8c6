/*
 * Unchanging record of one change to a named collection: the kind of change, the object owning the
 * collection, the collection's name and the element concerned.
 */
package com.evleren.panel.lib.communication.mtl.api;

public class CollectionChangeEvent {
	public enum Type {
		ADD, REMOVE, UPDATE
	};

	private Type type;
	/**
	 * CollectionChangeSupport fills this with its own source bean, not with the support object
	 * itself.
	 */
	private Object source;
	private String collectionName;
	private Object value;

	public CollectionChangeEvent(Type type, Object source,
			String collectionName, Object value) {
		this.type = type;
		this.source = source;
		this.collectionName = collectionName;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "CollectionChangeEvent [type=" + type + ", source=" + source
				+ ", collectionName=" + collectionName + ", value=" + value
				+ "]";
	}

	

}
