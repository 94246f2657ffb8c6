/*
 * Marks user-group driver components and holds their factory name and the property keys that
 * BaseUserGroupDriver.startup reads.
 */
package com.evleren.panel.server.core.model.service;

public interface UserGroupDriver {

    public static final String FACTORY_NAME = "com.evleren.panel.server.core.factory.usergroup_driver";
    
    public static final String PARAM_NAME_CONFIG = "config";
    public static final String PARAM_NAME_LIVE = "live";
    
}
