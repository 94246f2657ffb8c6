package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Request;

/**
 * A request to add a new core server instance.
 * 
 * Contains only the core server instance that should be added.
 * 
 * @see CoreServerAddReply
 */
public class CoreServerAddRequest extends Request {
    /**
     * Null until the setter is called when the no-arg constructor is used.
     */
    private CoreServerInstance coreServerInstance;

    private static final long serialVersionUID = 1L;


    /**
     * Leaves the instance null until setCoreServerInstance is called.
     */
    public CoreServerAddRequest() { }

    public CoreServerAddRequest(CoreServerInstance coreServerInstance) {
        this.coreServerInstance = coreServerInstance;
    }

    public CoreServerInstance getCoreServerInstance() {
        return coreServerInstance;
    }

    public void setCoreServerInstance(CoreServerInstance coreServerInstance) {
        this.coreServerInstance = coreServerInstance;
    }
}
