/*
 * Base for form sections that edit one PBX server. After the parent startup it reads the server
 * configuration from the component properties and keeps it for subclasses, refusing to start
 * without it.
 */
package com.evleren.panel.admin.asterisk.pbxserver.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;

import org.osgi.service.component.ComponentContext;

/**
 * Base class providing helper functionalities for PBXServer config categories
 */
public abstract class PBXServerFormSection extends AsteriskFormSection {
    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.PBXServerFormSection";

    public static final String PROPERTY_PBX_SERVER = "pbxServer";

    protected AsteriskPbxServerConfiguration pbxServer;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        Object pbxServerObj = context.getProperties().get(PROPERTY_PBX_SERVER);
        // A null or wrongly typed "pbxServer" value throws IllegalArgumentException, so subclasses
        // can rely on pbxServer being set after startup.
        if (pbxServerObj instanceof AsteriskPbxServerConfiguration) {
            this.pbxServer = (AsteriskPbxServerConfiguration) pbxServerObj;
        } else {
            throw new IllegalArgumentException("No PBXServer provided.");
        }
    }
}
