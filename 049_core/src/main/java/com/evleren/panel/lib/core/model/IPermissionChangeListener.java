package com.evleren.panel.lib.core.model;

/**
 * Listener to changes to the permission settings on a changed object
 * 
 */
public interface IPermissionChangeListener {

    /**
     * Invoked when a permission is changed on a model object
     * 
     * @param object
     *            model object to which the change applies
     * @param permission
     *            permission that is being checked
     * @param user
     *            user to which the permission setting relates
     * @param newValue
     *            new permission setting
     */
    void permissionChanged(Permissible object, String permission, User user, boolean newValue);
}
