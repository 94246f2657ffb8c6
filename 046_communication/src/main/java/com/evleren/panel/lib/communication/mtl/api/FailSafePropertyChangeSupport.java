/*
 * Delivers java.beans property-change events for one source object, logging any listener that
 * throws and moving on to the next. A listener is either global, hearing every property, or tied
 * to one property name; named listeners live in a child support per name, sharing the same source,
 * as that child's global listeners. Firing calls this object's global listeners from a snapshot
 * taken under the lock, then passes the event to the child for its property name. Unlike
 * java.beans.PropertyChangeSupport, no check is made whether the old and new values are equal, so
 * every call fires.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailSafePropertyChangeSupport implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization; every use first calls createGlobal to
	 * rebuild an empty list.
	 */
	private transient List<PropertyChangeListener> globalListeners;
	/**
	 * Keyed by property name; a child is created on the first named add and stays after its last
	 * listener is removed.
	 */
	private Hashtable<String, FailSafePropertyChangeSupport> children = new Hashtable<String, FailSafePropertyChangeSupport>();
	private Object source;
	private static Logger logger = LoggerFactory
			.getLogger(FailSafePropertyChangeSupport.class);

	public FailSafePropertyChangeSupport(Object sourceBean) {
		if (sourceBean == null) {
			throw new NullPointerException();
		}
		this.source = sourceBean;
	}

	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		doFirePropertyChange(createPropertyChangeEvent(propertyName, oldValue,
				newValue));
	}
	
	public synchronized void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (propertyName != null && listener != null) {
			FailSafePropertyChangeSupport listeners = this.children
					.get(propertyName);
			if (listeners != null) {
				listeners.removePropertyChangeListener(listener);
			}
		}
	}
	
	public synchronized void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (listener != null && propertyName != null) {
			FailSafePropertyChangeSupport listeners = this.children
					.get(propertyName);
			if (listeners == null) {
				// The child shares this source so it passes the constructor's null check.
				listeners = new FailSafePropertyChangeSupport(this.source);
				this.children.put(propertyName, listeners);
			}
			listeners.addPropertyChangeListener(listener);
		}
	}
	
	public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		FailSafePropertyChangeSupport listeners = null;
		if (propertyName != null) {
			listeners = this.children.get(propertyName);
		}

		// A null or unregistered property name gives an empty array rather than null.
		return listeners == null ? new PropertyChangeListener[0] : listeners
				.getPropertyChangeListeners();
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		createGlobal();
		this.globalListeners.remove(listener);
	}
	
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		createGlobal();
		if (listener != null) {
			this.globalListeners.add(listener);
		}
	}
	
	/**
	 * Global listeners come first, then each child's; a listener registered under two names
	 * appears twice.
	 */
	public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
		createGlobal();
		ArrayList<PropertyChangeListener> result = new ArrayList<PropertyChangeListener>(
				this.globalListeners);
		Iterator<String> iter = this.children.keySet().iterator();

		while (iter.hasNext()) {
			String propertyName = iter.next();
			FailSafePropertyChangeSupport namedListener = this.children
					.get(propertyName);
			PropertyChangeListener[] listeners = namedListener
					.getPropertyChangeListeners();
			result.addAll(Arrays.asList(listeners));
		}

		return result.toArray(new PropertyChangeListener[0]);
	}
	
	/**
	 * The event is delivered as given, so its source may differ from this support's source.
	 */
	public void firePropertyChange(PropertyChangeEvent event){
		doFirePropertyChange(event);
	}; 
	
	private PropertyChangeEvent createPropertyChangeEvent(String propertyName,
		     Object oldValue, Object newValue) { 
		return new PropertyChangeEvent(this.source, propertyName, oldValue, newValue); }


	/**
	 * Listeners run outside the lock, so one may add or remove listeners during delivery,
	 * affecting only later events. Example: a global listener and one for "name"; firing "name"
	 * calls the global one, then the child's.
	 */
	private void doFirePropertyChange(PropertyChangeEvent event) {
		createGlobal();
		PropertyChangeListener[] gListeners;

		synchronized (this) {
			gListeners = this.globalListeners
					.toArray(new PropertyChangeListener[0]);
		}

		for (int i = 0; i < gListeners.length; ++i) {
			try {
				gListeners[i].propertyChange(event);
			} catch (Exception e) {
				logger.error(
						"Uncaught exception while firing property change event "
								+ event, e);
			}
		}

		// An event whose property name is null, as java.beans allows, reaches only global
		// listeners.
		if (event.getPropertyName() != null) {
			FailSafePropertyChangeSupport namedListener = this.children
					.get(event.getPropertyName());
			if (namedListener != null) {
				namedListener.firePropertyChange(event);
			}
		}

	}
	
	private synchronized void createGlobal() {
		if (this.globalListeners == null) {
			this.globalListeners = new ArrayList<PropertyChangeListener>();
		}
	}

	
}
