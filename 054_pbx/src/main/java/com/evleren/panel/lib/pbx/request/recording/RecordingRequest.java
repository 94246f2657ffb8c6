package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.Recording;

public class RecordingRequest extends PermissibleRequest {

	/**
	 * default serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * the id of the recording for this request
	 */
	private String recordingId;

	/**
	 * Constructor with no params.
	 */
	public RecordingRequest() {
		super();
	}
	
	public RecordingRequest(User requestingUser, Recording recording) {
		super(requestingUser);
		// The recording id comes from getpKey(), not an id getter; a null recording throws
		// NullPointerException.
		this.recordingId = recording.getpKey();
	}

	public String getRecordingId() {
		return recordingId;
	}
	
	/**
	 * Replaces the stored id with this recording's pKey; the Recording itself is not kept.
	 */
	public void setRecording(Recording recording) {
		this.recordingId = recording.getpKey();
	}
	
}
