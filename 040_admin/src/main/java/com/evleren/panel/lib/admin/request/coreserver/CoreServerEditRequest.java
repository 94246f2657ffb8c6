/*
 * Carries the core server instance that should be edited. The no-argument constructor leaves it
 * null, and the field has no setter.
 */
package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Request;

public class CoreServerEditRequest extends Request {

    private CoreServerInstance coreServerInstance;

    private static final long serialVersionUID = 1L;


    public CoreServerEditRequest() { }

    public CoreServerEditRequest(CoreServerInstance coreServerInstance) {
        this.coreServerInstance = coreServerInstance;
        // Only this constructor flags the request as an update, through the inherited setter.
        setUpdate(true);
    }

    public CoreServerInstance getCoreServerInstance() {
        return coreServerInstance;
    }

}
