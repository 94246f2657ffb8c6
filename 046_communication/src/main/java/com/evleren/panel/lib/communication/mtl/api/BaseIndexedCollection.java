/*
 * Keeps model objects reachable by the values of their fields marked Indexed, with one map per
 * field. A unique field maps each value to one object, and any other indexed field maps each value
 * to a set of objects. The constructor finds those fields through the class hierarchy once per
 * class. add reads each indexed field by reflection, fills the maps, and then listens for property
 * changes so later changes move the object to its new keys. remove and shutdown detach the
 * listener. After shutdown the maps cannot be changed and change events are ignored.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A base implementation of {@link IndexedCollection} supporting multiple indices.
 *
 * @see IndexedCollection
 *
 * @param <T> The type of {@link ModelObject} stored in this collection
 */
public class BaseIndexedCollection<T extends ModelObject> implements IndexedCollection<T>, PropertyChangeListener {
    private static final long serialVersionUID = 5179462689893409825L;

    /**
     * Set once by shutdown; volatile so that add, remove and propertyChange on other threads see
     * it without locking.
     */
    private volatile boolean shuttingDown;
    /**
     * Property name to a map from field value to the single object holding it; entries are only
     * added in the constructor, so the key order stays the same for the rollback in add.
     */
    private Map<String, ConcurrentMap<Object, T>> uniqueModelObjects;
    /**
     * Property name to a map from field value to the set of objects sharing it.
     */
    private Map<String, ConcurrentMap<Object, Set<T>>> nonUniqueModelObjects;
    /**
     * Stays null with the no-argument constructor, and the index maps then stay null as well.
     */
    private Class<T> clazz;

    /**
     * Per element class, indexed field name to its Indexed value, where true means unique; static
     * so each class hierarchy is scanned only once.
     */
    private static ConcurrentMap<Class<? extends ModelObject>, ConcurrentMap<String, Boolean>> classCache = new ConcurrentHashMap<Class<? extends ModelObject>, ConcurrentMap<String, Boolean>>();
    /**
     * Per element class, field name to its reflected Field, filled lazily by getField.
     */
    private static ConcurrentMap<Class<? extends ModelObject>, ConcurrentMap<String, Field>> fieldCache = new ConcurrentHashMap<>();

    public BaseIndexedCollection() {
    }

    public BaseIndexedCollection(final Class<T> clazz) {
        this.clazz = clazz;
        uniqueModelObjects = new ConcurrentHashMap<String, ConcurrentMap<Object,T>>();
        nonUniqueModelObjects = new ConcurrentHashMap<String, ConcurrentMap<Object,Set<T>>>();

        if(!classCache.containsKey(clazz)) {
            synchronized(classCache) {
                // Checked again under the lock so two threads building collections for the same
                // new class scan it only once; the outer check skips the lock once the class is
                // cached.
                if(!classCache.containsKey(clazz)) {
                    final ConcurrentMap<String, Boolean> fields = new ConcurrentHashMap<String, Boolean>();
                    // Inherited fields count too, so an annotated field declared in a superclass
                    // is indexed.
                    for (final Field field : getInheritedFields(clazz)) {
                        if (field.isAnnotationPresent(Indexed.class)) {
                            final Indexed indexed = field.getAnnotation(Indexed.class);
                            fields.put(field.getName(), indexed.value());
                        }
                    }
                    classCache.put(clazz, fields);
                }
            }
        }

        final Map<String, Boolean> fields = classCache.get(clazz);
        // Each indexed field gets exactly one empty map, chosen by its unique flag.
        for(Entry<String, Boolean> entry : fields.entrySet()) {
            if(entry.getValue().booleanValue()) {
                uniqueModelObjects.put(entry.getKey(), new ConcurrentHashMap<Object, T>());
            } else {
                nonUniqueModelObjects.put(entry.getKey(), new ConcurrentHashMap<Object, Set<T>>());
            }
        }
    }

    @SuppressWarnings("nls")
    public void shutdown() {
        // Set before detaching, so events arriving during the loop are dropped and add or remove
        // now throw.
        shuttingDown = true;
        // Walks values(), so only objects present in the first unique index lose the listener.
        for(final T t : this) {
            t.removePropertyChangeListener(this);
        }
    }

    @Override
    public T get(final String propertyName, final Object index) {
        return get(propertyName, index, false);
    }

    @Override
    public T get(final String propertyName, final Object index, final boolean includeNonUnique) {
        // A unique index answers at once, whatever includeNonUnique says. A non-unique index
        // requires includeNonUnique to be true, and a property that is not indexed throws
        // IllegalArgumentException.
        final Map<Object, T> propertyValueMap = uniqueModelObjects.get(propertyName);
        if(propertyValueMap != null) {
            return propertyValueMap.get(index);
        }

        final Map<Object, Set<T>> propertyMapNonUnique = nonUniqueModelObjects.get(propertyName);
        if(propertyMapNonUnique == null) {
            throw new IllegalArgumentException(
                    new StringBuilder("Not an indexed property: ").append(propertyName).toString());
        } else if(!includeNonUnique) {
            throw new IllegalArgumentException("Property not unique: use getAll() or use includeNonUnique = true");
        }

        final Set<T> valueSet = propertyMapNonUnique.get(index);
        if(valueSet == null) {
            return null;
        } else {
            // Returns whichever object the set's iterator yields first, with no fixed choice among
            // several. An empty set, possible briefly during unregisterNonUniqueMapping, falls
            // through to null.
            for(final T t : valueSet) {
                return t;
            }
            return null;
        }
    }

    @Override
    public Set<T> getAll(final String propertyName, final Object index) {
        // A unique hit comes back as a new one-element set. A non-unique hit comes back as a
        // read-only live view that reflects later changes. A miss or an unindexed property gives
        // an empty set, not an exception.
        final Map<Object, T> propertyMap = uniqueModelObjects.get(propertyName);
        if(propertyMap != null && propertyMap.containsKey(index)) {
            final T t = propertyMap.get(index);
            return new HashSet<T>() {{add(t);}};
        }

        final Map<Object, Set<T>> propertyMapNonUnique = nonUniqueModelObjects.get(propertyName);
        if(propertyMapNonUnique != null && propertyMapNonUnique.containsKey(index)) {
            return Collections.unmodifiableSet(propertyMapNonUnique.get(index));
        }
        return Collections.emptySet();
    }

    @Override
    public IndexedCollection<T> filter(final String propertyName, final Object index) {
        // The filter keeps a reference to this collection and reads it on every call, so later
        // adds and removes show through.
        return new FilteredIndexedCollection<T>(this, propertyName, index);
    }

    @Override
    public int size() {
        return values().size();
    }

    @Override
    public Collection<T> values() {
        // the values of the first unique index
        for (final String key : uniqueModelObjects.keySet()) {
            // Which unique index comes first depends on the map's key order. An object whose field
            // is null for that index is not stored there, so size and iteration do not see it.
            return uniqueModelObjects.get(key).values();
        }
        // With no unique index the collection reports itself empty even after add.
        return Collections.emptySet();
    }

    @Override
    public boolean contains(final T object) {
        // Needs a unique index named id: get throws IllegalArgumentException if id is not indexed,
        // or is indexed as non-unique, since includeNonUnique is false here.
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

    public void addAll(final Set<T> items) {
        // A duplicate stops the loop, and the items before it stay added.
        for(final T t : items) {
            add(t);
        }
    }

    public void add(final T modelObject) {
        if(shuttingDown) {
            throw new IllegalStateException("BaseIndexedCollection cannot be modified after it has been shut down.");
        }

        try {
            // Unique indices are filled first, so a conflict can be undone before any non-unique
            // set is touched. A null field value is simply not indexed.
            for(final Entry<String, ConcurrentMap<Object, T>> prop : uniqueModelObjects.entrySet()) {
                final Field field = getField(prop.getKey());
                // getField returns the same cached Field each time, so this also covers the
                // unguarded reads in the rollback below.
                field.setAccessible(true);
                final Object object = field.get(modelObject);
                if(object == null) {
                    continue;
                }
                // putIfAbsent claims the value atomically, so when two objects race for one value
                // only one succeeds.
                if(prop.getValue().putIfAbsent(object, modelObject) != null) {
                    // Undo the unique entries already made for this object before reporting.
                    for(final Entry<String, ConcurrentMap<Object, T>> done : uniqueModelObjects.entrySet()) {
                        // Walks the unique indices in the same order up to the clashing one,
                        // removing only entries that still point at this object. For example, with
                        // indices id, name and code and a clash on name, only the id entry is
                        // undone.
                        if(done.getKey().equals(prop.getKey())) {
                            break;
                        }
                        final Object doneValue = getField(done.getKey()).get(modelObject);
                        if(doneValue != null) {
                            done.getValue().remove(doneValue, modelObject);
                        }
                    }
                    // Thrown inside the try, so callers receive it wrapped in the RuntimeException
                    // below, and no listener is attached.
                    throw new UnsupportedOperationException(new StringBuilder(
                            "Cannot re-add a duplicate model object. Conflict on index: ")
                            .append(prop.getKey())
                            .append(" for object: ").append(modelObject).toString());
                }
            }

            for(final Entry<String, ConcurrentMap<Object, Set<T>>> prop : nonUniqueModelObjects.entrySet()) {
                final Field field = getField(prop.getKey());
                field.setAccessible(true);
                final Object object = field.get(modelObject);
                if(object == null) {
                    continue;
                }

                registerNonUniqueMapping(prop.getValue(), object, modelObject);
            }
        } catch ( final Exception e ) {
            // Reflection failures and the duplicate report both surface as a RuntimeException
            // carrying the cause.
            throw new RuntimeException(e);
        }

        // Attached only after every index is filled; from then on propertyChange keeps the maps in
        // step with the object's change events.
        modelObject.addPropertyChangeListener(this);
    }

    public T remove(final T modelObject) {
        if(shuttingDown) {
            throw new IllegalStateException("BaseIndexedCollection cannot be modified after it has been shut down.");
        }

        // Removal goes through the stored instance found by id, so a different instance with the
        // same id removes it, keyed by the stored object's current field values.
        final T storedObject = get("id", modelObject.getId()); //$NON-NLS-1$
        if(storedObject == null) {
            return null;
        }
        storedObject.removePropertyChangeListener(this);

        try {
            for(final Entry<String, ConcurrentMap<Object, T>> prop : uniqueModelObjects.entrySet()) {
                final Field field = getField(prop.getKey());
                field.setAccessible(true);
                final Object object = field.get(storedObject);
                if(object != null) {
                    // The two-argument remove drops the entry only while it still points at this
                    // object.
                    prop.getValue().remove(object, storedObject);
                }
            }

            for(final Entry<String, ConcurrentMap<Object, Set<T>>> prop : nonUniqueModelObjects.entrySet()) {
                final Field field = getField(prop.getKey());
                field.setAccessible(true);
                final Object object = field.get(storedObject);
                if(object == null) {
                    continue;
                }

                unregisterNonUniqueMapping(prop.getValue(), object, storedObject);
            }
        } catch ( final Exception e ) {
            throw new RuntimeException(e);
        }
        return storedObject;
    }

    private void registerNonUniqueMapping(final ConcurrentMap<Object, Set<T>> map, final Object key,
            final T modelObject) {
        // If threads race on a new key, putIfAbsent lets them end up sharing one set. The set is
        // backed by a ConcurrentHashMap, so concurrent adds need no lock.
        Set<T> set = map.get(key);
        if(set == null) {
            final Set<T> value = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
            set = map.putIfAbsent(key, value);
            if(set == null) {
                set = value;
            }
        }
        set.add(modelObject);
    }

    private void unregisterNonUniqueMapping(final ConcurrentMap<Object, Set<T>> map, final Object key,
            final T modelObject) {
        final Set<T> set = map.get(key);
        if(set == null) {
            return;
        }
        set.remove(modelObject);
        // An emptied set is dropped so getAll and containsIndex report the value as absent.
        if(set.isEmpty()) {
            map.remove(key);
            // another thread may have added to the set meanwhile; put its entries back
            if(!set.isEmpty()) {
                final Set<T> old = map.putIfAbsent(key, set);
                // A fresh set was installed for the key meanwhile, so the stranded entries are
                // merged into it.
                if (old != null) {
                    old.addAll(set);
                }
            }
        }
    }

    private Field getField(final String fieldName) {
        // Checks the per-class cache, and on a miss searches the hierarchy. Only fields carrying
        // Indexed are cached and returned; other existing fields give null, and an unknown name
        // throws IllegalArgumentException.
        ConcurrentMap<String, Field> fieldNames = fieldCache.get(clazz);
        if (fieldNames == null) {
            final ConcurrentMap<String, Field> value = new ConcurrentHashMap<>();
            // When threads race, the loser adopts the winner's map, leaving one map per class.
            fieldNames = fieldCache.putIfAbsent(clazz, value);
            if (fieldNames == null) {
                fieldNames = value;
            }
        }

        Field result = fieldNames.get(fieldName);
        if (result == null) {
            try {
                final Field field = doGetField(clazz, fieldName);
                if (field.isAnnotationPresent(Indexed.class)) {
                    result = fieldNames.putIfAbsent(fieldName, field);
                    if (result == null) {
                        result = field;
                    }
                }
            } catch ( NoSuchFieldException  | SecurityException e ) {
                throw new IllegalArgumentException(e);
            }
        }

        return result;
    }

    private static Field doGetField(final Class<?> clazz, final String fieldName)
            throws NoSuchFieldException 
    {
        // Reached after passing the top of the hierarchy, meaning no class declares the name.
        if (clazz == null) {
            throw new NoSuchFieldException(fieldName);
        }

        try {
            // getDeclaredField sees only this class's own fields, hence the recursion into the
            // superclass.
            return clazz.getDeclaredField(fieldName);
        } catch (final NoSuchFieldException e) {
            return doGetField(clazz.getSuperclass(), fieldName);
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        if(shuttingDown) {
            return;
        }

        // Events are routed by property name; a name that is in neither kind of index is ignored.
        final Map<Object, T> uniquePropertyMap = uniqueModelObjects.get(event.getPropertyName());
        if(uniquePropertyMap != null) {
            // Locking the map makes the remove-then-put pair for one event atomic against other
            // change events on the same index. As in add, a value already held by another object
            // keeps that object's entry and the change is reported.
            synchronized(uniquePropertyMap) {
                if(event.getOldValue() != null) {
                    uniquePropertyMap.remove(event.getOldValue(), event.getSource());
                }
                if(event.getNewValue() != null) {
                    final T held = uniquePropertyMap.putIfAbsent(event.getNewValue(), (T) event.getSource());
                    // If held is the source itself, the object already owned the value, e.g. when
                    // the new value equals the old one, and this is not a conflict.
                    if(held != null && held != event.getSource()) {
                        throw new UnsupportedOperationException(new StringBuilder(
                                "Duplicate value on index: ").append(event.getPropertyName())
                                .append(" for object: ").append(event.getSource()).toString());
                    }
                }
            }
            return;
        }

        final ConcurrentMap<Object, Set<T>> nonUniquePropertyMap =
                nonUniqueModelObjects.get(event.getPropertyName());
        if(nonUniquePropertyMap != null) {
            // The lock pairs unregistering the old value with registering the new one, so two
            // events on this index cannot interleave.
            synchronized(nonUniquePropertyMap) {
                if(event.getOldValue() != null) {
                    unregisterNonUniqueMapping(nonUniquePropertyMap, event.getOldValue(), (T) event.getSource());
                }
                if(event.getNewValue() != null) {
                    registerNonUniqueMapping(nonUniquePropertyMap, event.getNewValue(), (T) event.getSource());
                }
            }
        }
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    private static List<Field> getInheritedFields(final Class<?> type) {
        final List<Field> fields = new ArrayList<Field>();
        // Collects declared fields from the class up through Object, subclass fields first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    @Override
    @SuppressWarnings("nls")
    public String toString() {
        // The count comes from size(), so it is that of the first unique index.
        return new StringBuilder("IndexedCollection<").append(clazz.getSimpleName()).append(">[")
                .append(size())
                .append(" elements]")
                .toString();
    }
}
