package com.evleren.panel.lib.communication.event;

/**
 * Publishes events.
 *
 */

public interface EventPublisher {

	/**
	 * Send an event.
	 * 
	 * @param event The event you want to publish.
	 */
	void send(Event event);
}
