package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.util.Utilities;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Indexes model objects by fields marked Indexed and keeps the indexes current by listening to
 * each object's property changes. Example: with unique "id" and non-unique "status", two objects
 * with status "A" give status {"A": {o1, o2}}; setting o1 to "B" gives {"A": {o2}, "B": {o1}}.
 */
public class IndexedCollection<T extends ModelObject> implements Serializable, PropertyChangeListener, Iterable<T> {

	private static final long serialVersionUID = 5179462689893409825L;

	private Map<String, Map<Object, T>> uniqueModelObjects;
	private Map<String, Map<Object, Set<T>>> nonUniqueModelObjects;

	public IndexedCollection() {
	}

	public IndexedCollection(Class<?> clazz) {
		this.uniqueModelObjects = new BPConcurrentHashMap<>();
		this.nonUniqueModelObjects = new BPConcurrentHashMap<>();
		// Fields of all superclasses are scanned. Each index is keyed by the field name, which
		// must match both the accessor looked up in add and the property name the object fires.
		for (Field field : getInheritedFields(clazz)) {
			if (field.isAnnotationPresent(Indexed.class)) {
				Indexed indexed = field.getAnnotation(Indexed.class);
				if (indexed.value()) {
					this.uniqueModelObjects.put(field.getName(), new BPConcurrentHashMap<Object, T>());
				} else {
					this.nonUniqueModelObjects.put(field.getName(), new BPConcurrentHashMap<Object, Set<T>>());
				}
			}
		}
	}

	public void shutdown() {
		for (T t : this) {
			t.removePropertyChangeListener(this);
		}
	}

	/**
	 * A name that is not indexed returns null; only a non-unique name throws.
	 */
	public T get(String propertyName, Object index) {
		if (this.nonUniqueModelObjects.containsKey(propertyName)) {
			throw new IllegalArgumentException("Property not unique: use getAll()");
		}
		Map<Object, T> propertyMap = null;
		if ((propertyMap = this.uniqueModelObjects.get(propertyName)) != null) {
			return propertyMap.get(index);
		}
		return null;
	}

	public Set<T> getAll(String propertyName, Object index) {
		HashSet<T> tSet = new HashSet<T>();
		Map<Object, T> propertyMap = null;
		if ((propertyMap = this.uniqueModelObjects.get(propertyName)) != null) {
			T t = propertyMap.get(index);
			if (t != null) {
				tSet.add(t);
			}
		}
		Map<Object, Set<T>> propertyMapNonUnique = null;
		if ((propertyMapNonUnique = this.nonUniqueModelObjects.get(propertyName)) != null) {
			Set<T> t = propertyMapNonUnique.get(index);
			if (t != null) {
				tSet.addAll(t);
			}
		}
		return tSet;
	}

	/**
	 * Only objects reachable through a unique index are returned, so an object whose
	 * unique-indexed values are all null is left out. The set is a fresh copy.
	 */
	public Set<T> values() {
		Set<T> tSet = new HashSet<T>();
		for (Map<Object, T> object : this.uniqueModelObjects.values()) {
			tSet.addAll(object.values());
		}
		return tSet;
	}

	public Set<Object> indexes(String propertyName) {
		Set<Object> indexSet = new HashSet<Object>();
		Map<Object, T> propertyMap = null;
		if ((propertyMap = this.uniqueModelObjects.get(propertyName)) != null) {
			indexSet.addAll(propertyMap.keySet());
		}
		Map<Object, Set<T>> propertyMapNonUnique = null;
		if ((propertyMapNonUnique = this.nonUniqueModelObjects.get(propertyName)) != null) {
			indexSet.addAll(propertyMapNonUnique.keySet());
		}
		return indexSet;
	}

	public boolean contains(T object) {
		// Relies on a unique "id" index; a non-unique "id" index makes get throw.
		if (this.get("id", object.getId()) != null) {
			return true;
		}
		return false;
	}

	public boolean containsIndex(String propertyName, Object index) {
		return !getAll(propertyName, index).isEmpty();
	}

	public void addAll(Set<T> items) {
		for (T t : items) {
			add(t);
		}
	}

	public synchronized void add(T modelObject) {
		try {
			for (Map.Entry<String, Map<Object, T>> prop : this.uniqueModelObjects.entrySet()) {
				Method meth = Utilities.retrieveGetOrIsMethod(modelObject.getClass(), prop.getKey());
				Object object = meth.invoke(modelObject);
				if (object != null) {
					// The duplicate error is caught below and rethrown wrapped in a
					// RuntimeException. Null values are never indexed.
					if (prop.getValue().containsKey(object)) {
						throw new UnsupportedOperationException("Cannot re-add a duplicate model object. Conflict on index: "
								+ prop.getKey() + " for object: " + modelObject);
					}
					prop.getValue().put(object, modelObject);
				}
			}
			for (Map.Entry<String, Map<Object, Set<T>>> prop : this.nonUniqueModelObjects.entrySet()) {
				Method meth = Utilities.retrieveGetOrIsMethod(modelObject.getClass(), prop.getKey());
				Object object = meth.invoke(modelObject);
				if (object != null) {
					registerNonUniqueMapping(prop.getValue(), object, modelObject);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Registered after indexing, so later changes to indexed properties move the object
		// between keys.
		modelObject.addPropertyChangeListener(this);
	}

	public synchronized T remove(T modelObject) {
		// Looked up before unmapping; the result is null if nothing was stored under this id.
		T storedObject = this.get("id", modelObject.getId());
		modelObject.removePropertyChangeListener(this);
		try {
			// Keys come from the object's current values, so it must still hold the values it was
			// indexed under.
			for (Map.Entry<String, Map<Object, T>> prop : this.uniqueModelObjects.entrySet()) {
				Method meth = Utilities.retrieveGetOrIsMethod(modelObject.getClass(), prop.getKey());
				Object object = meth.invoke(modelObject);
				if (object != null) {
					prop.getValue().remove(object);
				}
			}
			for (Map.Entry<String, Map<Object, Set<T>>> prop : this.nonUniqueModelObjects.entrySet()) {
				Method meth = Utilities.retrieveGetOrIsMethod(modelObject.getClass(), prop.getKey());
				Object object = meth.invoke(modelObject);
				if (object != null) {
					unregiesterNonUniqueMapping(prop.getValue(), object, modelObject);
				}
			}
			return storedObject;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void registerNonUniqueMapping(Map<Object, Set<T>> map, Object key, T modelObject) {
		Set<T> mappingSet = null;
		// Buckets are created on first use; copy-on-write sets let getAll copy them while other
		// threads change them.
		if ((mappingSet = map.get(key)) == null) {
			mappingSet = new CopyOnWriteArraySet<T>();
			map.put(key, mappingSet);
		}
		mappingSet.add(modelObject);
	}

	private void unregiesterNonUniqueMapping(Map<Object, Set<T>> map, Object key, T modelObject) {
		Set<T> mappingSet = null;
		if ((mappingSet = map.get(key)) == null) {
			return;
		}
		mappingSet.remove(modelObject);
		// Empty buckets are dropped, so indexes() reports only keys that still have objects.
		if (mappingSet.isEmpty()) {
			map.remove(key);
		}
	}

	/**
	 * Expects the event source to be the indexed object and the property name to be an indexed
	 * field name; other names are ignored. The old key is removed before the new one is added.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		synchronized (this) {
			Map<Object, T> uniquePropertyMap = null;
			if ((uniquePropertyMap = this.uniqueModelObjects.get(event.getPropertyName())) != null) {
				if (event.getOldValue() != null) {
					uniquePropertyMap.remove(event.getOldValue());
				}
				if (event.getNewValue() != null) {
					uniquePropertyMap.put(event.getNewValue(), (T) event.getSource());
				}
			}
			Map<Object, Set<T>> nonUniquePropertyMap = null;
			if ((nonUniquePropertyMap = this.nonUniqueModelObjects.get(event.getPropertyName())) != null) {
				if (event.getOldValue() != null) {
					unregiesterNonUniqueMapping(nonUniquePropertyMap, event.getOldValue(), (T) event.getSource());
				}
				if (event.getNewValue() != null) {
					registerNonUniqueMapping(nonUniquePropertyMap, event.getNewValue(), (T) event.getSource());
				}
			}
		}
	}

	/**
	 * Iterates a copy from values(), so changing the collection during iteration does not affect
	 * the iteration.
	 */
	public Iterator<T> iterator() {
		return values().iterator();
	}

	private static List<Field> getInheritedFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	/**
	 * Marks a field as index; value true makes the index unique.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Indexed {
		boolean value() default false;
	}

}
