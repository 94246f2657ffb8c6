/*
 * Base for administration menu items. startup takes the root UI from the component properties
 * under PROPERTY_ROOT_UI and throws if it is absent or of the wrong type. compareTo orders items
 * by ascending getSortOrder.
 */
package com.evleren.panel.admin.menu.service;

import com.evleren.panel.admin.AdministrationRootUI;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for menu items.
 */
public abstract class AbstractAdministrationMenuItem implements AdministrationMenuItem {

    /** Logger for this class. */
    public static final Logger logger = LoggerFactory.getLogger(AbstractAdministrationMenuItem.class);

    /** Administration root UI. */
    protected AdministrationRootUI rootUI;

    /**
     * @param context DS component context.
     */
    public void startup(ComponentContext context) {
        Object rootUIObj = context.getProperties().get(PROPERTY_ROOT_UI);
        // instanceof is false for null too, so a missing property throws just as a wrong type
        // does.
        if (!(rootUIObj instanceof AdministrationRootUI)) {
            throw new IllegalArgumentException("No AdministrationRootUI provided.");
        }

        this.rootUI = (AdministrationRootUI) rootUIObj;
    }

    /**
     * @param context DS component context.
     */
    public void shutdown(ComponentContext context) {
        // Nothing to do
    }

    @Override
    public int compareTo(AdministrationMenuItem other) {
        // Uses explicit comparisons instead of subtraction, so extreme sort orders cannot
        // overflow. For example, 5 against 10 gives -1, and equal orders give 0.
        if (this.getSortOrder() < other.getSortOrder()) {
            return -1;
        }

        if (this.getSortOrder() > other.getSortOrder()) {
            return 1;
        }

        return 0;
    }

}
