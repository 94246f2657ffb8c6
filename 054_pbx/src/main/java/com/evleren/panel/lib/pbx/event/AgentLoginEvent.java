package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Agent;

/**
 * Event produced by the core when an agent logs on to the system.
 */
public class AgentLoginEvent extends AgentEvent {

    private static final long serialVersionUID = 7146451122045284959L;

    /**
     * The type is fixed per subclass, so every login event carries "agentLogin".
     */
    public AgentLoginEvent(String coreServerId, Agent agent) {
        super("agentLogin", coreServerId, agent);
    }
}
