/*
 * Keeps the permissions module's registered targets in step with the Asterisk configuration model.
 * Startup asks the model module to load that model and passes this module along for the model
 * callbacks. When modelAvailable runs, it registers every extension, queue, parking lot and conf
 * room as a permission target and subscribes to changes in those four collections, so
 * collectionChange can register or unregister single items afterwards. modelUnavailable undoes
 * both steps. The permissions field is first set in modelAvailable, so collectionChange and
 * modelUnavailable rely on modelAvailable having run before them.
 */
package com.evleren.panel.admin.asterisk.permissions;

import com.evleren.panel.admin.asterisk.model.AsteriskModelAdminModule;
import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.admin.permissions.PermissionsAdminModule;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskParkingLotConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueConfiguration;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskPermissionsAdminModule extends BaseAdministrationModule implements CollectionChangeListener,
    ModelClient.ModelListener
{

  private static final Logger logger = LoggerFactory.getLogger(AsteriskPermissionsAdminModule.class);

  public static final String FACTORY_NAME =
      "com.evleren.panel.admin.factory.admin_module.core_server.asterisk.permissions";

  /**
   * Null until modelAvailable runs, and both collectionChange and modelUnavailable dereference it
   * without a check.
   */
  private PermissionsAdminModule permissions;

  @Override
  public void startup(ComponentContext context)
  {
    logger.info("Starting up");
    super.startup(context);
    
    // Passes this module as the listener, so the model can be handed back through modelAvailable
    // and modelUnavailable.
    rootUI.getAdminModule(AsteriskModelAdminModule.class).loadAsteriskModel(this);
  }
  
  @Override
  public void shutdown(ComponentContext context)
  {
    logger.info("Shutting down");
    
    // Releases the model load made in startup before the base class shuts down, mirroring
    // startup's order in reverse.
    rootUI.getAdminModule(AsteriskModelAdminModule.class).unloadAsteriskModel(this);
    
    super.shutdown(context);
  }

  @Override
  public void modelAvailable(String key, Model model)
  {
    logger.debug("Asterisk model available, registering permissions.");
    final AsteriskConfigurationModel aModel = (AsteriskConfigurationModel)model;
    
    // Looked up only once the model exists rather than at startup, so the field stays null until
    // this point.
    permissions = rootUI.getAdminModule(PermissionsAdminModule.class);
    
    // The four collection names match the four collections registered below, so later additions
    // and removals in them reach collectionChange.
    aModel.addCollectionChangeListener("extension", this);
    aModel.addCollectionChangeListener("queue", this);
    aModel.addCollectionChangeListener("parkingLot", this);
    aModel.addCollectionChangeListener("confRoom", this);
    
    logger.debug("There are {} extensions to register", aModel.getExtensions().size());
    for (AsteriskExtensionConfiguration ext : aModel.getExtensions())
    {
      permissions.registerPermissionTarget(ext);
    }
    
    logger.debug("There are {} queues to register", aModel.getQueues().size());
    for (AsteriskQueueConfiguration queue : aModel.getQueues())
    {
      permissions.registerPermissionTarget(queue);
    }
    
    logger.debug("There are {} parking lots to register", aModel.getParkingLots().size());
    for (AsteriskParkingLotConfiguration lot : aModel.getParkingLots())
    {
      permissions.registerPermissionTarget(lot);
    }
    
    logger.debug("There are {} conf rooms to register", aModel.getConfRooms().size());
    for (AsteriskConfRoomConfiguration room : aModel.getConfRooms())
    {
      permissions.registerPermissionTarget(room);
    }
  }

  @Override
  public void modelUnavailable(String key, Model model)
  {
    logger.debug("Asterisk model unavailable, unregistering permissions.");
    final AsteriskConfigurationModel aModel = (AsteriskConfigurationModel)model;
    
    // Listeners are removed first, so no change events arrive while the existing items are being
    // unregistered.
    aModel.removeCollectionChangeListener("extension", this);
    aModel.removeCollectionChangeListener("queue", this);
    aModel.removeCollectionChangeListener("parkingLot", this);
    aModel.removeCollectionChangeListener("confRoom", this);
    
    for (AsteriskExtensionConfiguration ext : aModel.getExtensions())
    {
      permissions.unregisterPermissionTarget(ext);
    }
    
    for (AsteriskQueueConfiguration queue : aModel.getQueues())
    {
      permissions.unregisterPermissionTarget(queue);
    }
    
    for (AsteriskParkingLotConfiguration lot : aModel.getParkingLots())
    {
      permissions.unregisterPermissionTarget(lot);
    }
    
    for (AsteriskConfRoomConfiguration room : aModel.getConfRooms())
    {
      permissions.unregisterPermissionTarget(room);
    }
  }

  public void collectionChange(CollectionChangeEvent event)
  {
    // Any event type other than ADD is treated as a removal.
    if (event.getType() == CollectionChangeEvent.Type.ADD)
    {
      // The cast assumes every value in the four watched collections is a PermissionTarget; any
      // other value throws ClassCastException here.
      permissions.registerPermissionTarget((PermissionTarget)event.getValue());
    }
    else
    {
      permissions.unregisterPermissionTarget((PermissionTarget)event.getValue());
    }
  }

  public String getFactoryName()
  {
    return FACTORY_NAME;
  }

  public Class<? extends AdministrationModule> getClassReference()
  {
    // Returns the runtime class, so a subclass reports its own class rather than this one.
    return getClass();
  }

}
