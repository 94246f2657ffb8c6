/*
 * Event carrying a set of recordings to remove, held in a final field by reference. The set itself
 * stays mutable, so changes the caller makes after construction show through the getter.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.communication.event.Event;

import java.util.Set;

public class AsteriskRecordingRemoveEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final Set<AsteriskRecording> asteriskRecordings;
	
	public AsteriskRecordingRemoveEvent(Set<AsteriskRecording> asteriskRecordings){
		this.asteriskRecordings = asteriskRecordings;
	}
	
	public Set<AsteriskRecording> getAsteriskRecordings() {
		return asteriskRecordings;
	}
}
