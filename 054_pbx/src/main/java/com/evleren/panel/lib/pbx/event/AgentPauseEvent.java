package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Agent;

/**
 * Event produced by the core when an agent has been paused (via code or PBX interface) on the queue.
 */
public class AgentPauseEvent extends AgentEvent {

    private static final long serialVersionUID = 1807776446554709988L;

    /**
     * The type is fixed per subclass, so every pause event carries "agentPause".
     */
    public AgentPauseEvent(String coreServerId, Agent agent) {
        super("agentPause", coreServerId, agent);
    }
}
