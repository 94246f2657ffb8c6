package com.evleren.panel.lib.admin.request.coreserver;

import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

/**
 * A request to delete all given core server instances.
 * 
 * Contains a set of core server instances that should be deleted.
 * 
 * @see CoreServerDeleteReply
 */
public class CoreServerDeleteRequest extends Request {
    /**
     * The caller's set is stored by reference, and duplicates follow CoreServerInstance equality.
     */
    private Set<CoreServerInstance> coreServerInstances;

    private static final long serialVersionUID = 1L;


    /**
     * Leaves the set null until setCoreServerInstances is called.
     */
    public CoreServerDeleteRequest() { }

    public CoreServerDeleteRequest(Set<CoreServerInstance> coreServerInstances) {
        this.coreServerInstances = coreServerInstances;
    }

    public Set<CoreServerInstance> getCoreServerInstances() {
        return coreServerInstances;
    }

    public void setCoreServerInstances(Set<CoreServerInstance> coreServerInstances) {
        this.coreServerInstances = coreServerInstances;
    }

}
