package com.evleren.panel.lib.communication.mtl.api;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a set of event names that may occur on objects of the given class.
 */
public class ModelObjectEventFilter extends ModelObject {

    private static final long serialVersionUID = 1L;

    /** The object class . */
    @IndexedCollection.Indexed
    private Class<?> objectClass;

    /** The event names. */
    private Set<String> eventNames;

    /** The object property filters. */
    private IndexedCollection<PropertyFilter> objectPropertyFilters;

    /**
     * Apply to all events on every object of the given class.
     * 
     * @param objectClass
     *            The object class to filter.
     */
    public ModelObjectEventFilter(Class<?> objectClass) {

        // Null event names stand for all events on the class, and null property filters for all
        // objects of it.
        init(objectClass, null, null);
    }

    /**
     * Apply to the given events on every object of the given class.
     * 
     * @param objectClass
     *            The object class to filter.
     * @param eventNames
     *            The event names to include.
     */
    public ModelObjectEventFilter(Class<?> objectClass, String[] eventNames) {

        // The names are copied into a new set, so later changes to the array do not reach the
        // filter, and duplicate names collapse to one. A null array fails here with a
        // NullPointerException.
        init(objectClass, new CopyOnWriteArraySet<String>(Arrays.asList(eventNames)), null);
    }

    /**
     * Apply to the given event on every object of the given class.
     * 
     * @param objectClass
     *            The object class to filter.
     * @param eventName
     *            The event name to include.
     */
    public ModelObjectEventFilter(Class<?> objectClass, String eventName) {

        Set<String> eventNames = new CopyOnWriteArraySet<String>();
        eventNames.add(eventName);
        init(objectClass, eventNames, null);
    }

    /**
     * Apply to objects that have the given property values.
     * 
     * @param objectClass
     *            The object class to filter.
     * @param eventName
     *            The event name to include.
     * @param objectPropertyFilters
     *            The property filters which only include objects that have the given properties.
     */
    public ModelObjectEventFilter(Class<?> objectClass, String eventName, IndexedCollection<PropertyFilter> objectPropertyFilters) {

        Set<String> eventNames = new CopyOnWriteArraySet<String>();
        eventNames.add(eventName);
        // The property filters are held by reference, not copied; changes made on the collection
        // show up in this filter.
        init(objectClass, eventNames, objectPropertyFilters);
    }

    /**
     * Init this.
     * 
     * @param objectClass
     *            The object class.
     * @param eventNames
     *            The event names.
     * @param objectPropertyFilters
     *            The property filters which only include objects that have the given properties.
     */
    private void init(Class<?> objectClass, Set<String> eventNames, IndexedCollection<PropertyFilter> objectPropertyFilters) {

        this.objectClass = objectClass;
        this.eventNames = eventNames;
        this.objectPropertyFilters = objectPropertyFilters;
    }

    /**
     * @return The object class.
     */
    public Class<?> getObjectClass() {

        return objectClass;
    }

    /**
     * @return The event names.
     */
    public Set<String> getEventNames() {

        return eventNames;
    }

    /**
     * @param eventNames
     *            The event names to set.
     */
    public void setEventNames(Set<String> eventNames) {

        // Stores the set by reference and fires no property change, unlike the PropertyFilter
        // setters; passing null widens the filter back to all events.
        this.eventNames = eventNames;
    }

    /**
     * Add an event name to filter to the set of event names.
     * 
     * @param eventName
     *            The event name to add.
     */
    public void addEventName(String eventName) {

        // Starting from null turns a filter for all events into one for this event only.
        if (eventNames == null) {

            eventNames = new CopyOnWriteArraySet<String>();
        }

        eventNames.add(eventName);
    }

    /**
     * Remove an event name from the set of event names.
     * 
     * @param eventName
     *            The event name to remove.
     */
    public void removeEventName(String eventName) {

        // An emptied set is kept rather than reset to null, so removing the last name does not
        // return the filter to the all-events state that null stands for.
        if (eventNames != null) {

            eventNames.remove(eventName);
        }
    }

    /**
     * @return the objectPropertyFilters
     */
    public IndexedCollection<PropertyFilter> getObjectPropertyFilters() {

        return objectPropertyFilters;
    }

    /**
     * @param objectPropertyFilters
     *            The objectPropertyFilters to set
     */
    public void setObjectPropertyFilter(IndexedCollection<PropertyFilter> objectPropertyFilters) {

        // Held by reference; no property change is fired.
        this.objectPropertyFilters = objectPropertyFilters;
    }

    /**
     * Add to objectPropertyFilters.
     * 
     * @param objectPropertyFilter
     *            The objectPropertyFilter to add
     */
    public void addObjectPropertyFilter(PropertyFilter objectPropertyFilter) {

        if (objectPropertyFilters == null) {

            // Created only on first add, which turns a filter for all objects into one restricted
            // by this property.
            objectPropertyFilters = new BaseIndexedCollection<PropertyFilter>(PropertyFilter.class);
        }

        objectPropertyFilters.add(objectPropertyFilter);
    }

    /**
     * Remove objectPropertyFilter.
     * 
     * @param objectPropertyFilter
     *            The objectPropertyFilter to remove.
     */
    public void removeObjectPropertyFilter(PropertyFilter objectPropertyFilter) {

        if (objectPropertyFilters != null) {

            objectPropertyFilters.remove(objectPropertyFilter);
        }
    }

    /**
     * Property-value pair.
     */
    public static class PropertyFilter extends ModelObject {

        /** Uid. */
        private static final long serialVersionUID = 441042409112175972L;

        /** The name of the property of the object. */
        @IndexedCollection.Indexed
        private String property;

        /** The value that the property must have. */
        @IndexedCollection.Indexed
        private Object value;

        /**
         * Create new filter.
         * 
         * @param property
         *            The property that the object must have.
         * @param value
         *            The value that the property must have.
         */
        public PropertyFilter(String property, Object value) {

            this.property = property;
            this.value = value;
        }

        /**
         * @return The property that the object must have.
         */
        public String getProperty() {

            return property;
        }

        /**
         * @return The value that the property must have.
         */
        public Object getValue() {

            return value;
        }
        
        /**
         * @param property
         *            The property to set
         */
        public void setProperty(String property) {

            // The old value is read before assignment so the event carries both;
            // PropertyChangeSupport fires nothing when old and new are equal and non-null.
            PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
            String old = this.property;
            this.property = property;
            propertyChangeSupport.firePropertyChange("property", old, property);
        }

        /**
         * @param value
         *            The value to set
         */
        public void setValue(Object value) {

            // Same order as setProperty; for an arbitrary value the no-fire check relies on that
            // value's equals method.
            PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
            Object old = this.value;
            this.value = value;
            propertyChangeSupport.firePropertyChange("value", old, value);
        }
    }
}
