/*
 * Carries the core server instance and the license serial for an activation. Both are set once by
 * the public constructor and are read only through getters.
 */
package com.evleren.panel.lib.admin.request.license;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Request;

public class LicenseActivationRequest extends Request {

    private static final long serialVersionUID = 7681164967759631521L;

    private CoreServerInstance coreServerInstance;
    private String serial;
    private String bindTieBackId;


    /**
     * This constructor is protected, so only subclasses and code in the same package can create an
     * empty request.
     */
    protected LicenseActivationRequest() { }

    public LicenseActivationRequest(CoreServerInstance coreServerInstance, String serial) {
        this.coreServerInstance = coreServerInstance;
        this.serial = serial;
    }

    public CoreServerInstance getCoreServerInstance() {
        return coreServerInstance;
    }

    public String getSerial() {
        return serial;
    }

    public String getBindTieBackId() {
        return bindTieBackId;
    }

}
