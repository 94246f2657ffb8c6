/*
 * A LicenseActivationRequest that also carries the name and e-mail address the license is bound
 * to, plus rebind, rebind-day and timeout settings. Everything apart from the parent's core server
 * and serial is set through setters after construction.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.admin.model.CoreServerInstance;

/**
 * An activation request that carries the name and e-mail address the license is bound to.
 */
public class LicenseBindRequest extends LicenseActivationRequest {

    private static final long serialVersionUID = 1L;

    private LicenseActivationRequest licenseActivationRequest;
    private boolean rebind;
    private int rebindDays;
    private long timeout;
    private String name;
    private String email;


    /**
     * Leaves every field at its default: null, false or 0.
     */
    public LicenseBindRequest() { }

    /**
     * Only the core server and serial go to the parent; the other fields still need their setters.
     */
    public LicenseBindRequest(CoreServerInstance coreServerInstance, String serial) {
        super(coreServerInstance, serial);
    }

    public void setLicenseActivationRequest(LicenseActivationRequest licenseActivationRequest) {
        this.licenseActivationRequest = licenseActivationRequest;
    }

    public void setRebind(boolean rebind) {
        this.rebind = rebind;
    }

    public void setRebindDays(int rebindDays) {
        this.rebindDays = rebindDays;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
