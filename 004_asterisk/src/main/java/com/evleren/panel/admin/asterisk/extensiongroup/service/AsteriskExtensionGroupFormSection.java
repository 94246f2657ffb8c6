/*
 * Base for form sections that edit one extension group. After the parent startup it pulls the
 * group configuration out of the component properties and stores it for subclasses.
 */
package com.evleren.panel.admin.asterisk.extensiongroup.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionGroupConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskExtensionGroupFormSection extends AsteriskFormSection {
    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.AsteriskExtensionGroupFormSection";
    public static final String PROPERTY_EXT_GROUP = "extGroup";

    protected AsteriskExtensionGroupConfiguration extGroup;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        Object extGroupObj = context.getProperties().get(PROPERTY_EXT_GROUP);
        // Null fails the instanceof test too, so an absent or mistyped "extGroup" property throws
        // IllegalStateException and extGroup is set only when the value is valid.
        if (!(extGroupObj instanceof AsteriskExtensionGroupConfiguration)) {
            throw new IllegalStateException("No AsteriskExtensionGroupConfiguration provided.");
        }
        this.extGroup = (AsteriskExtensionGroupConfiguration) extGroupObj;
    }
}
