/*
 * Event wrapping one added recording, which is set once in the constructor and exposed read-only.
 * A null recording is stored without any check.
 */
package com.evleren.panel.lib.asterisk.event;

import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.communication.event.Event;

public class AsteriskRecordingAddEvent extends Event {

	private static final long serialVersionUID = 1L;
	private final AsteriskRecording asteriskRecording;
	
	public AsteriskRecordingAddEvent(AsteriskRecording asteriskRecording){
		this.asteriskRecording = asteriskRecording;
	}
	
	public AsteriskRecording getAsteriskRecording() {
		return asteriskRecording;
	}
}
