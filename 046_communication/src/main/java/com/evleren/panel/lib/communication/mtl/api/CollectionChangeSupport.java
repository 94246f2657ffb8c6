/*
 * Keeps collection-change listeners for one source object and delivers events to them, logging any
 * listener that throws and moving on to the next. A listener is either global, hearing every
 * event, or tied to one collection name; named listeners live in a child support per name, sharing
 * the same source, as that child's global listeners. Firing calls this object's global listeners
 * from a snapshot taken under the lock, then passes the event to the child for its collection
 * name, which repeats these steps.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionChangeSupport implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization; every use first calls createGlobal to
	 * rebuild an empty list.
	 */
	private transient List<CollectionChangeListener> globalListeners;
	/**
	 * Keyed by collection name; a child is created on the first named add and stays even after its
	 * last listener is removed.
	 */
	private Hashtable<String, CollectionChangeSupport> children = new Hashtable<String, CollectionChangeSupport>();
	private Object source;
	private static Logger logger = LoggerFactory
			.getLogger(CollectionChangeSupport.class);

	public CollectionChangeSupport(Object sourceBean) {
		if (sourceBean == null) {
			throw new NullPointerException();
		}
		this.source = sourceBean;
	}

	public void fireCollectionChange(CollectionChangeEvent.Type type, String collectionName,
			Object value) {
		doFireCollectionChange(createCollectionChangeEvent(type, collectionName,
				value));
	}
	
	public synchronized void removeCollectionChangeListener(String collectionName,
			CollectionChangeListener listener) {
		if (collectionName != null && listener != null) {
			CollectionChangeSupport listeners = children.get(collectionName);
			if (listeners != null) {
				listeners.removeCollectionChangeListener(listener);
			}
		}
	}
	
	public synchronized void addCollectionChangeListener(String collectionName,
			CollectionChangeListener listener) {
		if (listener != null && collectionName != null) {
			CollectionChangeSupport listeners = children.get(collectionName);
			if (listeners == null) {
				// The child gets the same source so it passes the constructor's null check.
				listeners = new CollectionChangeSupport(source);
				children.put(collectionName, listeners);
			}
			listeners.addCollectionChangeListener(listener);
		}
	}
	
	public synchronized CollectionChangeListener[] getCollectionChangeListeners(String collectionName) {
		CollectionChangeSupport listeners = null;
		if (collectionName != null) {
			listeners = children.get(collectionName);
		}

		// A null or unregistered name gives an empty array rather than null.
		return listeners == null ? new CollectionChangeListener[0] : listeners.getCollectionChangeListeners();
	}
	
	public synchronized void removeCollectionChangeListener(CollectionChangeListener listener) {
		createGlobal();
		globalListeners.remove(listener);
	}
	
	public synchronized void addCollectionChangeListener(CollectionChangeListener listener) {
		createGlobal();
		if (listener != null) {
			globalListeners.add(listener);
		}
	}
	
	/**
	 * Lists global listeners first, then each child's; a listener registered under two names
	 * appears twice.
	 */
	public synchronized CollectionChangeListener[] getCollectionChangeListeners() {
		createGlobal();
		ArrayList<CollectionChangeListener> result = new ArrayList<CollectionChangeListener>(globalListeners);
		Iterator<String> iter = children.keySet().iterator();

		while (iter.hasNext()) {
			String collectionName = iter.next();
			CollectionChangeSupport namedListener = children.get(collectionName);
			CollectionChangeListener[] listeners = namedListener.getCollectionChangeListeners();
			result.addAll(Arrays.asList(listeners));
		}

		return result.toArray(new CollectionChangeListener[0]);
	}
	
	public void fireCollectionChange(CollectionChangeEvent event){
		doFireCollectionChange(event);
	}; 
	
	private CollectionChangeEvent createCollectionChangeEvent(CollectionChangeEvent.Type type, String collectionName,
		     Object value) { 
		return new CollectionChangeEvent(type, source, collectionName, value); }


	/**
	 * Not synchronized as a whole: listeners run without holding the lock, so a listener may add
	 * or remove listeners, with the change taking effect from the next event. Example: one global
	 * listener and one on "clientId"; firing ADD on "clientId" calls the global one, then the
	 * child's.
	 */
	private void doFireCollectionChange(CollectionChangeEvent event) {
		createGlobal();
		CollectionChangeListener[] gListeners;

		synchronized (this) {
			gListeners = globalListeners.toArray(new CollectionChangeListener[0]);
		}

		for (int i = 0; i < gListeners.length; ++i) {
			try {
				gListeners[i].collectionChange(event);
			} catch (Exception e) {
				logger.error(
						"Uncaught exception while firing collection change event "
								+ event, e);
			}
		}

		// An event without a collection name reaches only global listeners.
		if (event.getCollectionName() != null) {
			CollectionChangeSupport namedListener = children
					.get(event.getCollectionName());
			if (namedListener != null) {
				namedListener.fireCollectionChange(event);
			}
		}

	}
	
	private synchronized void createGlobal() {
		if (globalListeners == null) {
			globalListeners = new ArrayList<CollectionChangeListener>();
		}
	}

	
}
