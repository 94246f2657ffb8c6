/*
 * Checks that an agent statistic event reports an integer statistic's value in string form: a
 * count of 3 comes back as "3".
 */
package com.evleren.panel.lib.pbx.event;

import static org.junit.Assert.assertEquals;

import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.IntegerStatistic;
import com.evleren.panel.lib.pbx.model.Queue;

import org.junit.Test;

public class AgentStatEventTest {

    @Test
    public void numericStatisticValueIsReadBack() {
        Agent agent = new Agent(false, false, null);
        agent.setQueue(new Queue("Sales", "sales", "q1", "600"));
        AgentStatEvent event = new AgentStatEvent("core1", agent, new IntegerStatistic(agent, "callsTaken", 3));
        assertEquals("3", event.getValue());
    }
}
