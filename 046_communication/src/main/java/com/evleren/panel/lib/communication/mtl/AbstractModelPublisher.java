/*
 * Watches published model object graphs for property and collection changes and turns each change
 * into a versioned model event. publishModel creates one tracker per key; the tracker registers in
 * the shared map, then walks the model's fields reflectively and attaches itself as listener to
 * every model object it reaches, keeping weak references by object id. Change callbacks track
 * newly reached objects, untrack removed ones and hand a set, add or remove event to the
 * fireModelEvent hook, which does nothing here. unpublishModel and shutdown detach a tracker from
 * every object it still holds.
 */
package com.evleren.panel.lib.communication.mtl;

import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModelPublisher implements ModelServer {
    private static final Logger logger = LoggerFactory.getLogger(AbstractModelPublisher.class);
    /**
     * Per-class set of declared and inherited fields, shared by all publishers.
     */
    private static final ConcurrentMap<Class<?>, Set<Field>> fieldCache = new ConcurrentHashMap<Class<?>, Set<Field>>();

    /**
     * One tracker per published key; a tracker adds itself in its constructor and removes itself
     * in shutdown.
     */
    private final ConcurrentMap<String, ModelTracker> trackers = new ConcurrentHashMap<String, ModelTracker>();

    @Override
    public final void publishModel(String key, Model model) {
        logger.debug("Publishing model: {}@{}", model, key);

        // A key holds one model at a time; it must be unpublished before it can be published
        // again.
        if (trackers.containsKey(key)) {
            throw new IllegalStateException("Model has already been published via this ModelPublisher: " + key);
        }

        // The constructor does the registration and graph walk, so the returned tracker is not
        // needed here.
        newModelTracker(key, model);
    }

    @Override
    public final void unpublishModel(String key, Model model) {
        logger.debug("Unpublishing model: {}@{}", model, key);

        ModelTracker tracker = trackers.get(key);

        if (tracker == null) {
            throw new IllegalStateException("Model not published through this ModelPublisher: " + key);
        }

        // Identity check: an equal but different model instance is rejected.
        if (tracker.model != model) {
            throw new IllegalStateException("Wrong model instance provided: expected=" + tracker.model + ",provided=" + model);
        }

        tracker.shutdown();
    }

    public final void shutdown() {
        // The concurrent map's iterator tolerates each tracker removing itself during the loop,
        // and a failing tracker is logged so the others are still shut down.
        for (ModelTracker tracker : trackers.values()) {
            try {
                tracker.shutdown();
            } catch (Exception e) {
                logger.error("Exception shutting tracker down: {}", tracker.key, e);
            }
        }
    }

    /**
     * Factory hook letting subclasses supply a tracker that overrides fireModelEvent and the other
     * hooks.
     */
    protected ModelTracker newModelTracker(String key, Model model) {
        return new ModelTracker(key, model);
    }

    /**
     * Listens to every tracked object of one model; each emitted event takes a version from the
     * model at the moment it is built.
     */
    protected class ModelTracker implements PropertyChangeListener, CollectionChangeListener {
        protected final String key;
        protected final Model model;

        /**
         * Tracked objects by id, held weakly so tracking does not keep them alive; a cleared
         * reference lets the same id be tracked again.
         */
        private final ConcurrentMap<String, WeakReference<ModelObject>> objects = new ConcurrentHashMap<String, WeakReference<ModelObject>>();

        public ModelTracker(String key, Model model) {
            this.key = key;
            this.model = model;

            // Only a registered tracker runs init and attaches to the graph.
            if (trackers.putIfAbsent(key, this) == null) {
                init();

                trackObject(model);
            }
        }

        public final void shutdown() {
            // remove(key, this) makes the teardown happen once: a second call, or a call on an
            // unmapped tracker, finds nothing and does nothing.
            if (trackers.remove(key, this)) {
                doShutdown();

                Iterator<Map.Entry<String, WeakReference<ModelObject>>> iter = objects.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, WeakReference<ModelObject>> entry = iter.next();
                    // A collected object has nothing to detach from, but its entry is still
                    // removed.
                    ModelObject object = entry.getValue().get();

                    if (object != null) {
                        object.removePropertyChangeListener(this);
                        object.removeCollectionChangeListener(this);
                    }

                    iter.remove();
                }
            }
        }

        protected void init() {
        }

        /**
         * Receives every emitted event; empty here, so a subclass must override it for events to
         * go anywhere.
         */
        protected void fireModelEvent(ModelEvent event) {
        }

        /**
         * Hook called once from shutdown, before the objects are detached.
         */
        protected void doShutdown() {
        }

        private void trackObject(ModelObject object) {
            // Make sure we have a unique collection of tracked objects
            // so we don't leak...
            if (objects.containsKey(object.getId()) && objects.get(object.getId()).get() != null) {
                // This object is already being tracked and still exists in
                // in memory...no need to re-track it, just return...
                return;
            }

            // The entry goes in before the children are walked, so a cycle stops at the check
            // above: with A holding B and B pointing back to A, tracking A tracks B, which finds A
            // present and returns.
            objects.put(object.getId(), new WeakReference<ModelObject>(object));

            object.addPropertyChangeListener(this);
            object.addCollectionChangeListener(this);

            try {
                for (ModelObject child : getChildren(object)) {
                    trackObject(child);
                }
            } catch (Exception e) {
                // A failure here is logged and the object itself stays tracked with its listeners
                // attached.
                logger.error("Exception loading children of object: {}", object, e);
            }
        }

        private void unTrackObject(ModelObject object) {
            // Make sure we don't leave stale references in our collection of
            // tracked objects...
            if (!objects.containsKey(object.getId())) {
                // This object isn't in our tracked object listing
                logger.debug("Model object NOT in tracker object collection, skipping unTrackObject", object);

                return;
            }

            logger.debug("Model object found in tracker object collection, removing object", object);

            // Removed before the children are visited, which ends the recursion on cycles the same
            // way trackObject does.
            objects.remove(object.getId());
            object.removePropertyChangeListener(this);
            object.removeCollectionChangeListener(this);

            try {
                logger.trace("-- BEGIN  unTrackObject of children --");
                for (ModelObject child : getChildren(object)) {
                    logger.trace("untracking child object, child");
                    unTrackObject(child);
                }
                logger.trace("-- END    unTrackObject of children --");
            } catch (Exception e) {
                logger.error("Exception unloading children of object: {}", object, e);
            }
        }

        @Override
        public final void propertyChange(PropertyChangeEvent event) {
            // Reference comparison: replacing a value with an equal but distinct object still
            // emits an event, while a property staying null emits nothing.
            if (event.getOldValue() == event.getNewValue()) {
                return;
            }

            // A newly assigned model object, with everything under it, is tracked so its later
            // changes are reported.
            if (event.getNewValue() instanceof ModelObject) {
                trackObject(ModelObject.class.cast(event.getNewValue()));
            }

            // The source object becomes the event target and the property name its field name,
            // which a consumer turns into a call such as setName.
            fireModelEvent(new ModelEvent.ModelSetEvent(key, (ModelObject) event.getSource(), event.getPropertyName(), event.getNewValue(),
                    model.increaseVersion()));
        }

        @Override
        public final void collectionChange(CollectionChangeEvent event) {
            // Only model object values change what is tracked; other values just produce events.
            if (event.getValue() instanceof ModelObject) {
                // Track or untrack model object values
                ModelObject modelValue = (ModelObject) event.getValue();

                if (event.getType() != CollectionChangeEvent.Type.REMOVE) {
                    trackObject(modelValue);
                }
                if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
                    unTrackObject(modelValue);
                }
            }

            // An update is sent as the removal of the element followed by its addition.
            if (event.getType() != CollectionChangeEvent.Type.ADD) {
                // For an update, the remove event is built and its version drawn before the add
                // event's, so the remove is fired first.
                fireModelEvent(new ModelEvent.ModelRemoveEvent(key, (ModelObject) event.getSource(), event.getCollectionName(), event.getValue(), model.increaseVersion()));
            }
            if (event.getType() != CollectionChangeEvent.Type.REMOVE) {
                fireModelEvent(new ModelEvent.ModelAddEvent(key, (ModelObject) event.getSource(), event.getCollectionName(), event.getValue(), model.increaseVersion()));
            }
        }
    }

    //*****************************************************************************
    // Internal helper methods
    //*****************************************************************************
    @SuppressWarnings("unchecked")
    private static List<ModelObject> getChildren(ModelObject modelObject) throws IllegalArgumentException, IllegalAccessException {
        // Reads every declared field of the class and its superclasses, static ones included,
        // making private ones accessible.
        Set<Field> fields = getAllFields(modelObject.getClass());

        ArrayList<ModelObject> children = new ArrayList<ModelObject>();

        for (Field field : fields) {
            field.setAccessible(true);

            Object obj = field.get(modelObject);

            if (obj == null) {
                continue;
            }

            // Collections yield their model object elements, maps their model object values and
            // IndexedCollections their values, while a field holding a model object directly is
            // added as is. Nested collections and other values are skipped, and an object that is
            // both a Collection and a model object is treated only as a collection.
            if (Collection.class.isAssignableFrom(obj.getClass())) {
                Collection<?> childMap = Collection.class.cast(obj);

                for (Object child : childMap) {
                    if (child instanceof ModelObject) {
                        children.add((ModelObject) child);
                    }
                }
            } else if (Map.class.isAssignableFrom(obj.getClass())) {
                Map<?, ?> childMap = Map.class.cast(obj);

                for (Object child : childMap.values()) {
                    if (child instanceof ModelObject) {
                        children.add((ModelObject) child);
                    }
                }
            } else if (IndexedCollection.class.isAssignableFrom(obj.getClass())) {
                IndexedCollection<?> childCollection = (IndexedCollection<?>) obj;

                for (Object child : childCollection.values()) {
                    if (child instanceof ModelObject) {
                        children.add((ModelObject) child);
                    }
                }
            } else if (ModelObject.class.isAssignableFrom(obj.getClass())) {
                children.add((ModelObject) obj);
            }
        }

        return children;
    }

    private static Set<Field> getAllFields(Class<?> type) {
        // Double-checked: the lock on the Class object is taken only on a miss, and the second
        // check stops two threads from building the same entry. The recursive superclass call
        // takes that class's lock while this one is held.
        if (!fieldCache.containsKey(type)) {
            synchronized (type) {
                if (!fieldCache.containsKey(type)) {
                    Set<Field> fields = Collections.newSetFromMap(new ConcurrentHashMap<Field, Boolean>());

                    fields.addAll(Arrays.asList(type.getDeclaredFields()));

                    if (type.getSuperclass() != null) {
                        fields.addAll(getAllFields(type.getSuperclass()));
                    }

                    fieldCache.put(type, fields);
                }
            }
        }

        return fieldCache.get(type);
    }
}
