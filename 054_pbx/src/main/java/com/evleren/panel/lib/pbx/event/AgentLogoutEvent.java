package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Agent;

/**
 * Event produced by the core when an agent logs out of the system.
 */
public class AgentLogoutEvent extends AgentEvent {

    private static final long serialVersionUID = -1907108749475093239L;

    /**
     * The type is fixed per subclass, so every logout event carries "agentLogout".
     */
    public AgentLogoutEvent(String coreServerId, Agent agent) {
        super("agentLogout", coreServerId, agent);
    }
}
