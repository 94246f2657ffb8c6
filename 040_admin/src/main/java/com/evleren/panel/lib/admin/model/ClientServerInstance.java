package com.evleren.panel.lib.admin.model;

import java.util.UUID;

public class ClientServerInstance extends OSGIBridgeServerInstance {

	/**
	 * @uml.property  name="serialVersionUID"
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor. Should not be used directly but only through serialization frameworks.
	 */
	public ClientServerInstance(){}
	
	/**
	 * Constructor.
	 * @param configPath Absolute config path.
	 * @param logPath Absolute log path.
	 */
	public ClientServerInstance(String configPath, String logPath) {
		// Passes a new random id and the fixed type name "client". No config ini parameters are
		// added.
		super(UUID.randomUUID().toString(),
				"client", configPath, logPath);
	}

}
