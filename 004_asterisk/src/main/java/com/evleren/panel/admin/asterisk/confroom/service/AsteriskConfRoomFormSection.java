/*
 * Base for form sections that edit one conference room. Startup runs the parent setup, then takes
 * the room configuration from the component properties and keeps it for subclasses, failing if it
 * is absent.
 */
package com.evleren.panel.admin.asterisk.confroom.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfRoomConfiguration;

import org.osgi.service.component.ComponentContext;

/**
 * Base class providing helper functionalities for AsteriskConfRoom config categories
 */
public abstract class AsteriskConfRoomFormSection extends AsteriskFormSection {

    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.AsteriskConfRoomFormSection";
    public static final String PROPERTY_CONF_ROOM = "confRoom";

    protected AsteriskConfRoomConfiguration confRoom;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        Object confRoomObj = context.getProperties().get(PROPERTY_CONF_ROOM);
        // The instanceof test also rejects null, so a missing "confRoom" property and a value of
        // another type both end startup with IllegalArgumentException.
        if (confRoomObj instanceof AsteriskConfRoomConfiguration) {
            this.confRoom = (AsteriskConfRoomConfiguration) confRoomObj;
        } else {
            throw new IllegalArgumentException("No AsteriskConfRoomConfiguration provided.");
        }
    }
}
