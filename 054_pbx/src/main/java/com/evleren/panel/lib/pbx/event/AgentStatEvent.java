package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.Statistic;

/**
 * Event produced by the core when agent statistics become available for an agent on a queue.
 */
public class AgentStatEvent extends AgentEvent {

    private static final long serialVersionUID = 355683873037694417L;

    /**
     * Only the statistic's name and value are stored, not the Statistic object. stat must be
     * non-null.
     */
    public AgentStatEvent(String coreServerId, Agent agent, Statistic<?> stat) {
        super("agentStatistic", coreServerId, agent);
        this.properties.put("statistic", stat.getName());
        this.properties.put("value", stat.getValue());
    }

    public String getStatistic() {
        return (String) this.properties.get("statistic");
    }

    public void setStatistic(String statistic) {
        this.properties.put("statistic", statistic);
    }        

    /**
     * Returns the stored value as a String. A value of another type is converted with toString().
     */
    public String getValue() {
        Object value = this.properties.get("value");
        return value == null ? null : value.toString();
    }

    public void setValue(String value) {
        this.properties.put("value", value);
    }
}
