package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.communication.request.Request;

import java.util.Set;

/**
 * Carries the full list of voicemail agent identifiers a core server should use; identifiers
 * missing from it are dropped there.
 */
public class AsteriskVMAgentListEditRequest extends Request {

    private static final long serialVersionUID = 1L;

    private Set<String> agents;

    public AsteriskVMAgentListEditRequest() {
    }

    public AsteriskVMAgentListEditRequest(Set<String> agents) {
        this.agents = agents;
        setUpdate(true);
    }

    public Set<String> getAgents() {
        return agents;
    }

}
