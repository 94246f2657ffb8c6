/*
 * Group counterpart of BaseUserDriver: startup takes "config" and "live" from the component
 * properties, rejects missing or wrongly typed values with IllegalArgumentException, and keeps
 * them for subclasses.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.core.model.UserGroup;

import org.osgi.service.component.ComponentContext;

public class BaseUserGroupDriver implements UserGroupDriver {
    protected UserGroupConfiguration config;
    protected UserGroup live;

    public void startup(ComponentContext cc) {

        // Keys match UserGroupDriver.PARAM_NAME_CONFIG and PARAM_NAME_LIVE; config is checked
        // first, so a bad config throws before live is read.
        Object o = cc.getProperties().get("config");

        if (!(o instanceof UserGroupConfiguration)) {
            throw new IllegalArgumentException("No UserGroupConfiguration provided: " + o);
        }

        config = (UserGroupConfiguration) o;

        o = cc.getProperties().get("live");

        if (!(o instanceof UserGroup)) {
            throw new IllegalArgumentException("No User provided: " + o);
        }

        live = (UserGroup) o;
    }

    public void shutdown(ComponentContext cc) {
    }
}
