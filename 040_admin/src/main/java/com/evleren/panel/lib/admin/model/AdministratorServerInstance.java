package com.evleren.panel.lib.admin.model;

import java.util.UUID;

public class AdministratorServerInstance extends OSGIBridgeServerInstance {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor. Should not be used directly but only through serialization frameworks.
	 */
	public AdministratorServerInstance(){}
	
	/**
	 * Constructor.
	 * @param configPath Absolute config path.
	 * @param logPath Absolute log path.
	 */
	public AdministratorServerInstance(String configPath, String logPath){
		// Each construction gets a new random id.
		super(UUID.randomUUID().toString(),
				"administrator", configPath, logPath);
		// Passes the config path as a config ini parameter as well as to the superclass.
		setConfigIniParameter(
				new ServerInstanceParameter("com.evleren.panel.config.path", configPath));
	}
}
