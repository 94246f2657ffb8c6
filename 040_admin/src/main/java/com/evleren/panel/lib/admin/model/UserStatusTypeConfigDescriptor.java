package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

/**
 * Describes a user status type.
 */
public class UserStatusTypeConfigDescriptor extends ModelObject
{
    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and have no setters. Writing them directly fires no property change
     * events.
     */
    @IndexedCollection.Indexed(true)
    public String identifier;
    public String i18nKey;
    /**
     * There is no no-argument constructor, so all three values are always supplied when one is
     * built.
     */
    public int sortOrder;

    /**
     * Create a new descriptor.
     *
     * @param identifier the identifier of the state
     * @param i18nKey    the i18n key for the name
     * @param sortOrder  the sort order
     */
    public UserStatusTypeConfigDescriptor(String identifier, String i18nKey, int sortOrder)
    {
        this.identifier = identifier;
        this.i18nKey = i18nKey;
        this.sortOrder = sortOrder;
    }

    /**
     * Return the identifier.
     *
     * @return the identifier
     */
    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Return the i18n key.
     *
     * @return the i18n key
     */
    public String getI18nKey()
    {
        return this.i18nKey;
    }

    /**
     * Return the sort order.
     *
     * @return the sort order
     */
    public int getSortOrder()
    {
        return this.sortOrder;
    }
}
