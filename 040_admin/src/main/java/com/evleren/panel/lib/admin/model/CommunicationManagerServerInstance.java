package com.evleren.panel.lib.admin.model;

import java.util.UUID;

public class CommunicationManagerServerInstance extends OSGIBridgeServerInstance {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default constructor. Should not be used directly but only through serialization frameworks.
	 */
	public CommunicationManagerServerInstance(){}
	
	/**
	 * Constructor.
	 * @param configPath Absolute config path.
	 * @param logPath Absolute log path.
	 */
	public CommunicationManagerServerInstance(String configPath, String logPath){
		// Each instance gets a new random id. The type name "communication_manager" is fixed, and
		// no config ini parameters are added here.
		super(UUID.randomUUID().toString(),
				"communication_manager", configPath, logPath);		
	}
}
