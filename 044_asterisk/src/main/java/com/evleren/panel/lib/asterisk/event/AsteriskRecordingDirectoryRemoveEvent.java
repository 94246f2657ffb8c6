/*
 * Event naming a directory and an agent identifier, both fixed at construction and returned
 * unchanged by the getters. Neither string is checked for null or empty.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.communication.event.Event;

public class AsteriskRecordingDirectoryRemoveEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final String directory;
	private final String agentIdentifier;

	public AsteriskRecordingDirectoryRemoveEvent(String directory, String agentIdentifier) {
		this.directory = directory;
		this.agentIdentifier = agentIdentifier;
	}

	public String getDirectory() {
		return directory;
	}

	public String getAgentIdentifier() {
		return agentIdentifier;
	}
}
