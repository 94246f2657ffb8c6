/*
 * Holds the client's single PBX model and passes its arrival and removal on to local listeners. At
 * startup the module subscribes to the base model client for PBXModel. modelAvailable and
 * modelUnavailable store or clear the model under the write lock and forward the event to each
 * registered listener. loadPbxModel registers a listener under the read lock and fires it at once
 * when a model is already held.
 */
package com.evleren.panel.client.pbx.model.impl;

import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.pbx.model.PBXModel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbxModelClientModuleImpl
  extends
    BaseClientModule
  implements 
    PbxModelClientModule,
    ModelClient.ModelListener {

  private static final Logger logger =
    LoggerFactory.getLogger(PbxModelClientModuleImpl.class);
  
  /**
   * Backed by a concurrent map, so adding the same listener twice keeps one entry. unloadPbxModel
   * can also remove without locking while a notification loop iterates.
   */
  private final Set<ModelClient.ModelListener> pbxModelListeners =
    Collections.newSetFromMap(
        new ConcurrentHashMap<ModelClient.ModelListener, Boolean>());
  
  /**
   * The write lock covers changing the model and firing listeners, and the read lock covers
   * registering and checking the model. A new listener therefore gets the model exactly once,
   * whether it registers before or after the model arrives.
   */
  private final ReadWriteLock pbxModelLock = new ReentrantReadWriteLock();
  
  private volatile PBXModel pbxModel;
  
  @Override
  public void startup(ComponentContext context) {
    logger.info("Starting up");
    super.startup(context);
    logger.debug("Registering for PBX Model");
    // Registration comes after super.startup and is undone in shutdown before super.shutdown, so
    // the subscription exists only while the base module is running.
    rootUI.getModule(BaseModelClientModule.class).getModels().addModelListener(
        PBXModel.class, this);
  }
  
  @Override
  public void shutdown(ComponentContext context) {
    logger.info("Shutting down");
    logger.debug("Unregistering for PBX Model");
    rootUI.getModule(BaseModelClientModule.class).getModels().removeModelListener(
        PBXModel.class, this);
    super.shutdown(context);
  }
    
  public String getFactoryName() {
    return FACTORY_NAME;
  }

  public Class<?> getClassReference() {
    return PbxModelClientModule.class;
  }
  
  public PBXModel getPbxModel() {
    return pbxModel;
  }
  
  public void modelAvailable(String key, Model model) {
    logger.debug("Model available: {}", model);
    if(model instanceof PBXModel) {
      pbxModelLock.writeLock().lock();
      try {
        pbxModel = (PBXModel) model;
        for(ModelClient.ModelListener listener : pbxModelListeners) {
          try {
            // An exception from one listener is logged and does not stop the remaining listeners
            // from being told.
            listener.modelAvailable(null, pbxModel);
          } catch (Exception e) {
            logger.error("Uncaught exception firing PBX model listener: ", e);
          }
        }
      }
      finally {
        pbxModelLock.writeLock().unlock();
      }
    }
  }

  public void modelUnavailable(String key, Model model) {
    logger.debug("Model unavailable: {}", model);
    if(model instanceof PBXModel) {
      pbxModelLock.writeLock().lock();
      try {
        for(ModelClient.ModelListener listener : pbxModelListeners) {
          try {
            // Listeners are told before the field is cleared, so they receive the outgoing model
            // rather than null.
            listener.modelUnavailable(null, pbxModel);
          } catch (Exception e) {
            logger.error("Uncaught exception firing PBX model listener: ", e);
          }
        }
        pbxModel = null;
      }
      finally {
        pbxModelLock.writeLock().unlock();
      }
    }
  }

  public void loadPbxModel(ModelClient.ModelListener listener) {
    logger.debug("Adding listener for PBX model: {}", listener);
    pbxModelLock.readLock().lock();
    try {
      pbxModelListeners.add(listener);
      if(pbxModel != null) {
        logger.debug("\tPBX Model is already available, so firing listener");
        listener.modelAvailable(null, pbxModel);
      }
    }
    finally {
      pbxModelLock.readLock().unlock();
    }
  }

  public void unloadPbxModel(ModelClient.ModelListener listener) {
    logger.debug("Removing listener for PBX model: {}", listener);
    pbxModelListeners.remove(listener);
  }

  
}
