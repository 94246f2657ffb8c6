/*
 * Tracks the active core server's configuration model collection and its core server configuration
 * model, and lets UI code register listeners before or after that collection exists. Startup
 * subscribes to the model client under a key built from the active core server's id. When the
 * collection arrives, modelAvailable stores it, notifies collection listeners and attaches every
 * cached per-class listener to it; modelUnavailable detaches them in the same way. listenerLock
 * orders these swaps against concurrent add and remove calls.
 */
package com.evleren.panel.admin.model.impl;

import com.evleren.panel.admin.model.ModelAdminModule;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.ModelClient.ModelListener;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelAdminModuleImpl extends BaseAdministrationModule implements ModelAdminModule, ModelListener {
	private static Logger logger = LoggerFactory.getLogger(ModelAdminModuleImpl.class);

	private ModelClient modelClient;

	private ConfigurationModelCollection models;
	private CoreServerConfigurationModel coreModel;

	/**
	 * Entries leave this set only through unloadCollection, so a listener stays registered across
	 * repeated arrivals and departures of the collection.
	 */
	private final Set<ModelListener> collectionListeners = Collections.newSetFromMap(new ConcurrentHashMap<ModelListener, Boolean>()); // cache listeners without a model
	/**
	 * Add and remove methods take the read lock and may run together; they change the cache only
	 * while holding the modelListeners monitor, so a set is never dropped while a listener joins
	 * it. Swapping the collection takes the write lock, so a listener is either copied or
	 * attached directly, never both or neither.
	 */
	private final ReadWriteLock listenerLock = new ReentrantReadWriteLock();
	/**
	 * Entries are kept whether or not the collection is present, so listeners can be detached on
	 * departure and attached again on the next arrival.
	 */
	private final ConcurrentMap<Class<? extends Model>, Set<ModelListener>> modelListeners = new ConcurrentHashMap<Class<? extends Model>, Set<ModelListener>>(); // cache listeners without a model

	//
	// LIFECYCLE
	//

	@Override
	public void startup(ComponentContext context) {
		logger.info("Starting up");

		super.startup(context);

		// super.startup must run first because it sets rootUI, which builds the key;
		// loadCollection, unloadCollection and shutdown build the same key.
		modelClient.addModelListener("com.evleren.panel.server.core.config.model-" + rootUI.getActiveCoreServer().getId(), this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		logger.info("Shutting down");

		super.shutdown(context);

		// The base shutdown leaves rootUI set, so the key built here still matches the one used at
		// startup.
		modelClient.removeModelListener("com.evleren.panel.server.core.config.model-" + rootUI.getActiveCoreServer().getId(), this);
	}

	//
	// DEPENDENCY MANAGEMENT
	//

	public void setModelClient(ModelClient modelClient) {
		this.modelClient = modelClient;
	}

	//
	// GETTERS
	//

	@Override
	public ConfigurationModelCollection getModels() {
		return models;
	}

	@Override
	public CoreServerConfigurationModel getCoreModel() {
		return coreModel;
	}

	//
	// MODEL ADMIN MODULE IMPLEMENTATION
	//

	@Override
	public String getFactoryName() {
		return CORE_SERVER_MODEL_FACTORY_NAME + ".core";
	}

	@Override
	public Class<? extends AdministrationModule> getClassReference() {
		return ModelAdminModule.class;
	}

	@Override
	public void loadCollection(ModelListener listener) {
		listenerLock.readLock().lock();
		try {
			collectionListeners.add(listener);
			// Each listener is notified exactly once: if the swap in modelAvailable runs first,
			// models is already set here; if this runs first, models is null and the swap's loop
			// notifies it.
			if (models != null) {
				String key = "com.evleren.panel.server.core.config.model-" + rootUI.getActiveCoreServer().getId();
				listener.modelAvailable(key, models);
			}
		} finally {
			listenerLock.readLock().unlock();
		}
	}

	@Override
	public void unloadCollection(ModelListener listener) {
		listenerLock.readLock().lock();
		try {
			collectionListeners.remove(listener);
			if (models != null) {
				String key = "com.evleren.panel.server.core.config.model-" + rootUI.getActiveCoreServer().getId();
				// The listener is told the collection is unavailable even though it stays
				// available to other listeners.
				listener.modelUnavailable(key, models);
			}
		} finally {
			listenerLock.readLock().unlock();
		}
	}

	@Override
	public void addModelListener(Class<? extends Model> clazz, ModelListener listener) {
		listenerLock.readLock().lock();
		try {
			logger.debug("Adding model listener for {}: {}", clazz, listener);
			synchronized (modelListeners) {
				getModelListenerSet(clazz).add(listener);
			}

			// With no collection yet the listener is only cached, and modelAvailable attaches it
			// later; the read lock keeps models from changing between the null check and the call.
			if (models != null) {
				models.addModelListener(clazz, listener);
			}
		} finally {
			listenerLock.readLock().unlock();
		}
	}

	@Override
	public void removeModelListener(Class<? extends Model> clazz, ModelListener listener) {
		listenerLock.readLock().lock();
		try {
			logger.debug("Removing model listener for {}: {}", clazz, listener);
			synchronized (modelListeners) {
				getModelListenerSet(clazz).remove(listener);
				// Set equality compares contents, so the entry is removed only when its set is now
				// empty; a set that still holds listeners stays mapped.
				modelListeners.remove(clazz, Collections.<ModelListener>emptySet()); // remove conditionally
			}

			if (models != null) {
				models.removeModelListener(clazz, listener);
			}
		} finally {
			listenerLock.readLock().unlock();
		}
	}

	/**
	 * If two threads race, putIfAbsent returns the set that won and the losing newSet is
	 * discarded, so every caller adds to the same mapped set.
	 */
	private Set<ModelListener> getModelListenerSet(Class<? extends Model> clazz) {
		Set<ModelListener> result = modelListeners.get(clazz);
		if (result == null) {
			// create a new Set
			Set<ModelListener> newSet = Collections.newSetFromMap(new ConcurrentHashMap<ModelListener, Boolean>());

			result = modelListeners.putIfAbsent(clazz, newSet);
			if (result == null) {
				// we successfully inserted a new set
				result = newSet;
			}
		}
		return result;
	}

	//
	// MODEL LISTENER IMPLEMENTATION
	//

	@Override
	public void modelAvailable(String key, Model model) {
		if (model instanceof ConfigurationModelCollection) {
			logger.debug("Configuration model collection is now available: {}", model);

			listenerLock.writeLock().lock();
			try {
				models = (ConfigurationModelCollection) model;
				// Subscribing here is how coreModel gets set, through the
				// CoreServerConfigurationModel branch below.
				models.addModelListener(CoreServerConfigurationModel.class, this);

				// fire collection available
				for (ModelListener listener : collectionListeners) {
					try {
						listener.modelAvailable(key, model);
					} catch (Exception e) {
						logger.error("Exception thrown while firing model listener: ", e);
					}
				}

				// copy all cached listeners into the model collection
				for (Map.Entry<Class<? extends Model>, Set<ModelListener>> entry : modelListeners.entrySet()) {
					logger.debug("Copying {} listeners for {} to collection...", entry.getValue().size(), entry.getKey());
					for (ModelListener listener : entry.getValue()) {
						try {
							models.addModelListener(entry.getKey(), listener);
						} catch (Exception e) {
							logger.error("Exception thrown while adding cached model listener: ", e);
						}
					}
				}
			} finally {
				listenerLock.writeLock().unlock();
			}
		} else if (model instanceof CoreServerConfigurationModel) {
			logger.debug("Core model collection is now available: {}", model);
			// coreModel is set without taking listenerLock.
			coreModel = (CoreServerConfigurationModel) model;
		}
	}

	@Override
	public void modelUnavailable(String key, Model model) {
		if (model instanceof ConfigurationModelCollection) {
			logger.debug("Configuration model collection is no longer available: {}", model);

			// The listener is removed from the stored collection; that field is cleared only at
			// the end of this branch.
			models.removeModelListener(CoreServerConfigurationModel.class, this);

			listenerLock.writeLock().lock();
			try {
				// remove all cached listeners from the model collection
				for (Map.Entry<Class<? extends Model>, Set<ModelListener>> entry : modelListeners.entrySet()) {
					logger.debug("Copying {} listeners for {} to collection...", entry.getValue().size(), entry.getKey());
					for (ModelListener listener : entry.getValue()) {
						try {
							models.removeModelListener(entry.getKey(), listener);
						} catch (Exception e) {
							logger.error("Exception thrown while adding cached model listener: ", e);
						}
					}
				}

				// fire collection unavailable
				for (ModelListener listener : collectionListeners) {
					try {
						listener.modelUnavailable(key, model);
					} catch (Exception e) {
						logger.error("Exception thrown while firing model listener: ", e);
					}
				}

				// Cleared only after listeners are detached and notified; callers waiting on the
				// read lock then see null and only update the cache.
				models = null;
			} finally {
				listenerLock.writeLock().unlock();
			}
		} else if (model instanceof CoreServerConfigurationModel) {
			logger.debug("Core model collection is no longer available: {}", model);
			coreModel = null;
		}
	}

}
