/*
 * Base class for user drivers: startup reads the "config" and "live" component properties, checks
 * their types and stores them in protected fields for subclasses, while shutdown does nothing.
 */
package com.evleren.panel.server.core.model.service;

import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.core.model.User;

import org.osgi.service.component.ComponentContext;

public class BaseUserDriver implements UserDriver {
    protected UserConfiguration config;
    protected User live;

    public void startup(ComponentContext cc) {

        Object o = cc.getProperties().get("config");

        // A missing key yields null, which fails instanceof, so an absent value and a wrongly
        // typed value both throw here.
        if (!(o instanceof UserConfiguration)) {
            throw new IllegalArgumentException("No UserConfiguration provided: " + o);
        }

        config = (UserConfiguration) o;

        o = cc.getProperties().get("live");

        if (!(o instanceof User)) {
            throw new IllegalArgumentException("No User provided: " + o);
        }

        live = (User) o;
    }

    public void shutdown(ComponentContext cc) {
    }
}
