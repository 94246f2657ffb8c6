/*
 * Answers a license bind step with the name and email the license is bound to, or with a cancel
 * flag. All three are filled in by setters after construction.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.communication.request.Reply;

public class LicenseBindReply extends Reply {

    /**
     * The flag stays false until setCancel is called, so a reply from either constructor is not a
     * cancellation.
     */
    private boolean cancel = false;

    private String licensedTo;
    private String email;

    private static final long serialVersionUID = 1L;


    public LicenseBindReply() { }

    public LicenseBindReply(Exception exception) {
        super(exception);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public String getEmail() {
        return email;
    }

}
