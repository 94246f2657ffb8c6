/*
 * Relays the Asterisk configuration model from the general model module to its own listeners.
 * Startup registers this object for that model class, and the two model callbacks cache the model
 * and forward each event. loadAsteriskModel lets a new listener join and receive the cached model
 * at once. A read-write lock keeps a joining listener from missing or duplicating an event raised
 * at the same moment.
 */
package com.evleren.panel.admin.asterisk.model.impl;

import com.evleren.panel.admin.asterisk.model.AsteriskModelAdminModule;
import com.evleren.panel.admin.model.ModelAdminModule;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a bridge for {@link com.evleren.panel.admin.model.ModelAdminModule}.
 */
public class AsteriskModelAdminModuleImpl extends BaseAdministrationModule implements AsteriskModelAdminModule, ModelClient.ModelListener {

    private static final Logger logger = LoggerFactory.getLogger(AsteriskModelAdminModuleImpl.class);

    /**
     * A concurrent set, so several callers holding only the read lock can add or remove listeners
     * at once without corrupting it.
     */
    private final Set<ModelClient.ModelListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ReadWriteLock lock = new  ReentrantReadWriteLock();

    /**
     * The latest model, or null before the first modelAvailable and after modelUnavailable; it is
     * read and written only under the lock.
     */
    private AsteriskConfigurationModel asteriskModel;

    public AsteriskModelAdminModuleImpl() {}

    @Override
    public void startup(ComponentContext context) {
        logger.info("Starting up");
        super.startup(context);

        ModelAdminModule module = rootUI.getAdminModule(ModelAdminModule.class);
        // Registers this instance for the AsteriskConfigurationModel class, which is what lets
        // modelAvailable cast the model it receives.
        module.addModelListener(AsteriskConfigurationModel.class, this);
    }

    @Override
    public void shutdown(ComponentContext context) {
        logger.info("Shutting down");
        super.shutdown(context);

        ModelAdminModule module = rootUI.getAdminModule(ModelAdminModule.class);
        module.removeModelListener(AsteriskConfigurationModel.class, this);
    }

    public String getFactoryName() {
        return FACTORY_NAME;
    }

    public Class<? extends AdministrationModule> getClassReference() {
        return AsteriskModelAdminModule.class;
    }

    /**********************************
     *
     * MODEL SERVICE
     *
     **********************************/

    @Override
    public void modelAvailable(String key, Model model) {
        // The write lock excludes loadAsteriskModel and unloadAsteriskModel, so the cache and the
        // listener set cannot change during notification; listeners run on this thread with the
        // lock held.
        lock.writeLock().lock();
        try {
            this.asteriskModel  = (AsteriskConfigurationModel) model;
            logger.debug("Asterisk model available, firing {} listeners", listeners.size());
            for (ModelClient.ModelListener listener : listeners) {
                listener.modelAvailable(key, model);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void modelUnavailable(String key, Model model) {
        lock.writeLock().lock();
        try {
            // Clearing the cache stops later loadAsteriskModel calls from replaying a model that
            // is gone.
            this.asteriskModel = null;
            logger.debug("Asterisk model unavailable, firing {} listeners", listeners.size());
            for (ModelClient.ModelListener listener : listeners) {
                listener.modelUnavailable(key, model);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void loadAsteriskModel(ModelClient.ModelListener listener) {
        lock.readLock().lock();
        try { 
            listeners.add(listener);
            // A listener added while no model is cached hears nothing now and is told later
            // through modelAvailable; the replayed event carries a null key.
            if (asteriskModel != null) {
                listener.modelAvailable(null, asteriskModel);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void unloadAsteriskModel(ModelClient.ModelListener listener) {
        lock.readLock().lock();
        try {
            listeners.remove(listener);
            // If a model is cached, the removed listener is told it is unavailable, with a null
            // key, mirroring the replay in loadAsteriskModel.
            if (asteriskModel != null) {
                listener.modelUnavailable(null, asteriskModel);
            }
        } finally {
            lock.readLock().unlock();
        }
    }
}
