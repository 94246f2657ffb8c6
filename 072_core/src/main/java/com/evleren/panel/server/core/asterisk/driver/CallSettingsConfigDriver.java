/*
 * Gives each user configuration added to the core server configuration model default call settings
 * when it has none. The constructor subscribes this object to the model's "user" collection, so
 * add events reach collectionChange, which passes the new configuration to addUserConfiguration.
 * There, a missing call-settings parameter is created with blind transfer, attached in memory, and
 * then saved through the configuration manager.
 */
package com.evleren.panel.server.core.asterisk.driver;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskUserCallSettingsConfig;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskUserCallSettingsEditRequest;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserConfigurationParameter;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSettingsConfigDriver implements CollectionChangeListener{

	private static final Logger logger = LoggerFactory.getLogger(UserDriver.class);

	private AsteriskDriver asteriskDriver;

	public CallSettingsConfigDriver(AsteriskDriver asteriskDriver) {
		this.asteriskDriver = asteriskDriver;  
		asteriskDriver
		.getAsteriskManager()
		.getCoreServerConfigurationModel()
		.addCollectionChangeListener("user", this);
	}

	private void addUserConfiguration(UserConfiguration userConfiguration){
		logger.debug("Adding user configuration {}", userConfiguration);
		// The parameter is found by its key property; null means the user has no call settings
		// yet, and existing settings are left untouched.
		UserConfigurationParameter userParam =
		userConfiguration
		.getParameters().get("key", 
				"com.evleren.panel.pbx.user.param.call_settings");
		if (userParam==null){
			AsteriskUserCallSettingsConfig asteriskCallSettings = 
			new AsteriskUserCallSettingsConfig(
				AsteriskUserCallSettingsConfig.TransferType.BLIND);
			//Create a new pbx param and set it to the user configuration
  		UserConfigurationParameter param = 
  			new UserConfigurationParameter(userConfiguration);
  	  param.setKey("com.evleren.panel.pbx.user.param.call_settings");
  	  param.setValue(asteriskCallSettings);
      userConfiguration.addParameter(param);
      //Save the call settings to the xml configuration file
      AsteriskUserCallSettingsEditRequest request = 
      	new AsteriskUserCallSettingsEditRequest(userConfiguration.getId(), 
      			asteriskCallSettings);
      // The save runs after the parameter is already attached, so if the reply carries an
      // exception the error is only logged and the in-memory default stays in place.
      Reply reply = asteriskDriver.getAsteriskManager()
      .getAsteriskConfigurationManager().handle(request);
      if (reply.getException()!=null){
      	logger.error("Failed to save call settings configuration xml", 
      			reply.getException());
      }
		}
	}
	
	@Override
	public void collectionChange(CollectionChangeEvent event) {
		// Only additions are handled; removals and any other event types are ignored.
		if (event.getType() == CollectionChangeEvent.Type.ADD){
			addUserConfiguration((UserConfiguration)event.getValue());
		}
	}
}
