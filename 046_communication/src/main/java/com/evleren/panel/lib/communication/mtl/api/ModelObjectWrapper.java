/*
 * Wraps one arbitrary object as a model object, so that replacing it fires an "object" property
 * change with old and new values.
 */
package com.evleren.panel.lib.communication.mtl.api;

import java.beans.PropertyChangeSupport;

public class ModelObjectWrapper<T> extends ModelObject {

    private static final long serialVersionUID = 1971762435264803102L;

    private T object;

    public ModelObjectWrapper() {}

    public ModelObjectWrapper(T object) {

        this.object = object;
    }

    /**
     * @return The object.
     */
    public T getObject() {

        return object;
    }

    /**
     * @param object
     *            The object to set.
     */
    public void setObject(T object) {

        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // Read before assignment so the event can report it; PropertyChangeSupport fires nothing
        // when old and new are equal and non-null.
        Object old = this.object;
        this.object = object;
        propertyChangeSupport.firePropertyChange("object", old, object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        // Gives "null" for an empty wrapper instead of throwing.
        return String.valueOf(this.object);
    }
}
