package com.evleren.panel.admin.coreserver.service;

import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.admin.model.CoreServerInstance;

import org.osgi.service.component.ComponentContext;

/**
 * Form section for core servers.
 */
public abstract class CoreServerFormSection extends AbstractFormSection {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Factory name. */
    public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.CoreServerFormSection";

    /** Component property key for the core server to be edited. */
    public static final String PROPERTY_CORE_SERVER = "coreServer";

    /** Component property key for whether the core server is new. */
    public static final String PROPERTY_IS_NEW = "isNew";

    /** Core server to be edited. */
    protected CoreServerInstance coreServer;

    /** Indicates whether the core server is new. */
    protected boolean isNew;

    @Override
    public void startup(ComponentContext context) {
        // The base startup runs first, before this class reads its own properties.
        super.startup(context);

        Object coreServerObj = context.getProperties().get(PROPERTY_CORE_SERVER);
        // instanceof also fails on a missing (null) property, so the section never starts without
        // a server.
        if (!(coreServerObj instanceof CoreServerInstance)) {
            throw new IllegalArgumentException("No CoreServerInstance provided.");
        }

        this.coreServer = (CoreServerInstance) coreServerObj;

        Object isNewObj = context.getProperties().get(PROPERTY_IS_NEW);
        // The flag must be a Boolean object; a string such as "true" is rejected.
        if (!(isNewObj instanceof Boolean)) {
            throw new IllegalArgumentException("No isNew flag provided.");
        }

        // Unboxing cannot throw here, because the instanceof check already excluded null.
        this.isNew = (Boolean) isNewObj;
    }

}
