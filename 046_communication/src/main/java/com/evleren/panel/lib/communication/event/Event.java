package com.evleren.panel.lib.communication.event;

/**
 * Event published on its own event id, through an {@link EventPublisher} or the event manager.
 */
public class Event extends com.evleren.panel.lib.communication.event.api.Event {
	private static final long serialVersionUID = 1L;

	/** id of the channel the event goes out on */
	private String eventId;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
