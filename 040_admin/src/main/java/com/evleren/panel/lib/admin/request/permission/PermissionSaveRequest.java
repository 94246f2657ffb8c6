/*
 * Saves a collection of permission configurations for one subject id. Both values are final and
 * set only by the constructor, and the collection reference is stored as given.
 */
package com.evleren.panel.lib.admin.request.permission;

import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Collection;

public class PermissionSaveRequest extends Request {

    private static final long serialVersionUID = 5704894264709021986L;

    private final String subjectId;
    private final Collection<PermissionConfig> permissions;


    public PermissionSaveRequest(String subjectId, Collection<PermissionConfig> permissions) {
        this.subjectId = subjectId;
        this.permissions = permissions;
        // Marks the request as an update through the inherited setter, as CoreServerEditRequest
        // does for edits.
        this.setUpdate(true);
    }

    public String getSubjectId() {
        return subjectId;
    }

    public Collection<PermissionConfig> getPermissions() {
        return permissions;
    }
}
