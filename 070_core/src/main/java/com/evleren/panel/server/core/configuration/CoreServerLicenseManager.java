/*
 * Keeps the current license model from the model service and passes license changes on to
 * registered LicenseListeners. setCoreServerModelService must be called before startup, which asks
 * the model service to load the license model with this manager as its ModelListener.
 * modelAvailable stores the model, subscribes to its "licenseInfo" property and sends the current
 * info to every listener. propertyChange sends each new value, and modelUnavailable sends null and
 * then drops the model. Sends happen under the write lock and listener registration under the read
 * lock, so a new listener cannot miss a send or get one twice.
 */
package com.evleren.panel.server.core.configuration;

import com.evleren.panel.lib.admin.model.CoreServerLicenseModel;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.server.core.model.CoreServerModelService;
import com.evleren.panel.server.core.model.service.CoreServerLicenseService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bean which listens for the license model and allows managers and configurables to bind
 * to and get notifications about license changes.
 */
public class CoreServerLicenseManager implements CoreServerLicenseService, ModelClient.ModelListener, PropertyChangeListener {

  private static final Logger logger = LoggerFactory.getLogger(CoreServerLicenseManager.class);
  
  private CoreServerModelService modelService;
  /**
   * Null until modelAvailable runs and again after modelUnavailable; it is read and written only
   * while the lock is held.
   */
  private CoreServerLicenseModel licenseModel;
  
  /**
   * A concurrent set, so removeLicenseListener can change it without the lock while a send is
   * iterating over it.
   */
  private final Set<LicenseListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<LicenseListener, Boolean>());
  
  /**
   * The write side covers every send and every model swap; the read side covers listener
   * registration, so several registrations can run at once.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  
  /**
   * Sets the model service into the manager.
   * 
   * @param modelService
   */
  public void setCoreServerModelService(CoreServerModelService modelService) {
    this.modelService = modelService;
  }
  
  /**
   * The start method. The model service cannot be null.
   */
  public void startup() {
    // Fails fast here instead of with a NullPointerException inside the load call.
    if(modelService == null) {
      throw new IllegalStateException("Set a model service before trying to start the license manager up.");
    }
    
    // This manager is passed as the ModelListener, so the model arrives through modelAvailable
    // rather than as a return value.
    modelService.loadLicenseModel(this);
  }
  
  /**
   * Shutdown.
   */
  public void shutdown() {
    modelService.unloadLicenseModel(this);
  }
  
  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.CoreServerLicenseService#addLicenseListener(com.evleren.panel.server.core.model.service.CoreServerLicenseService.LicenseListener)
   */
  @Override
  public void addLicenseListener(LicenseListener listener) {
    // With the read lock held, no send or model swap can run between adding the listener and
    // giving it the current license.
    lock.readLock().lock();
    
    try {
      listeners.add(listener);
      
      // Without a model or license info the new listener gets no first call and waits for the next
      // send.
      if(licenseModel != null && licenseModel.getLicenseInfo() != null) {
        listener.licenseModified(licenseModel.getLicenseInfo());
      }
    } finally {
      lock.readLock().unlock();
    }
  }
  
  /* (non-Javadoc)
   * @see com.evleren.panel.server.core.model.service.CoreServerLicenseService#removeLicenseListener(com.evleren.panel.server.core.model.service.CoreServerLicenseService.LicenseListener)
   */
  @Override
  public void removeLicenseListener(LicenseListener listener) {
    listeners.remove(listener);
  }
  
  /* (non-Javadoc)
   * @see com.evleren.panel.lib.communication.mtl.ModelClient.ModelListener#modelAvailable(java.lang.String, com.evleren.panel.lib.communication.mtl.api.Model)
   */
  @Override
  public void modelAvailable(String key, Model model) {
    lock.writeLock().lock();
    
    try {
      this.licenseModel = (CoreServerLicenseModel) model;
      // Only "licenseInfo" changes reach propertyChange; other properties of the model are
      // ignored.
      licenseModel.addPropertyChangeListener("licenseInfo", this);
      
      LicenseInfo license = licenseModel.getLicenseInfo();
      
      for(LicenseListener listener : listeners) {
        // Each listener is called in its own try block, so one failing listener is logged and the
        // rest are still told.
        try {
          listener.licenseModified(license);
        } catch(Exception e) {
          logger.error("Exception firing license modified event: ", e);
        }
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  /* (non-Javadoc)
   * @see com.evleren.panel.lib.communication.mtl.ModelClient.ModelListener#modelUnavailable(java.lang.String, com.evleren.panel.lib.communication.mtl.api.Model)
   */
  @Override
  public void modelUnavailable(String key, Model model) {
    lock.writeLock().lock();
    
    try {
      this.licenseModel.removePropertyChangeListener("licenseInfo", this);
      
      for(LicenseListener listener : listeners) {
        try {
          // Null tells listeners that no license is available now.
          listener.licenseModified(null);
        } catch(Exception e) {
          logger.error("Exception firing license modified event: ", e);
        }
      }
      
      // Cleared only after listeners are told, so the model is still held under the lock while
      // they run.
      this.licenseModel = null;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /* (non-Javadoc)
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    lock.writeLock().lock();
    
    try {
      // The new value is passed on as it is; a null value reaches listeners just as it does in
      // modelUnavailable.
      LicenseInfo license = (LicenseInfo) event.getNewValue();
      
      for(LicenseListener listener : listeners) {
        try {
          listener.licenseModified(license);
        } catch(Exception e) {
          logger.error("Exception firing license modified event: ", e);
        }
      }
      
    } finally {
      lock.writeLock().unlock();
    }
  }
}
