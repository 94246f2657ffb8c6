package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.model.CoreServerConfigurationModel;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.RequestServer;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.util.Utilities;
import com.evleren.panel.lib.util.xml.XMLException;
import com.evleren.panel.lib.util.xml.XMLUtilities;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While started, this listens for configuration requests, for "user" and "userGroup" collection
 * changes and for "licenseInfo" property changes; stop() undoes each of these registrations.
 */
public class AsteriskConfigurationManager implements RequestServer.RequestListener, CollectionChangeListener, PropertyChangeListener
{
  private static Logger logger = LoggerFactory.getLogger(AsteriskConfigurationManager.class);
  
  private static final String CONFIG_FILENAME = "asterisk.xml";
  
  private final AsteriskManager asteriskManager;
  private final String serverId;
  private final AsteriskConfigurationModel configurationModel;
  private final CoreServerConfigurationModel coreServerConfigurationModel;
  
  /**
   * Null until start() loads the configuration file.
   */
  private Document xmlConfig;
  
  /**
   * Creates the manager with the default user status types.
   */
  public AsteriskConfigurationManager(AsteriskManager asteriskManager, String serverId)
  {
    logger.debug("Initializing AsteriskConfigurationManager");
    
    this.asteriskManager = asteriskManager;
    this.serverId = serverId;
    // The default status types (ids 0 to 5) are added to the model here, before start() reads
    // asterisk.xml.
    configurationModel = new AsteriskConfigurationModel(this.serverId);
    
    // Add the default AsteriskUserStatusTypeConfigDescriptors
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("unavailable", "", 0));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("available", "", 1));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("away", "", 2));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("xa", "", 3));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("chat", "", 4));
    configurationModel.addAsteriskUserStatusTypeConfigDescriptor(new AsteriskUserStatusTypeConfigDescriptor("dnd", "", 5));
    
    // Fetched once here, so start() and stop() add and remove listeners on the same model
    // instance.
    coreServerConfigurationModel = this.asteriskManager.getCoreServerConfigurationModel();
  }
  
  /**
   * Returns the configuration model
   */
  public AsteriskConfigurationModel getConfigurationModel() { return configurationModel; }
  
  /** Returns the CoreServerPbxModel 
   */
  private PBXModel getPbxModel() { return asteriskManager.getPbxModelService().getCoreServerPbxModel(); }
  
  /**
   * Synchronized with stop(), so registration and removal of the listeners never interleave. The
   * file is loaded, parsed and saved before any listener is registered or the model is published.
   */
  public synchronized void start() throws IOException, ValidityException, ParsingException, XMLException
  {
    logger.debug("Starting asterisk configuration manager.");
    
    // Read the configuration file (load or initialize as needed)
    File asteriskXML = new File(asteriskManager.getConfigPath() + File.separator + CONFIG_FILENAME);
    Utilities.checkAndWriteDefaultConfig(AsteriskConfigurationManager.class, asteriskXML, "/" + CONFIG_FILENAME);
    xmlConfig = XMLUtilities.loadXML(asteriskXML.getAbsolutePath());
    parseConfig();
    saveXmlConfiguration();
    
    // Generate the set of enabled PBXs
    updateEnabledPBXs();

    // Generate the set of enabled QueueConfigs
    updateEnabledQueues(); 
    
    // Watch for license info to be available
    asteriskManager.getCoreServerLicenseModel().addPropertyChangeListener("licenseInfo", this);
    
    // Publish the configuration model to the MTL
    logger.debug("Publishing asterisk configuration model to MTL.");
    // Runs after the enabled PBX and queue sets are generated, so the model is published with
    // them.
    asteriskManager.getCoreServerModelService().addConfigurationModel(configurationModel);
    
    // Watch for changes in the core configuration model
    coreServerConfigurationModel.addCollectionChangeListener("user", this);
    coreServerConfigurationModel.addCollectionChangeListener("userGroup", this);
    
    // Watch for requests
    asteriskManager.getRequestServer().registerRequestListener("com.evleren.panel.server.core.asterisk.config.request-" + serverId, this);
  }
  
  /**
   * Removes what start() added, with the configuration model withdrawn last.
   */
  public synchronized void stop()
  {
    logger.debug("Stopping asterisk configuration manager.");
    
    asteriskManager.getCoreServerLicenseModel().removePropertyChangeListener("licenseInfo", this);
    
    coreServerConfigurationModel.removeCollectionChangeListener("user", this);
    coreServerConfigurationModel.removeCollectionChangeListener("userGroup", this);
    // The request name must be built exactly as in start(), from the same serverId, or the
    // listener stays registered.
    asteriskManager.getRequestServer().unregisterRequestListener("com.evleren.panel.server.core.asterisk.config.request-" + serverId);
    asteriskManager.getCoreServerModelService().removeConfigurationModel(configurationModel);
  }
}
