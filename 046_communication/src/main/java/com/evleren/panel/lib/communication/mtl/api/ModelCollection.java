package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.manager.IModelListener;
import com.evleren.panel.lib.communication.mtl.manager.ModelTransportManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.util.WaitableBoolean;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model which contains a collection of models. This is used to transmit several model objects at
 * a time.
 */
public class ModelCollection extends Model {

    /**
     * Keyed by the model's runtime class, so the collection holds at most one model per class;
     * adding another model of the same class replaces the earlier one.
     */
    private Map<Class<?>, Model> models;

    /**
     * Listeners which are registered and should be notified when a model of a given class is added
     * to or removed from this collection.
     */
    private transient BPConcurrentHashMap<Class<?>, CopyOnWriteArraySet<IModelListener>> modelListeners;

    /** Logger to use. */
    private static Logger logger = LoggerFactory.getLogger(ModelTransportManager.class);

    private static final long serialVersionUID = 1L;

    /**
     * Create new model collection.
     */
    public ModelCollection() {
        models = new BPConcurrentHashMap<Class<?>, Model>();
    }

    /**
     * Return all models in the collection.
     * 
     * @return The models.
     */
    public Map<Class<?>, Model> getModels() {

        // Returns the live map, not a copy; changes made through it fire no collection change and
        // notify no model listeners.
        return models;
    }

    /**
     * Synchronously retrieve a model of the given type from the collection. Wait until the model is
     * available or the timeout expires.
     * 
     * @param clazz
     *            The class of the model to retrieve.
     * @param timeout
     *            The number of milliseconds to wait before raising a {@link TimeoutException}.
     * @return The model with the given class.
     * @throws Exception
     */
    public <M extends Model> M getModelSync(Class<M> clazz, long timeout) throws Exception {

        // Declared outside the try so the finally block can unregister it on success, timeout or
        // interruption alike.
        IModelListener listener = null;
        try {

            final WaitableBoolean modelAvailable = new WaitableBoolean();
            // One-element array because the anonymous listener cannot assign a local variable of
            // this method.
            final Model[] modelSet = new Model[1];
            listener = new IModelListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void modelUnregistered(Model model) {

                    // do nothing
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void modelRegistered(Model model) {

                    modelSet[0] = model;
                    modelAvailable.setValue(true);
                }
            };
            // If a model of this class is already present, addModelListener delivers it at once on
            // this thread, so the wait below returns immediately.
            addModelListener(clazz, listener);

            // Only a model stored under exactly clazz ends the wait; a model of a subclass is
            // stored under its own class and does not.
            if (!modelAvailable.waitUntilTrue(timeout)) {

                // Time out reached
                throw new TimeoutException("Timeout reached while waiting for model");
            }

            return clazz.cast(modelSet[0]);

        } finally {

            removeModelListener(clazz, listener);
        }
    }

    /**
     * Return the method listeners. Create listeners map if not yet initialized.
     * 
     * @return The model listeners.
     */
    public synchronized BPConcurrentHashMap<Class<?>, CopyOnWriteArraySet<IModelListener>> getModelListeners() {

        // modelListeners is transient, so after deserialization it is null and is rebuilt here;
        // synchronized so two first callers do not create two maps.
        if (modelListeners == null) {

            modelListeners = new BPConcurrentHashMap<Class<?>, CopyOnWriteArraySet<IModelListener>>();
        }

        return modelListeners;
    }

    /**
     * Add a model to this collection.
     * 
     * @param model
     *            The model to add.
     */
    public void addModel(Model model) {

        logger.debug("Adding model {}", model);

        // Stored before listeners run, so a listener reading the collection already sees the new
        // model.
        this.models.put(model.getClass(), model);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "model", model);

        // Notify registered model listeners
        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        // Looked up by the model's runtime class, so only listeners registered for exactly that
        // class are told.
        if ((idListenerGroup = getModelListeners().get(model.getClass())) != null) {

            for (IModelListener listener : idListenerGroup) {

                // A failing listener is logged and skipped while the others are still notified.
                // The set iterates a snapshot, so listeners may remove themselves during the call,
                // as getModelSync does.
                try {

                    listener.modelRegistered(model);

                } catch (Exception e) {

                    logger.error("Unexpected exception when firing listener", e);
                }
            }
        }
    }

    /**
     * Remove a model from this collection.
     * 
     * @param model
     *            The model to remove.
     */
    public void removeModel(Model model) {

        logger.debug("Removing model {}", model);

        // Removes whatever model is stored under this class, which need not be the given instance;
        // the event and listeners still receive the given instance.
        this.models.remove(model.getClass());
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "model", model);

        // Notify registered model listeners
        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        if ((idListenerGroup = getModelListeners().get(model.getClass())) != null) {

            for (IModelListener listener : idListenerGroup) {

                try {

                    listener.modelUnregistered(model);

                } catch (Exception e) {

                    logger.error("Unexpected exception when firing listener", e);
                }
            }
        }
    }

    /**
     * Add a model listener to this collection for the given model class.
     * 
     * @param clazz
     *            The class of the model to listen to.
     * @param listener
     *            The listener to add.
     */
    public void addModelListener(Class<?> clazz, IModelListener listener) {

        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        synchronized (this) {
            if ((idListenerGroup = getModelListeners().get(clazz)) == null) {

                idListenerGroup = new CopyOnWriteArraySet<IModelListener>();
                getModelListeners().put(clazz, idListenerGroup);
            }

            // Added to the set before the existing model is checked, so a model added concurrently
            // is not missed; it may then be delivered twice.
            idListenerGroup.add(listener);
        }
        
        Model model = models.get(clazz);
        // Called on the caller's thread without the guard used in addModel, so an exception from
        // the listener reaches the caller.
        if(model != null) {
            
            // Notify listener of model if already available
            listener.modelRegistered(model);
        }
    }

    /**
     * Remove a model listener from this collection with the given model class.
     * 
     * @param clazz
     *            The class of the model to listen to.
     * @param listener
     *            The listener to remove.
     */
    public synchronized void removeModelListener(Class<?> clazz, IModelListener listener) {

        CopyOnWriteArraySet<IModelListener> idListenerGroup = null;
        if ((idListenerGroup = getModelListeners().get(clazz)) != null) {

            idListenerGroup.remove(listener);

            // Drops empty sets so the map does not keep an entry for every class ever listened to.
            if (idListenerGroup.isEmpty()) {

                getModelListeners().remove(clazz);
            }
        }
    }

    /**
     * Add a model client listener to this collection for the given model class. It is told the
     * class name of the model as key.
     */
    public void addModelListener(Class<?> clazz, ModelClient.ModelListener listener) {
        addModelListener(clazz, new ModelListenerAdapter(listener));
    }

    public void removeModelListener(Class<?> clazz, ModelClient.ModelListener listener) {
        removeModelListener(clazz, new ModelListenerAdapter(listener));
    }

    /**
     * Equal to any adapter of the same listener, so that removing finds the adapter added.
     */
    private static class ModelListenerAdapter implements IModelListener {
        private final ModelClient.ModelListener listener;

        ModelListenerAdapter(ModelClient.ModelListener listener) {
            this.listener = listener;
        }

        @Override
        public void modelRegistered(Model model) {
            listener.modelAvailable(model.getClass().getName(), model);
        }

        @Override
        public void modelUnregistered(Model model) {
            listener.modelUnavailable(model.getClass().getName(), model);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof ModelListenerAdapter && ((ModelListenerAdapter) object).listener.equals(listener);
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }
}
