/*
 * Carries the remote agent to unregister, set by the constructor or the setter. Unlike
 * RemoteAgentRegisterRequest, the constructor does not mark the request as durable.
 */
package com.evleren.panel.lib.admin.request.remote;

import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.communication.request.Request;

public class RemoteAgentUnregisterRequest extends Request {

    private RemoteAgent remoteAgent;

    private static final long serialVersionUID = 1L;


    public RemoteAgentUnregisterRequest() { }

    /**
     * Stores the agent reference as given and sets no durability or update flag.
     */
    public RemoteAgentUnregisterRequest(RemoteAgent remoteAgent) {
        this.remoteAgent = remoteAgent;
    }

    public RemoteAgent getRemoteAgent() {
        return remoteAgent;
    }

    public void setRemoteAgent(RemoteAgent remoteAgent) {
        this.remoteAgent = remoteAgent;
    }

}
