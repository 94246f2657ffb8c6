/*
 * Base class for administration form sections. Each section is started with a root UI and a shared
 * field group read from its component properties, collects its widgets in a list, and sorts
 * against other sections by an abstract sort order.
 */
package com.evleren.panel.admin.service;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Component;
import com.evleren.panel.admin.AdministrationRootUI;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.ComponentContext;

public abstract class AbstractFormSection implements Comparable<AbstractFormSection> {

    public static final String PROPERTY_ROOT_UI = "rootUI";
    public static final String PROPERTY_FIELD_GROUP = "fieldGroup";
    public static final String TEXT_FIELD_WIDTH = "12em";

    protected AdministrationRootUI rootUI;
    protected FieldGroup fieldGroup;
    protected List<Component> components;

    public AbstractFormSection() {
        super();
        components = new ArrayList<>();
    }

    /**
     * Both properties must be present and of the right type, or IllegalArgumentException is
     * thrown; when only the field group is missing, rootUI has already been assigned.
     */
    public void startup(ComponentContext componentContext) {
        Object rootUIObj = componentContext.getProperties().get(PROPERTY_ROOT_UI);

        if (!(rootUIObj instanceof AdministrationRootUI)) {
            throw new IllegalArgumentException("No AdministrationRootUI provided.");
        }
        rootUI = (AdministrationRootUI) rootUIObj;

        Object fieldGroupObj = componentContext.getProperties().get(PROPERTY_FIELD_GROUP);
        if (!(fieldGroupObj instanceof FieldGroup)) {
            throw new IllegalArgumentException("No field group provided");
        }
        fieldGroup = (FieldGroup) fieldGroupObj;
    }

    public List<Component> getComponent() {
        // Returns the live list, so callers and subclasses see and change the same components.
        return components;
    }

    public abstract int getSortOrder();

    public void shutdown(ComponentContext componentContext) {
        // intended for overrides
    }

    @Override
    public final int compareTo(AbstractFormSection other) {
        // Sorts by ascending sort order; Integer.compareTo avoids the overflow that subtracting
        // the two values could cause.
        return new Integer(getSortOrder()).compareTo(other.getSortOrder());
    }
}
