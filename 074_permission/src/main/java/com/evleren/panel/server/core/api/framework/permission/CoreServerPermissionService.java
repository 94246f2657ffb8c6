/*
 * Extends the shared permission service with calls that record and remove a user's ownership of a
 * live permission target.
 */
package com.evleren.panel.server.core.api.framework.permission;

import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

public interface CoreServerPermissionService extends PermissionService {
    void registerOwnership(LivePermissionTarget target, User owner);

    void unregisterOwnership(LivePermissionTarget target, User owner);
}
