/*
 * Creates a "queueStatistic" event naming one statistic of a queue together with its current
 * value.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;

public class QueueStatEvent extends QueueEvent {
	private static final long serialVersionUID = 475490798471405656L;

	public QueueStatEvent(String coreServerId, Queue queue, Statistic<?> statistic) {
		super("queueStatistic", coreServerId, queue);
		properties.put("statistic", statistic.getName());
		// Stored without conversion. getValue returns it as a String.
		properties.put("value", statistic.getValue());
	}

	public String getStatistic() {
		return (String) properties.get("statistic");
	}

	public void setStatistic(String statistic) {
		properties.put("statistic", statistic);
	}

	/**
	 * Converts whatever object is stored with toString. A number written by the constructor, such
	 * as 42, comes back as "42", and an absent value gives null.
	 */
	public String getValue() {
		Object value = properties.get("value");
		return value == null ? null : value.toString();
	}

	public void setValue(String value) {
		properties.put("value", value);
	}
}
