/*
 * Plain bean with the same cancel, licensed-to and email fields as LicenseBindReply. It does not
 * extend Request and is filled in purely through setters.
 */
package com.evleren.panel.lib.admin.request.license;

public class RestLicenseBindRequest {

    private boolean cancel = false;

    private String licensedTo;
    private String email;


    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
