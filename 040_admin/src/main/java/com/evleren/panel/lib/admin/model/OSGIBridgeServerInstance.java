/*
 * Adds nothing to SecureableServerInstance: both constructors pass straight through, and
 * CoreServerInstance extends this class.
 */
package com.evleren.panel.lib.admin.model;

public class OSGIBridgeServerInstance extends SecureableServerInstance {
    private static final long serialVersionUID = 1L;

    public OSGIBridgeServerInstance() {
	super();
    }

    public OSGIBridgeServerInstance(String id, String configSlug, String configPath, String logPath) {
	super(id, configSlug, configPath, logPath);
    }

}
