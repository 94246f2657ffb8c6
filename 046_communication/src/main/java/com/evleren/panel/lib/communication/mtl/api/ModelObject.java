/*
 * Every property change fired through getPropertyChangeSupport passes one override. It drops
 * changes whose old and new values are equal and non-null, then either queues the event while the
 * object is locked or hands it to a FailSafePropertyChangeSupport that keeps the listeners. The
 * supports and the finalize listener set are created lazily under the object's monitor and are
 * transient, so they start empty again after deserialization or copy. setLocked and
 * holdWhileLocked share heldEvents under that same monitor, where a non-null list means locked.
 * Identity rests wholly on id.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base of every object carried by the model transport. Each object has an id, unique across
 * models, by which trackers and indexed collections find it; two objects are equal when they are
 * of the same class and have the same id. Property and collection changes are reported to the
 * listeners (a throwing listener is logged and skipped), and finalize listeners are told when the
 * object is garbage collected. Listeners are not serialized.
 */
public class ModelObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The only basis of equals and hashCode; it is marked indexed so indexed collections can find
	 * an object by "id". Change it only while the object is in no hashed set or map, or it will
	 * not be found there.
	 */
	@IndexedCollection.Indexed(true)
	private String id;

	/**
	 * Transient fields are null after deserialization; each getter below recreates its own on
	 * demand.
	 */
	private transient PropertyChangeSupport propertyChangeSupport;
	private transient CollectionChangeSupport collectionChangeSupport;
	private transient CopyOnWriteArraySet<FinalizeListener> finalizeListeners;
	/**
	 * Null while unlocked; otherwise the list of events held while locked.
	 */
	private transient List<PropertyChangeEvent> heldEvents;

	/**
	 * Creates an object with a new random id.
	 */
	public ModelObject() {
		this(UUID.randomUUID().toString());
	}

	public ModelObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}

	@JsonIgnore
	public synchronized PropertyChangeSupport getPropertyChangeSupport() {
		// Synchronized so that concurrent first calls cannot create two supports and split the
		// listeners between them.
		if (propertyChangeSupport == null) {
			final FailSafePropertyChangeSupport support = new FailSafePropertyChangeSupport(this);
			// Every listener operation is forwarded to support, so the superclass's own listener
			// list stays empty and unused.
			propertyChangeSupport = new PropertyChangeSupport(this) {
				private static final long serialVersionUID = 1L;

				@Override
				public void addPropertyChangeListener(PropertyChangeListener listener) {
					support.addPropertyChangeListener(listener);
				}

				@Override
				public void removePropertyChangeListener(PropertyChangeListener listener) {
					support.removePropertyChangeListener(listener);
				}

				@Override
				public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
					support.addPropertyChangeListener(propertyName, listener);
				}

				@Override
				public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
					support.removePropertyChangeListener(propertyName, listener);
				}

				@Override
				public PropertyChangeListener[] getPropertyChangeListeners() {
					return support.getPropertyChangeListeners();
				}

				@Override
				public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
					return support.getPropertyChangeListeners(propertyName);
				}

				@Override
				public void firePropertyChange(PropertyChangeEvent event) {
					Object oldValue = event.getOldValue();
					Object newValue = event.getNewValue();
					// The String and boolean fire methods of PropertyChangeSupport build an event
					// and end here. For example, old "a" and new "a" is dropped, while old null
					// and new null passes.
					if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {
						if (!holdWhileLocked(event)) {
							support.firePropertyChange(event);
						}
					}
				}
			};
		}
		return propertyChangeSupport;
	}

	/**
	 * Shares the object's monitor with setLocked, so an event is either held before unlock takes
	 * the list or fired after it.
	 */
	private synchronized boolean holdWhileLocked(PropertyChangeEvent event) {
		if (heldEvents == null) {
			return false;
		}
		heldEvents.add(event);
		return true;
	}

	/**
	 * While locked, property changes are held; unlocking reports them, in order, so that listeners
	 * see an edit of several properties only once it is whole.
	 */
	public void setLocked(boolean locked) {
		List<PropertyChangeEvent> events;
		synchronized (this) {
			events = heldEvents;
			// Locking again keeps the existing list, so held events are not lost; unlocking swaps
			// the list out for null.
			heldEvents = locked ? (heldEvents != null ? heldEvents : new ArrayList<PropertyChangeEvent>()) : null;
		}
		// Replay runs outside the monitor so listeners never run while holding this object's lock.
		// Each event passes the override again and, if another thread has relocked, is held again.
		// Example: lock, set chatUserId, set connected, unlock fires chatUserId then connected.
		if (!locked && events != null) {
			for (PropertyChangeEvent event : events) {
				getPropertyChangeSupport().firePropertyChange(event);
			}
		}
	}

	@JsonIgnore
	public synchronized boolean isLocked() {
		return heldEvents != null;
	}

	@JsonIgnore
	public synchronized CollectionChangeSupport getCollectionChangeSupport() {
		if (collectionChangeSupport == null) {
			collectionChangeSupport = new CollectionChangeSupport(this);
		}
		return collectionChangeSupport;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	public void addCollectionChangeListener(String collectionName, CollectionChangeListener listener) {
		getCollectionChangeSupport().addCollectionChangeListener(collectionName, listener);
	}

	public void removeCollectionChangeListener(String collectionName, CollectionChangeListener listener) {
		getCollectionChangeSupport().removeCollectionChangeListener(collectionName, listener);
	}

	public void addCollectionChangeListener(CollectionChangeListener listener) {
		getCollectionChangeSupport().addCollectionChangeListener(listener);
	}

	public void removeCollectionChangeListener(CollectionChangeListener listener) {
		getCollectionChangeSupport().removeCollectionChangeListener(listener);
	}

	/**
	 * Created on the first add; the copy-on-write set ignores a duplicate listener and lets
	 * finalize iterate while others add or remove.
	 */
	public synchronized void addFinalizeListener(FinalizeListener listener) {
		if (finalizeListeners == null) {
			finalizeListeners = new CopyOnWriteArraySet<FinalizeListener>();
		}
		finalizeListeners.add(listener);
	}

	public synchronized void removeFinalizeListener(FinalizeListener listener) {
		if (finalizeListeners != null) {
			finalizeListeners.remove(listener);
		}
	}

	/**
	 * A deep copy of this object and everything it holds, with the same ids and without listeners.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ModelObject> T copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Serializes the whole object graph; transient listener and held-event fields are
			// skipped, so the copy starts with no listeners and unlocked.
			out.writeObject(this);
			out.close();
			final ClassLoader loader = getClass().getClassLoader();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// The bundle of the concrete class sees the classes it is made of.
					try {
						// With initialize set to false the class resolves without running its
						// static initializers; classes this loader cannot find fall back to
						// default resolution.
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			// Unchecked: a T that does not match the copied class fails with ClassCastException
			// where the result is assigned.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// For example, a non-serializable field throws NotSerializableException, an
			// IOException, which ends up here wrapped with the class name and id.
			throw new IllegalStateException("Failed to copy " + getClass().getName() + " " + id, e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (finalizeListeners != null) {
				FinalizeEvent event = new FinalizeEvent(this);
				// All listeners get the same event; super.finalize runs even if one throws.
				for (FinalizeListener listener : finalizeListeners) {
					listener.finalized(event);
				}
			}
		} finally {
			super.finalize();
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Exact class match, so a subclass instance with the same id is not equal.
		if (object == null || object.getClass() != getClass()) {
			return false;
		}
		String otherId = ((ModelObject) object).id;
		// Two objects whose ids are both null are equal.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Told when a model object has been garbage collected.
	 */
	public interface FinalizeListener {
		public void finalized(FinalizeEvent event);
	}

	public static class FinalizeEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public FinalizeEvent(ModelObject source) {
			super(source);
		}

		@Override
		public ModelObject getSource() {
			return (ModelObject) super.getSource();
		}
	}
}
