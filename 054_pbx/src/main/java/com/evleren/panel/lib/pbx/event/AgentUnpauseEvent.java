package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Agent;

/**
 * Event produced by the core when an agent has been unpaused (via code or PBX interface) on the queue.
 */
public class AgentUnpauseEvent extends AgentEvent {

    private static final long serialVersionUID = -3276623145835267463L;

    /**
     * The type is fixed per subclass, so every unpause event carries "agentUnpause".
     */
    public AgentUnpauseEvent(String coreServerId, Agent agent) {
        super("agentUnpause", coreServerId, agent);
    }
}
