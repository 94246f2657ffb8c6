/*
 * Keeps one tracker per key, holding that key's model listeners and its current model, and applies
 * incoming model events to the model by calling a matching set, add or remove method through
 * cached method handles. Listeners come and go through the consumer, which creates trackers on
 * demand; each tracker puts itself into the shared map from its own constructor and is dropped
 * again by removeModelListener once it has no listeners left. setModel swaps the model and
 * notifies every listener. A read-write lock lets listener adds and removes overlap while keeping
 * shutdown apart from both.
 */
package com.evleren.panel.lib.communication.mtl;

import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the tracker type: subclasses supply their own ModelTracker subtype through newModelTracker,
 * and the unchecked casts to T rely on that.
 */
public class AbstractModelConsumer<T extends AbstractModelConsumer.ModelTracker> implements ModelClient {
    private static final Logger logger = LoggerFactory.getLogger(AbstractModelConsumer.class);

    /**
     * The read side is taken by listener add and remove, which may run together; the write lock in
     * shutdown waits for them and holds off new ones while trackers shut down.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Entries are inserted only by the ModelTracker constructor through putIfAbsent and removed
     * only when removeModelListener finds an emptied tracker.
     */
    private final ConcurrentMap<String, T> trackers = new ConcurrentHashMap<String, T>();

    @Override
    public final void addModelListener(String key, ModelListener listener) {
        lock.readLock().lock();

        try {
            // Loops until the listener sits in the tracker currently mapped for the key; a pass
            // retries only if that tracker was removed or replaced between the add and the
            // recheck.
            while (true) {
                T tracker = trackers.get(key);

                if (tracker == null) {
                    // The new tracker registers itself; another thread may have won the race
                    newModelTracker(key);
                    // Re-reading the map, rather than using the returned object, picks up the
                    // winner when the new instance lost putIfAbsent and so was left unmapped.
                    tracker = trackers.get(key);
                }

                if (tracker != null) {
                    tracker.addModelListener(listener);

                    // A tracker dropped from the map meanwhile gets no more models, so retry.
                    if (trackers.get(key) == tracker) {
                        break;
                    }
                    // Undoes the add on the stale tracker before retrying; this is the plain set
                    // removal, so the listener gets no unavailable notice.
                    tracker.remove(listener);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final void removeModelListener(String key, ModelListener modelListener) {
        lock.readLock().lock();

        try {
            // An unknown key is ignored, so removing a listener for a key never used does nothing.
            T tracker = trackers.get(key);

            if (tracker != null) {
                tracker.removeModelListener(modelListener);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void shutdown() {
        lock.writeLock().lock();

        try {
            // Each tracker tells its listeners the model is gone and clears them; the trackers
            // themselves stay in the map.
            for (T tracker : trackers.values()) {
                tracker.shutdown();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Default factory; the cast holds only while T is ModelTracker itself, so a subclass using a
     * subtype must override it. Because the constructor registers the instance, addModelListener
     * ignores the return value.
     */
    protected T newModelTracker(String key) {
        return (T) new ModelTracker(key);
    }

    protected Set<T> trackers() {
        // Returns a snapshot copy, so later map changes do not show in it and callers cannot
        // change the map through it.
        return Collections.unmodifiableSet(new HashSet<T>(trackers.values()));
    }

    /**
     * The listener set is copy-on-write, so the notification loops run over a snapshot and
     * tolerate listeners added or removed meanwhile. Set equality compares contents, which
     * removeModelListener relies on.
     */
    public class ModelTracker extends CopyOnWriteArraySet<ModelListener> {
        private static final long serialVersionUID = 3853289177648432865L;

        protected final String key;
        /**
         * Current model for the key, or null while none is available; replaced only through
         * setModel.
         */
        private Model model;

        public ModelTracker(String key) {
            this.key = key;

            // Only the instance that wins the slot runs init; a losing instance stays unmapped and
            // its init never runs.
            if (trackers.putIfAbsent(key, (T) this) == null) {
                init();
            }
        }

        /**
         * Synchronized, so two swaps cannot interleave their notices. Setting the same instance
         * again does nothing, and setting null sends only the unavailable notices for the old
         * model. An exception from one listener is logged so the rest still hear of the change.
         */
        protected synchronized void setModel(Model model) {
            if (model == this.model) {
                return;
            }

            logger.debug("{}: Setting new model: {}@{}", System.identityHashCode(this), model, key);

            if (this.model != null) {
                for (ModelListener listener : this) {
                    try {
                        listener.modelUnavailable(key, this.model);
                    } catch (Exception e) {
                        logger.error("Exception firing model unavailable event on listener: {}", listener, e);
                    }
                }
            }

            // Assigned between the two loops so unavailable notices carry the old model and
            // available notices carry the new one.
            this.model = model;

            if (this.model != null) {
                logger.debug("Firing {} listeners...", size());
                for (ModelListener listener : this) {
                    try {
                        logger.debug("\tFiring listener: {}", listener);
                        listener.modelAvailable(key, this.model);
                    } catch (Exception e) {
                        logger.error("Exception firing model available event on listener: {}", listener, e);
                    }
                }
            }
        }

        protected Model getModel() {
            return model;
        }

        /**
         * Applies one published change to the current model. An event whose version is at or below
         * the model's is skipped: with model version 5, an event of version 5 is ignored and one
         * of version 6 is applied.
         */
        protected void handleModelEvent(ModelEvent event) {
            if (model == null) {
                throw new IllegalStateException("Can't process model event without a model: " + event);
            }

            if (model.getVersion() >= event.getVersion()) {
                // Already processed
                return;
            }

            logger.debug("{}: Handling model event: {} (model version={})", System.identityHashCode(this), event, model.getVersion());

            ModelObject target = event.getTarget();

            Class<? extends ModelObject> targetClass = target.getClass();
            // The parameter's runtime class selects the overload, so the event's parameter must
            // not be null here.
            Class<?> subjectClass = event.getParameter().getClass();

            String name = "";

            // The capitalized field name follows the prefix: a ModelAddEvent for field items gives
            // addItems, and an empty field name gives just add. Any other event subclass leaves
            // the name empty.
            if (event instanceof ModelEvent.ModelSetEvent) {
                name = "set" + (event.getFieldName().equals("") ? ""
                        : Character.toUpperCase(event.getFieldName().charAt(0)) + event.getFieldName().substring(1));
            } else if (event instanceof ModelEvent.ModelAddEvent) {
                name = "add" + (event.getFieldName().equals("") ? ""
                        : Character.toUpperCase(event.getFieldName().charAt(0)) + event.getFieldName().substring(1));
            } else if (event instanceof ModelEvent.ModelRemoveEvent) {
                name = "remove" + (event.getFieldName().equals("") ? ""
                        : Character.toUpperCase(event.getFieldName().charAt(0)) + event.getFieldName().substring(1));
            }

            try {
                MethodHandle mh = getMethodHandle(targetClass, name, subjectClass);

                // invoke adapts the Object argument to the handle's type, unboxing it when the
                // found method takes a primitive.
                mh.invoke(target, event.getParameter());
            } catch (NoSuchMethodException e) {
                // A target without a matching method is only logged, so the event is dropped.
                logger.info("No suitable method found: {}.{}({})", targetClass.getName(), event.getFieldName(), subjectClass.getName());
            } catch (Throwable e) {
                // Any other failure, including an exception thrown by the invoked method,
                // propagates wrapped in IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Runs once from the constructor, only on the registered instance, before any subclass
         * constructor body, so subclass fields are still unset when it runs.
         */
        protected void init() {
        }

        /**
         * Notifies every listener with the current model even when that is null, then empties the
         * set before calling doShutdown.
         */
        public final void shutdown() {
            for (ModelListener listener : this) {
                try {
                    listener.modelUnavailable(key, model);
                } catch (Exception e) {
                    logger.error("Exception firing model unavailable on listener: {}", listener, e);
                }
            }

            clear();

            doShutdown();
        }

        /**
         * Called by shutdown and by removeModelListener when an empty tracker is dropped.
         */
        protected void doShutdown() {
        }

        /**
         * A listener added after the model arrived is told at once; before that it waits for
         * setModel. The notice is sent even when the set already held the listener.
         */
        public void addModelListener(ModelListener listener) {
            add(listener);

            if (model != null) {
                try {
                    listener.modelAvailable(key, model);
                } catch (Exception e) {
                    logger.error("Exception firing model available event on listener: {}", listener, e);
                }
            }
        }

        public void removeModelListener(ModelListener listener) {
            // Only a listener that was actually in the set gets an unavailable notice.
            if (remove(listener)) {
                if (model != null) {
                    try {
                        listener.modelUnavailable(key, model);
                    } catch (Exception e) {
                        logger.error("Exception firing model unavailable event on listener: {}", listener, e);
                    }
                }
            }

            // Drop the tracker only while it has no listeners left, then
            // release any resources it has.
            if (trackers.remove(key, Collections.emptySet())) {
                // Reached only when the mapped value compared equal to an empty set, meaning it
                // had no listeners; set equality goes by contents, not identity.
                doShutdown();
            }
        }
    }

    //*****************************************************************************
    // Model Event Processing
    //*****************************************************************************

    private static Class<?> convert(Class<?> clazz) {
        // Wrapper classes map to their primitive type, for example Integer to int; Void and every
        // other class come back unchanged.
        if (clazz == Boolean.class) {
            return Boolean.TYPE;
        }
        if (clazz == Byte.class) {
            return Byte.TYPE;
        }
        if (clazz == Short.class) {
            return Short.TYPE;
        }
        if (clazz == Integer.class) {
            return Integer.TYPE;
        }
        if (clazz == Long.class) {
            return Long.TYPE;
        }
        if (clazz == Float.class) {
            return Float.TYPE;
        }
        if (clazz == Double.class) {
            return Double.TYPE;
        }
        if (clazz == Character.class) {
            return Character.TYPE;
        }
        return clazz;
    }

    /**
     * Created in this class, so findVirtual finds only methods this class may access.
     */
    private static final MethodHandles.Lookup methodLookup = MethodHandles.lookup();
    /**
     * Maps target class to method name and parameter class to handle. The plain HashMaps are guarded by the
     * synchronized getMethodHandle.
     */
    private static final Map<Class<?>, Map<String, MethodHandle>> methodHandles = new HashMap<Class<?>, Map<String, MethodHandle>>();

    /**
     * The cache key is the class, method name and parameter class, so each parameter class gets
     * its own handle.
     */
    private static synchronized MethodHandle getMethodHandle(Class<?> objClass, String name, Class<?> paramClass)
            throws IllegalAccessException, NoSuchMethodException {
        // The inner map for a target class is created on first use and never removed.
        Map<String, MethodHandle> classHandles = methodHandles.get(objClass);

        if (classHandles == null) {
            methodHandles.put(objClass, classHandles = new HashMap<String, MethodHandle>());
        }

        // For setCount with an Integer argument, the key is setCount(java.lang.Integer).
        String key = name + "(" + paramClass.getName() + ")";
        MethodHandle mh = classHandles.get(key);
        if (mh == null) {
            // Tries the primitive overload first, for example setCount(int), then the class
            // itself; a lookup that fails both ways throws before anything is stored, so the
            // search is repeated on every such event.
            Class<?> primitiveClass = convert(paramClass);
            try {
                mh = findMethodHandle(objClass, name, primitiveClass);
            } catch (NoSuchMethodException e) {
                // For an Integer argument with no setter at all, int fails at once because
                // primitives have no superclass, then Integer, Number and Object are tried before
                // the exception propagates.
                if (primitiveClass == paramClass) {
                    throw e;
                }
                mh = findMethodHandle(objClass, name, paramClass);
            }
            classHandles.put(key, mh);
        }

        return mh;
    }

    private static MethodHandle findMethodHandle(Class<?> objClass, String name, Class<?> parameterClass) throws IllegalAccessException, NoSuchMethodException {
        // Matches only methods that return void and take exactly one parameter.
        MethodType methodType = MethodType.methodType(Void.TYPE, parameterClass);

        try {
            return methodLookup.findVirtual(objClass, name, methodType);
        } catch (NoSuchMethodException e) {
            // On a miss, climbs the parameter's superclasses through getMethodHandle, for example
            // ArrayList, AbstractList, AbstractCollection, then Object; interfaces are never
            // tried. Re-entering the synchronized getMethodHandle works because the monitor is
            // reentrant, and each superclass result is cached under its own key.
            if (parameterClass.getSuperclass() != null) {
                return getMethodHandle(objClass, name, parameterClass.getSuperclass());
            } else {
                throw e;
            }
        }
    }
}
