package com.evleren.panel.lib.communication.mtl.api;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.Set;

/**
 * Model objects indexed by the fields marked {@link Indexed}. Example: with unique "id" and
 * non-unique "status", two objects with status "A" give status {"A": {o1, o2}}; setting o1 to "B"
 * gives {"A": {o2}, "B": {o1}}. {@link BaseIndexedCollection} is the modifiable implementation;
 * views such as filters refuse changes.
 */
public interface IndexedCollection<T> extends Serializable, Iterable<T> {

	/**
	 * The object with the given value of a unique index, or null.
	 */
	public T get(String propertyName, Object index);

	/**
	 * As {@link #get(String, Object)}; with includeNonUnique a non-unique index gives one of its
	 * objects.
	 */
	public T get(String propertyName, Object index, boolean includeNonUnique);

	public Set<T> getAll(String propertyName, Object index);

	/**
	 * A view of the objects whose property equals the given value.
	 */
	public IndexedCollection<T> filter(String propertyName, Object index);

	public int size();

	public Collection<T> values();

	public boolean contains(T object);

	public boolean containsIndex(String propertyName, Object index);

	public default void add(T modelObject) {
		throw new UnsupportedOperationException();
	}

	public default void addAll(Set<T> modelObjects) {
		throw new UnsupportedOperationException();
	}

	public default T remove(T modelObject) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stops following the property changes of the objects.
	 */
	public default void shutdown() {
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
