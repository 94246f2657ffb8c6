/*
 * Marks user driver components and names their factory plus the two property keys that
 * BaseUserDriver.startup reads.
 */
package com.evleren.panel.server.core.model.service;

public interface UserDriver {
    
    public static final String FACTORY_NAME = "com.evleren.panel.server.core.factory.user_driver";
    
    public static final String PARAM_NAME_CONFIG = "config";
    public static final String PARAM_NAME_LIVE = "live";
    
}
