package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Recording;

/**
 * get a token url to download voice call recordings
 */
public class RecordingTokenURLRequest extends RecordingRequest {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no params.
	 */
	public RecordingTokenURLRequest() {
		super();
	}

	/**
	 * Carries only the recording's pKey, like the delete request; the type alone tells the two
	 * apart.
	 */
	public RecordingTokenURLRequest(User requestingUser, Recording recording) {
		super(requestingUser, recording);
	}
}
