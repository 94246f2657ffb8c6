/*
 * Asks whether a license notification is allowed for the admin configuration with the given id.
 * The id is set only at construction.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.communication.request.Request;

public class LicenseNotificationAllowedRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String adminConfigId;


    public LicenseNotificationAllowedRequest(final String adminConfigId) {
        this.adminConfigId = adminConfigId;
    }

    public String getAdminConfigId() {
        return adminConfigId;
    }
}
