/*
 * Dismisses a license notification for one admin configuration id. The permanent flag and the id
 * are set only through the constructor and have no setters.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.communication.request.Request;

public class LicenseNotificationDismissalRequest extends Request {

    private static final long serialVersionUID = 1L;

    private boolean permanent;
    private String adminConfigId;


    public LicenseNotificationDismissalRequest(boolean permanent, String adminConfigId) {
        this.permanent = permanent;
        this.adminConfigId = adminConfigId;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public String getAdminConfigId() {
        return adminConfigId;
    }
}
