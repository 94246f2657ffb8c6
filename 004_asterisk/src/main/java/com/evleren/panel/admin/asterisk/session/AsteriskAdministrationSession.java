/*
 * Per-UI session that tracks the Asterisk configuration model of one core server. startup checks
 * the rootUI and coreServer properties and listens on the communication module for that server's
 * configuration model collection. When the collection arrives, the session listens inside it for
 * the Asterisk model. When that model arrives, the session stores it and raises a waitable flag,
 * which the timed getter blocks on. Removing either model clears the reference and lowers the
 * flag. shutdown removes the top-level listener using fields that only startup sets.
 */
package com.evleren.panel.admin.asterisk.session;

import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.session.AdministrationSession;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.model.ConfigurationModelCollection;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskAdministrationSession implements AdministrationSession, ModelClient.ModelListener
{

  private static final Logger logger =
      LoggerFactory.getLogger(AsteriskAdministrationSession.class);
  
  public static final String SESSION_NAME = 
      "com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession";

  private AdministrationRootUI rootUI;
  private CoreServerInstance coreServer;
  /**
   * True only while asteriskConfigurationModel holds a model, and used by the timed getter to
   * block until one arrives.
   */
  private final WaitableBoolean configurationModelAvailable  = new WaitableBoolean(false);
  private ConfigurationModelCollection configurationModels;
  private AsteriskConfigurationModel asteriskConfigurationModel;

  public void startup(Map<String, Object> properties)
  {
    Object rootUIObj = properties.get("rootUI");
    if (!(rootUIObj instanceof AdministrationRootUI))
    {
      throw new IllegalArgumentException("No AdministratorApplication provided.");
    }
    rootUI = (AdministrationRootUI)rootUIObj;
    
    logger.debug("{}: Starting AsteriskAdministrationSession.", rootUI);
    
    Object coreServerObj = properties.get("coreServer");
    if (!(coreServerObj instanceof CoreServerInstance))
    {
      throw new IllegalArgumentException("No CoreServerInstance provided.");
    }
    
    coreServer = (CoreServerInstance) coreServerObj;
    
    // The key ends in the core server id, so an id of 3 gives
    // "com.evleren.panel.server.core.config.model-3" and only that server's models arrive here.
    rootUI.
        getModule(CommunicationModule.class).
        addModelListener("com.evleren.panel.server.core.config.model-" + 
            coreServer.getId(), this);
  }

  public void shutdown()
  {
    // Builds the same key as startup so the same registration is removed, which requires startup
    // to have set rootUI and coreServer.
    rootUI.
    getModule(CommunicationModule.class).
    removeModelListener("com.evleren.panel.server.core.config.model-" + 
        coreServer.getId(), this);
  }
  
  @Override
  public void modelAvailable(String key, Model model)
  {
    // Widening to Object lets the type test compile regardless of how ConfigurationModelCollection
    // relates to Model.
    if ((Object) model instanceof ConfigurationModelCollection)
    {
      logger.debug("Registered CoreServerConfigurationModels");
      configurationModels = (ConfigurationModelCollection) (Object) model;
      // The Asterisk model's later arrival comes back through this same method and is handled by
      // the second branch.
      configurationModels.addModelListener(AsteriskConfigurationModel.class, this);
    }
    else if (model instanceof AsteriskConfigurationModel)
    {
      logger.debug("Registered AsteriskConfigurationModel");
      asteriskConfigurationModel = (AsteriskConfigurationModel)model;
      configurationModelAvailable.setValue(true);
    }
    else
    {
      logger.warn("Model registered of unknown type: {}", model);
    }
  }

  @Override
  public void modelUnavailable(String key, Model model)
  {
    if ((Object) model instanceof ConfigurationModelCollection)
    {
      logger.debug("Unregistered CoreServerConfigurationModels");
      // Losing the collection also drops the nested Asterisk model and lowers the flag, since that
      // model was obtained through the collection.
      configurationModels.removeModelListener(AsteriskConfigurationModel.class, this);
      configurationModels = null;
      asteriskConfigurationModel = null;
      configurationModelAvailable.setValue(false);
    }
    else if (model instanceof AsteriskConfigurationModel)
    {
      logger.debug("UnRegistered AsteriskConfigurationModel");
      asteriskConfigurationModel = null;
      configurationModelAvailable.setValue(false);
    }
    else
    {
      logger.warn("Model unregistered of unknown type: {}", model);
    }
  }
  
  public AsteriskConfigurationModel getConfigurationModel()
  {
    // Does not block: when no model is present it only logs a warning and returns null.
    if (!configurationModelAvailable.isTrue())
    {
      logger.warn("Configuration model not available, this will probably " +
          "cause a NullPointerException.");
    }
    
    return asteriskConfigurationModel;
  }
  
  public AsteriskConfigurationModel getConfigurationModel(long timeout)
  {
    try
    {
      // Waits up to the given timeout; after a timeout or an interruption the method still returns
      // whatever is stored, which may be null.
      configurationModelAvailable.waitUntilTrue(timeout);
    }
    catch (InterruptedException e)
    {
      logger.warn("InterruptedException waiting for AsteriskConfigurationModel: ", e);
    }
    
    return asteriskConfigurationModel;
  }

  public CoreServerInstance getCoreServer()
  {
    return coreServer;
  }

  public AdministrationRootUI getRootUI()
  {
    return rootUI;
  }

  

}
