/*
 * Tells whether a license notification is allowed. The constructor always replaces the true
 * default of the allowed flag with its argument.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.communication.request.Reply;

public class LicenseNotificationAllowedReply extends Reply {

    private static final long serialVersionUID = 1L;

    private boolean allowed = true;


    public LicenseNotificationAllowedReply(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

}
