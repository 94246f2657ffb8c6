/*
 * Presents a view of a parent collection, limited to objects whose property named by the filter
 * key equals the filter value. Each object is tested by calling its get or is accessor through
 * Utilities and comparing the result with equals. Lookups ask the parent first and drop results
 * that do not match. size and values instead query the parent's index for the filter value.
 * Filters nest by wrapping one another, so their conditions combine.
 */
package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.util.Utilities;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class FilteredIndexedCollection<T extends ModelObject> implements IndexedCollection<T> {
    private static final long serialVersionUID = 1976015455816004017L;

    private final IndexedCollection<T> parent;
    private final String filterKey;
    private final Object filterValue;

    /**
     * Looks one element ahead: the next match is found in the constructor and after each next, and
     * null marks the end.
     */
    private class Iter implements Iterator<T> {
        final Iterator<T> it;
        T next;

        public Iter() {
            it = parent.iterator();
            next = doNext();
        }

        @Override
        public boolean hasNext() {
            if(next != null) {
                return true;
            }
            return false;
        }

        @Override
        public T next() {
            final T result = next;
            if(result == null) {
                throw new NoSuchElementException();
            }
            next = doNext();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private T doNext() {
            // Skips parent elements that fail the filter.
            while(it.hasNext()) {
                final T next = it.next();
                try {
                    if(!matches(next)) {
                        continue;
                    }
                    return next;
                } catch ( final Exception e ) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public FilteredIndexedCollection(final IndexedCollection<T> parent, final String key, final Object value) {
        this.parent = parent;
        filterKey = key;
        filterValue = value;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iter();
    }

    @SuppressWarnings("nls")
    private boolean matches(final T object) {
        // Any failure, such as no accessor for the key or a null object, counts as no match. For
        // example, when the parent's get returns null, getClass throws here, and get ends up
        // returning null.
        try {
            final Method meth = Utilities.retrieveGetOrIsMethod(object.getClass(), filterKey);
            final Object o = meth.invoke(object);
            // Uses the filter value's equals, so an accessor returning null never matches.
            if (!filterValue.equals(o)) {
                return false;
            }
            return true;
        } catch ( final Exception e ) {
            return false;
        }
    }

    @Override
    public T get(final String propertyName, final Object index) {
        return get(propertyName, index, false);
    }

    @Override
    public T get(final String propertyName, final Object index, final boolean checkNonUnique) {
        // The parent answers first, with its own rules and exceptions.
        final T result = parent.get(propertyName, index, checkNonUnique);
        if (matches(result)) {
            return result;
        }
        return null;
    }

    @Override
    public Set<T> getAll(final String propertyName, final Object index) {
        final Set<T> all = parent.getAll(propertyName, index);
        // A new set holding only the parent's matches.
        final Set<T> result = new HashSet<>();
        for (final T option : all) {
            if(matches(option)) {
                result.add(option);
            }
        }
        return result;
    }

    @Override
    public IndexedCollection<T> filter(final String propertyName, final Object index) {
        // Wraps this filter, so an element must pass both conditions.
        return new FilteredIndexedCollection<T>(this, propertyName, index);
    }

    @Override
    public int size() {
        // Uses the parent's index, not the accessor, so the key must be an indexed property. On a
        // BaseIndexedCollection an unindexed key gives an empty set and size 0.
        return parent.getAll(filterKey, filterValue).size();
    }

    @Override
    public Set<T> values() {
        // Same index lookup as size; a unique parent index yields at most one object.
        return parent.getAll(filterKey, filterValue);
    }

    @Override
    public boolean contains(final T object) {
        // Goes through get, so the stored object with this id must also pass the filter.
        if (get("id", object.getId()) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsIndex(final String propertyName, final Object index) {
        return !getAll(propertyName, index).isEmpty();
    }
}
