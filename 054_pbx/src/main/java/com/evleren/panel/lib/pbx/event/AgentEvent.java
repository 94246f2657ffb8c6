/*
 * Builds an event describing one agent's state on a queue by filling the inherited properties map
 * from the Agent at construction, with the queue part handled by the QueueEvent superclass through
 * agent.getQueue(). Each getter and setter reads or writes one map entry by its string key, so the
 * keys used in the constructor must match those in the accessors. A later change to the Agent does
 * not update the event unless a setter is called.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Iterator;

/**
 * Event produced by the core when the state of one of the agents is changed on one of the queues.
 */
public class AgentEvent extends QueueEvent {

    private static final long serialVersionUID = -8701744433839188476L;

    public AgentEvent(String type, String coreServerId, Agent agent) {
        super(type, coreServerId, agent.getQueue());
        this.properties.put("agentId", agent.getId());
        this.properties.put("agent", agent.getName());
        this.properties.put("state", agent.getState());
        Extension extension = agent.getExtension();
        // A missing extension gives null extensionId and extensionNumber instead of throwing, and
        // the user lookup below is then skipped as well.
        this.properties.put("extensionId", extension != null ? extension .getId() : null);
        this.properties.put("extensionNumber", extension != null ? extension.getExtensionNumber() : null);
        // only the first user of the extension is reported
        Iterator<User> users = (extension != null ? extension.getUsers().iterator() : null);
        // With no extension, or an extension with no users, userId and username are both stored as
        // null.
        User user = (users != null && users.hasNext() ? users.next() : null);
        this.properties.put("userId", user != null ? user.getId() : null);
        this.properties.put("username", user != null ? user.getUserName() : null);
    }

    public String getAgentId() {
        return (String) this.properties.get("agentId");
    }

    public void setAgentId(String agent) {
        this.properties.put("agentId", agent);
    }

    public String getExtensionId() {
        return (String) this.properties.get("extensionId");
    }

    /**
     * Stores its argument under "extensionId", the same key getExtensionId reads.
     */
    public void setExtensionId(String agent) {
        this.properties.put("extensionId", agent);
    }

    public String getAgent() {
        return (String) this.properties.get("agent");
    }

    public void setAgent(String agent) {
        this.properties.put("agent", agent);
    }

    public Agent.State getState() {
        // The cast expects the "state" entry to hold an Agent.State, so any other type put under
        // that key fails here with a ClassCastException.
        return (Agent.State) this.properties.get("state");
    }

    public void setState(Agent.State state) {
        this.properties.put("state", state);
    }

    public String getUserId() {
        return (String) this.properties.get("userId");
    }

    public void setUserId(String userId) {
        this.properties.put("userId", userId);
    }

    public String getUsername() {
        return (String) this.properties.get("username");
    }

    public void setUsername(String username) {
        this.properties.put("username", username);
    }
}
