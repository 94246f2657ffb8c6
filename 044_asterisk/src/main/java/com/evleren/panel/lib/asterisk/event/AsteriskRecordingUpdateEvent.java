/*
 * Event pairing an updated recording with the string held as oldpKey, both fixed at construction.
 * The event keeps the two side by side and neither compares nor validates them.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.communication.event.Event;

public class AsteriskRecordingUpdateEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final AsteriskRecording asteriskRecording;
	private final String oldpKey;
	
	public AsteriskRecordingUpdateEvent(AsteriskRecording asteriskRecording, String oldpKey){
		this.asteriskRecording = asteriskRecording;
		this.oldpKey = oldpKey;
	}

	public String getOldpKey() {
		return oldpKey;
	}

	public AsteriskRecording getAsteriskRecording() {
		return asteriskRecording;
	}
}
