/*
 * Keeps license activation properties as key/value entries in one model and publishes that model
 * on a model server under a name ending in the core server id. setModelServer must run before
 * startup. Startup reads the id from bundle properties and publishes the model, and shutdown
 * unpublishes it under the same name. setProperty adds, updates or removes entries, and
 * getProperty reads them.
 */
package com.evleren.panel.server.core.license.activation.impl;

import com.evleren.panel.lib.communication.mtl.ModelServer;
import com.evleren.panel.lib.core.model.LicenseActivationProperty;
import com.evleren.panel.lib.core.model.LicenseActivationPropertyModel;
import com.evleren.panel.server.core.license.activation.LicenseActivationPropertyService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseActivationPropertyServiceImpl implements LicenseActivationPropertyService
{
  private static Logger logger = LoggerFactory.getLogger(LicenseActivationPropertyServiceImpl.class);
  /**
   * Read at startup and used in the published name and in log lines. It stays null if no id was
   * configured.
   */
  private String coreServerId;
  private ModelServer modelServer;

  private final LicenseActivationPropertyModel model = new LicenseActivationPropertyModel();

  public void startup(ComponentContext aComponentContext)
  {
    try
    {
      coreServerId = aComponentContext.getBundleContext().getProperty("com.evleren.panel.server.id");
      if (coreServerId == null)
      {
        // Caught by the catch below, so a missing id only logs an error and the model is never
        // published.
        throw new IllegalArgumentException("No core server id provided.");
      }

      logger.debug("Starting license activation property server coreServerId:{}", coreServerId);
      modelServer.publishModel(
          "com.evleren.panel.server.core.license.activation.properties." + coreServerId,
          model);
    }
    catch (Exception e)
    {
      logger.error("Failed to start the license activation property service", e);
    }
  }

  public void shutdown()
  {
    logger.debug("Stopping license activation property server coreServerId:{}", coreServerId);
    try
    {
      modelServer.unpublishModel(
          "com.evleren.panel.server.core.license.activation.properties." + coreServerId,
          model);
    }
    catch (Exception e)
    {
      logger.error("Failed to shutdown the license activation property service", e);
    }
  }

  public void setModelServer(ModelServer aModelServer)
  {
    modelServer = aModelServer;
  }

  /**
   * Synchronized so that the look-up and the add, remove or update that follows form one step for
   * concurrent callers.
   */
  @Override
  public synchronized void setProperty(String aKey, String aValue)
  {
    logger.debug("Setting license activation property coreServerId:{} key:{} value:{}",
        new Object[] { coreServerId, aKey, aValue });
    
    // A null result means the model holds no property for aKey.
    LicenseActivationProperty property = (LicenseActivationProperty) model.getProperties().get("key",
        aKey);
    if (property == null)
    {
      // Setting null on an absent key does nothing, so no entry is ever created with a null value.
      if (aValue == null)
        return;
      LicenseActivationProperty newProperty = new LicenseActivationProperty(aKey, aValue);
      model.addLicenseRequestProperty(newProperty);
    }
    else
    {
      // A null value removes an existing property
      if (aValue == null)
      {
        model.removeLicenseRequestProperty(property);
      }
      else
      {
        property.setValue(aValue);
      }
    }
  }

  @Override
  public String getProperty(String aKey)
  {
    LicenseActivationProperty property = (LicenseActivationProperty) model.getProperties().get("key",
        aKey);
    return property != null ? property.getValue() : null;
  }
}
