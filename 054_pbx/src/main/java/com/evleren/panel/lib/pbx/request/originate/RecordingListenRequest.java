/*
 * Asks to originate a call from a source extension that plays back a recording, chosen by the
 * recording's key.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Recording;

public class RecordingListenRequest extends OriginateRequest {
	private static final long serialVersionUID = 1L;

	private String recordingId;

	public RecordingListenRequest() {
		super();
	}

	public RecordingListenRequest(User user, Extension sourceExtension, Recording recording) {
		super(user, sourceExtension);
		// The recording is identified by getpKey, not getId as the other requests use; a null
		// recording throws NullPointerException.
		this.recordingId = recording.getpKey();
	}

	public String getRecordingId() {
		return recordingId;
	}

	/**
	 * Replaces the stored key, so the request can be built with the no-argument constructor and
	 * filled in afterwards.
	 */
	public void setRecording(Recording recording) {
		this.recordingId = recording.getpKey();
	}	
}
