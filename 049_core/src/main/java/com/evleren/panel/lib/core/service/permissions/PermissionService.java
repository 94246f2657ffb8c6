/*
 * Declares permission checks for a user and key, optionally against a target, and registration of
 * callbacks that receive recomputed results through permissionModified.
 */
package com.evleren.panel.lib.core.service.permissions;

import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;

public interface PermissionService {
    
    /**
     * Receives the user, key, target and the newly computed allowed value each time the service
     * re-evaluates a registered permission.
     */
    public interface PermissionListener {
        public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target);
    }
    
    public boolean can(User user, String key);
    
    public boolean can(User user, String key, LivePermissionTarget target);
    
    public void addPermissionListener(User user, String key, PermissionListener listener);
    
    public void addPermissionListener(User user, String key, PermissionListener listener,
            LivePermissionTarget target);

    public void removePermissionListener(User user, String key, PermissionListener listener);

    public void removePermissionListener(User user, String key, PermissionListener listener, LivePermissionTarget target);

}
