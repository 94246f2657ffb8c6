/*
 * Holds one named value of type T together with the model object that owns it. Changes to the
 * parent, name and value all fire property change events, and subclasses only fix T.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base class for call queue statistics.
 *
 * @param <T> The type of the statistic value.
 */
public abstract class Statistic<T> extends ModelObject {

    /**
     * Marked JsonIgnore, unlike name and value, and left null by the no-argument constructor.
     */
    @JsonIgnore
    private ModelObject parent;
    @IndexedCollection.Indexed(true)
    private String name;

    private T value;

    public Statistic() { }

    public Statistic(ModelObject parent, String name, T value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    public ModelObject getParent() {
        return parent;
    }

    public void setParent(ModelObject parent) {
        getPropertyChangeSupport().firePropertyChange("parent", this.parent, this.parent = parent);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        getPropertyChangeSupport().firePropertyChange("name", this.name, this.name = name);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // The event carries whatever T objects were held before and after; for TimeStatistic these
        // are boxed Long values.
        getPropertyChangeSupport().firePropertyChange("value", this.value, this.value = value);
    }

    // ------------------------------------< Object >----------------------------------------------------------------

    @Override
    public String toString() {
        // Leaves out the parent, so printing a statistic does not call the owner's toString.
        return "Statistic [name=" + name + ", value=" + value + "]";
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;
}
