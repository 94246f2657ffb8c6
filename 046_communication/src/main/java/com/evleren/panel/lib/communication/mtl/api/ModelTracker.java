package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a hierarchically structured model and all its children using weak references.
 */
public class ModelTracker implements ModelObject.FinalizeListener {

    /** The model. */
    protected ModelObject model;

    /** The key of the model transport that this model tracker belongs to. */
    protected String modelTransportKey;

    /** The model objects. */
    protected Map<String, WeakReference<ModelObject>> modelObjects;

    /** Logger to use. */
    private static Logger logger = LoggerFactory.getLogger(ModelTracker.class);

    /**
     * Creates a new model tracker.
     * 
     * @param modelTransportKey
     *            The key of the model transport that this model tracker belongs to.
     * @param model
     *            The model.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public ModelTracker(String modelTransportKey, ModelObject model) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        // Registration runs in the constructor, so the whole graph reachable from the model is
        // walked before the tracker is returned; reflection errors abort construction.
        this.modelTransportKey = modelTransportKey;
        this.model = model;
        // Concurrent map: registration holds this tracker's lock, but removals arrive through
        // finalized() without it.
        this.modelObjects = new BPConcurrentHashMap<String, WeakReference<ModelObject>>();

        // Register this model object
        registerModelObject(model);
    }

    /**
     * @return The model.
     */
    public ModelObject getModel() {

        return this.model;
    }

    /**
     * Get the model object with the given id.
     * 
     * @param id
     *            The id of the wanted model object.
     * @return The model object with the given id or null if it is not contained in this model
     *         tracker.
     */
    public ModelObject getModelObject(String id) {

        WeakReference<ModelObject> ref = this.modelObjects.get(id);
        if (ref != null) {

            // The reference can already be cleared while its entry is still present, so null is
            // returned both for unknown ids and for collected objects.
            return ref.get();
        }
        return null;
    }

    /**
     * @return the modelTransportKey
     */
    public String getModelTransportKey() {

        return modelTransportKey;
    }

    /**
     * React onto change listeners.
     * 
     * @param object
     *            The object to change.
     * @param property
     *            The property that was changed.
     * @param oldValue
     *            The old value.
     * @param newValue
     *            The new value.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    protected void set(ModelObject object, String property, Object oldValue, Object newValue) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        // Register new child if a model object
        if (newValue instanceof ModelObject) {

            // Only the new value is registered; the old value stays tracked until it is finalized.
            registerModelObject((ModelObject) newValue);
        }
    }

    /**
     * React onto add listeners.
     * 
     * @param object
     *            The object to change.
     * @param property
     *            The property that was changed.
     * @param value
     *            The new value.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    protected void add(ModelObject object, String property, Object value) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {

        // Register new child if a model object
        if (value instanceof ModelObject) {

            registerModelObject((ModelObject) value);
        }
    }

    /**
     * React onto remove listeners.
     * 
     * @param object
     *            The object to change.
     * @param property
     *            The property that was changed (if applicable).
     * @param value
     *            The value that was removed (if applicable).
     */
    protected void remove(ModelObject object, String property, Object value) {

        // Nothing to do on remove
    }

    /**
     * Register a new model object, e.g. if it was added to the model hierarchy. It is added to the
     * list of model objects and a finalize listener is registered on it.
     * 
     * This method does nothing if the given model object is already known by this model tracker.
     * 
     * @param modelObject
     *            The new model object to register.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private synchronized void registerModelObject(ModelObject modelObject) throws IllegalArgumentException, IllegalAccessException {

        // Check if this model is already registered
        if (this.modelObjects.containsKey(modelObject.getId())) {

            // The model was already registered - assume that it is complete
            return;
        }

        // Register this model object
        addModelObject(modelObject);

        // Iterate through all fields to get children. Register recursively.
        List<ModelObject> children = getChildren(modelObject);
        // Recursion depth follows the depth of the model graph. The id check at the top stops it
        // on cycles and on children reached by several paths, so each id is walked once; an object
        // whose id is already present is skipped with its children, even if it is another
        // instance.
        for (ModelObject child : children) {

            // Register child
            registerModelObject(child);
        }
    }

    /**
     * Replaces any entry under the same id and adds this tracker as finalize listener; unlike
     * registerModelObject it makes no duplicate check and walks no children.
     */
    protected void addModelObject(ModelObject modelObject) {

        logger.debug("Adding model object: {}", modelObject.getClass() + "[" + modelObject.hashCode() + "]");

        // Add to list of model objects
        this.modelObjects.put(modelObject.getId(), new WeakReference<ModelObject>(modelObject));

        // Add finalize listener
        modelObject.addFinalizeListener(this);
    }

    protected void removeModelObject(ModelObject modelObject) {

        logger.debug("Removing model object: {}", modelObject.getClass() + "[" + modelObject.hashCode() + "]");

        // Remove from list of model objects
        this.modelObjects.remove(modelObject.getId());

        // Remove finalize listener
        modelObject.removeFinalizeListener(this);
    }

    /**
     * Finalized listener. Called when a model object has been finalized. Removes the model object
     * from the list of model objects.
     * 
     * @param event
     *            The finalize event.
     */
    @Override
    public void finalized(ModelObject.FinalizeEvent event) {

        // Remove model object from tracker if it was finalized
        removeModelObject(event.getSource());
    }

    /**
     * Return all child model objects of the given model object.
     * 
     * @param modelObject The model object.
     * @return The all child model objects of the given model object.
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private static List<ModelObject> getChildren(ModelObject modelObject) throws IllegalArgumentException, IllegalAccessException {

        // Iterate through all fields to get children. Register recursively.
        Set<Field> fields = getAllFields(modelObject.getClass());
        // Collects direct children only: collection elements, map values (keys are ignored),
        // IndexedCollection values and fields holding a ModelObject. Collections nested in
        // collections are not descended into; the caller recurses on each child.
        ArrayList<ModelObject> children = new ArrayList<ModelObject>();
        // Field order comes from a HashSet, so children are registered in no fixed order. Static
        // fields are included too, since getDeclaredFields returns them.
        for (Field field : fields) {

            // Accessibility required
            field.setAccessible(true);

            // Get field object
            Object obj = field.get(modelObject);

            // Check if null
            if (obj == null) {

                // Node is null
                continue;
            }

            // Check if collection
            if (Collection.class.isAssignableFrom(obj.getClass())) {

                Collection<?> childMap = (Collection<?>) obj;

                // Register all values
                if (childMap != null) {

                    for (Object child : childMap) {

                        // Add if this is a model object
                        if (child instanceof ModelObject) {

                            children.add((ModelObject) child);
                        }
                    }
                }
            } else if (Map.class.isAssignableFrom(obj.getClass())) {

                Map<?, ?> childMap = (Map<?, ?>) obj;

                // Register all values
                if (childMap != null) {

                    for (Object child : childMap.values()) {

                        // Add if this is a model object
                        if (child instanceof ModelObject) {

                            children.add((ModelObject) child);
                        }
                    }
                }
            } else if (IndexedCollection.class.isAssignableFrom(obj.getClass())) {

                IndexedCollection<?> childCollection = (IndexedCollection<?>) obj;

                // Register all values
                if (childCollection != null) {

                    for (Object child : childCollection.values()) {

                        // Add if this is a model object
                        if (child instanceof ModelObject) {

                            children.add((ModelObject) child);
                        }
                    }
                }
            } else if (ModelObject.class.isAssignableFrom(obj.getClass())) {

                ModelObject child = (ModelObject) obj;

                // Register all values
                if (child != null) {

                    // Found a child
                    children.add(child);
                }
            }
        }

        return children;
    }

    /**
     * Return recursively all fields of the given class and its superclasses.
     * 
     * @param type
     *            The class.
     * @return A set containing all fields.
     */
    private static Set<Field> getAllFields(Class<?> type) {

        // getDeclaredFields covers private fields but not inherited ones, hence the walk up to
        // Object, whose superclass is null. Same-named fields in a subclass and a superclass are
        // distinct Field objects and both kept.
        Set<Field> fields = new HashSet<Field>(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {

            fields.addAll(getAllFields(type.getSuperclass()));
        }

        return fields;
    }
}
