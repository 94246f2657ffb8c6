package com.evleren.panel.admin.service.permissions;

import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;

import java.util.Set;

/**
 * Acts as a base class for system defined permission types.
 * <p>
 * The key is used to build the i18n key for the permission type title.
 */
public class BasePermissionType implements PermissionType {

    /**
     * Prefix for title keys: key "foo" gives "com.evleren.panel.admin.permissions.foo.title".
     */
    public static final String I18N_KEY_PREFIX = "com.evleren.panel.admin.permissions.";

    private final String key;

    private final Group group;

    private final int sortOrder;

    private final Set<Class<? extends PermissionTarget>> validTargets;

    private final Type type;

    /**
     * Creates a new GENERAL type PermissionType.
     * 
     * @param key the unique key for this PermissionType.
     * @param group the Group this PermissionType belongs to.
     * @param sortOrder the sort order.
     * @param validTargets the non-null (but can be empty set) of valid PermissionTarget classes for
     *           this PermissionType.
     */
    public BasePermissionType(String key, Group group, int sortOrder,
            Set<Class<? extends PermissionTarget>> validTargets) {
        // Types built this way are GENERAL; the subclasses pass SELF or OWNED through the other
        // constructor.
        this(key, group, sortOrder, validTargets, Type.GENERAL);
    }

    /**
     * Creates a new PermissionType.
     * 
     * @param key the unique key for this PermissionType.
     * @param group the Group this PermissionType belongs to.
     * @param sortOrder the sort order.
     * @param validTargets the non-null (but can be empty set) of valid PermissionTarget classes for
     *           this PermissionType.
     * @param type the Type of permission type this is.
     */
    public BasePermissionType(String key, Group group, int sortOrder,
            Set<Class<? extends PermissionTarget>> validTargets, Type type) {
        this.key = key;
        this.group = group;
        // The set is kept as given, not copied, so whoever passed it and this type share the same
        // instance.
        this.validTargets = validTargets;
        this.sortOrder = sortOrder;
        this.type = type;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        return this.key;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public Group getGroup() {
        return this.group;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public String getTitleI18nKey() {
        // Built on each call from the key; a null key yields "...permissions.null.title".
        return I18N_KEY_PREFIX + this.key + ".title";
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public Set<Class<? extends PermissionTarget>> getValidTargets() {
        // Returns the stored set itself, so changes made through it alter this type's targets.
        return this.validTargets;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public int getSortOrder() {
        return this.sortOrder;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return this.type;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public int compareTo(PermissionType o) {
        // Ascending by sort order; a negative result places this type before the other.
        return this.getSortOrder() - o.getSortOrder();
    }

    @Override
    public String toString() {
        return "BasePermissionType [key=" + this.key + ", sortOrder=" + this.sortOrder + "]";
    }

}
