/*
 * Event carrying a set of recordings added together, along with a loading flag. Both are fixed by
 * the constructor and read back through getters, and the set is stored by reference without a null
 * check.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.communication.event.Event;

import java.util.Set;

public class AsteriskRecordingAddBatchEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final Set<AsteriskRecording> asteriskRecordings;
	/**
	 * Passed through unchanged; nothing in this event acts on the flag.
	 */
	private final boolean loading;

	public AsteriskRecordingAddBatchEvent(Set<AsteriskRecording> asteriskRecordings, boolean loading) {
		this.loading = loading;
		this.asteriskRecordings = asteriskRecordings;
	}

	public Set<AsteriskRecording> getAsteriskRecordings() {
		return asteriskRecordings;
	}

	public boolean isLoading() {
		return loading;
	}
}
