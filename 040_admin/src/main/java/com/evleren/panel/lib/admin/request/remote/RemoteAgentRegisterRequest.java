/*
 * Carries the remote agent to register. The one-argument constructor also marks the request as
 * durable through the inherited setter.
 */
package com.evleren.panel.lib.admin.request.remote;

import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.lib.communication.request.Request;

/**
 * This request registers a remote agent.
 *
 */
public class RemoteAgentRegisterRequest extends Request {

    private RemoteAgent remoteAgent;

    private static final long serialVersionUID = 1L;


    public RemoteAgentRegisterRequest() { }

    public RemoteAgentRegisterRequest(RemoteAgent remoteAgent) {
        this.remoteAgent = remoteAgent;
        // setRemoteAgent does not touch durability, so a request created empty and then filled
        // through the setter is not marked durable here.
        this.setDurable(true);
    }

    public RemoteAgent getRemoteAgent() {
        return remoteAgent;
    }

    public void setRemoteAgent(RemoteAgent remoteAgent) {
        this.remoteAgent = remoteAgent;
    }

}
