package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Recording;

/**
 * A request to delete a voice call recording
 *
 */
public class RecordingDeleteRequest extends RecordingRequest {

	/**
	 * default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no params.
	 */
	public RecordingDeleteRequest() {
		super();
	}

	/**
	 * Only the recording's pKey travels with this request, taken by RecordingRequest.
	 */
	public RecordingDeleteRequest(User requestingUser, Recording recording) {
		super(requestingUser, recording);
	}
}
