/*
 * Base for form sections that edit one extension. Startup runs the parent setup first, then reads
 * the extension configuration from the component properties into a field that subclasses use.
 */
package com.evleren.panel.admin.asterisk.extension.service;

import com.evleren.panel.admin.asterisk.service.AsteriskFormSection;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskExtensionFormSection extends AsteriskFormSection {
    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.AsteriskExtensionFormSection";
    public static final String PROPERTY_EXT = "ext";

    protected AsteriskExtensionConfiguration ext;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);
        Object extObj = context.getProperties().get(PROPERTY_EXT);
        // A missing or wrongly typed "ext" value ends startup with IllegalStateException, so ext
        // is non-null once startup returns.
        if (!(extObj instanceof AsteriskExtensionConfiguration)) {
            throw new IllegalStateException("No AsteriskExtensionConfiguration provided.");
        }
        this.ext = (AsteriskExtensionConfiguration) extObj;
    }
}
