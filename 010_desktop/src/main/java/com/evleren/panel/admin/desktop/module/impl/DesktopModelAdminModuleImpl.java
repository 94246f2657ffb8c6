/*
 * Relays the desktop configuration model from the model administration module to any number of UI
 * listeners. At startup the module subscribes itself for DesktopConfigModel and caches the latest
 * model it is given. It then forwards each availability change to every registered listener while
 * holding the write lock. A listener that registers late is given the cached model at once, and a
 * listener that unregisters while a model is cached is told it is gone, so it can undo what it
 * built from it.
 */
package com.evleren.panel.admin.desktop.module.impl;

import com.evleren.panel.admin.desktop.module.DesktopModelAdminModule;
import com.evleren.panel.admin.model.ModelAdminModule;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopModelAdminModuleImpl extends BaseAdministrationModule implements DesktopModelAdminModule, ModelClient.ModelListener{

	private final static Logger logger = LoggerFactory.getLogger(DesktopModelAdminModuleImpl.class);

	private DesktopConfigModel desktopModel;

	/**
	 * A concurrent set is needed because registrations and removals run under the shared read
	 * lock, so several callers can change the set at the same time.
	 */
	private final Set<ModelClient.ModelListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<ModelClient.ModelListener, Boolean>());
	/**
	 * The write lock keeps registration out while the cached model changes and listeners are
	 * notified. A new listener is therefore either in the set during the loop or sees the updated
	 * cache afterwards, never both and never neither.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();


	@SuppressWarnings("unchecked")
	@Override
	public void startup(ComponentContext context) {
		logger.info("Starting up");
		super.startup(context);
		rootUI.getAdminModule(ModelAdminModule.class).addModelListener(DesktopConfigModel.class, this);
	}

	@Override
	public void shutdown(ComponentContext context) {
		logger.info("Shutting down");
		super.shutdown(context);
		rootUI.getAdminModule(ModelAdminModule.class).removeModelListener(DesktopConfigModel.class, this);
	}

	@Override
	public String getFactoryName() {
		return DesktopModelAdminModule.FACTORY_NAME;
	}

	@Override
	public Class<? extends AdministrationModule> getClassReference() {
		return DesktopModelAdminModule.class;
	}

	@Override
	public void modelAvailable(String key, Model model) {
		lock.writeLock().lock();
		try {
			// The listener is registered only for DesktopConfigModel, which is what makes this
			// cast hold.
			desktopModel = (DesktopConfigModel) model;
			logger.debug("Desktop model available, firing {} listeners", listeners.size());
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
			// Clearing the cache stops later registrations from replaying a model that is no
			// longer available.
			desktopModel = null;

			logger.debug("Desktop model unavailable, firing {} listeners", listeners.size());
			for (ModelClient.ModelListener listener : listeners) {
				listener.modelUnavailable(key, model);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void loadDesktopkModel(ModelClient.ModelListener listener) {
		lock.readLock().lock();
		try {
			listeners.add(listener);

			if (desktopModel != null) {
				// The replay passes a null key because the key of the original notification is not
				// kept.
				listener.modelAvailable(null, desktopModel);
			}
		} finally {
			lock.readLock().unlock();
		}
		
	}

	@Override
	public void unloadDesktopModel(ModelClient.ModelListener listener) {
		lock.readLock().lock();
		try {
			listeners.remove(listener);
			
			// An unavailable call is only made when a model is cached, matching the available call
			// the listener received earlier.
			if (desktopModel != null) {
				listener.modelUnavailable(null, desktopModel);
			}
			
		} finally {
			lock.readLock().unlock();
		}
	}



}
