/*
 * Model holding one indexed collection of license activation properties. addLicenseRequestProperty
 * inserts a property and then fires an ADD collection-change event named "property".
 * removeLicenseRequestProperty removes a property and fires REMOVE, but only when an entry with
 * the same "id" is indexed.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.Model;

/**
 * LicenseActivationPropertyModel.java
 * 
 * License activation property data model.
 *
 */
public class LicenseActivationPropertyModel extends Model
{
    private static final long serialVersionUID = -8095451787841311726L;
    /**
     * Created once in the constructor and returned live by getProperties; edits made directly on
     * it fire no event from this model.
     */
    private final BaseIndexedCollection<LicenseActivationProperty> properties;

    /**
     * LicenseActivationPropertyModel ctor.
     */
    public LicenseActivationPropertyModel()
    {
        properties = new BaseIndexedCollection<LicenseActivationProperty>(LicenseActivationProperty.class);
    }

    /** @return Properties collection. */
    public IndexedCollection<LicenseActivationProperty> getProperties()
    {
        return properties;
    }


    /** @param property Property to add. */
    public void addLicenseRequestProperty(LicenseActivationProperty property)
    {
        properties.add(property);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "property", property);
    }

    
    /** @param property Property to remove. */
    public void removeLicenseRequestProperty(LicenseActivationProperty property)
    {
        // The event carries the return value of remove; if the id is absent, the collection is
        // left unchanged and no event fires.
        if (properties.containsIndex("id", property.getId()))
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "property", properties.remove(property));
    }
}
