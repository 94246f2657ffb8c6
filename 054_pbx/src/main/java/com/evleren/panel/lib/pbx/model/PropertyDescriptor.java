/*
 * Describes one property by its id, value type, display name, translation key and priority, and
 * orders descriptors by priority. Every setter fires a property change carrying the old and new
 * value. The five-argument constructor assigns all fields directly, so no events fire during
 * construction.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class PropertyDescriptor extends ModelObject implements Comparable<PropertyDescriptor> {

    @IndexedCollection.Indexed(true)
    private String propertyId;
    private String displayName;
    private String i18nKey;
    private Class<?> type;
    /**
     * Stays -1 when the no-argument constructor is used, which sorts ahead of any non-negative
     * priority under compareTo.
     */
    private int priority = -1;

    public PropertyDescriptor() { }

    public PropertyDescriptor(String propertyId, Class<?> type, String displayName, String i18nKey, int priority) {
       this.propertyId = propertyId;
       this.type = type;
       this.displayName = displayName;
       this.i18nKey = i18nKey;
       this.priority = priority;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        getPropertyChangeSupport().firePropertyChange("i18nKey", this.i18nKey, this.i18nKey = i18nKey);
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        getPropertyChangeSupport().firePropertyChange("propertyId", this.propertyId, this.propertyId = propertyId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getPropertyChangeSupport().firePropertyChange("displayName", this.displayName, this.displayName = displayName);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        getPropertyChangeSupport().firePropertyChange("priority", this.priority, this.priority = priority);
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        getPropertyChangeSupport().firePropertyChange("type", this.type, this.type = type);
    }

    // ------------------------------------< Comparable<PropertyDescriptor> >----------------------------------------

    @Override
    public int compareTo(PropertyDescriptor other) {
        // Orders ascending by priority: priority 1 compared with priority 5 gives a negative
        // result, so it comes first. Equal priorities compare as 0 even when the ids differ, and a
        // null argument throws NullPointerException.
        return new Integer(priority).compareTo(new Integer(other.getPriority()));
    }
    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;
}
