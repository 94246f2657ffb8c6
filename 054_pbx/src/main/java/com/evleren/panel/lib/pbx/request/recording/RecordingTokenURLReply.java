package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Reply to a request for a token url to download a voice call recording
 *
 */
public class RecordingTokenURLReply extends PermissibleReply {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The token url we can use to download this recording
	 */
	private String tokenURL;

	/**
	 * Constructor with no params.
	 */
	public RecordingTokenURLReply() {
		super();
	}

	/**
	 * tokenURL is stored as given, even when allow is false.
	 */
	public RecordingTokenURLReply(boolean allow, String tokenURL) {
		super(allow);
		this.tokenURL = tokenURL;
	}
	
	/**
	 * @param error
	 *            the error
	 */
	public RecordingTokenURLReply(Exception error) {
		// tokenURL stays null for an error reply, as it does after the no-arg constructor.
		super(error);
	}

	public String getTokenURL() {
		return tokenURL;
	}

	public void setTokenURL(String tokenURL) {
		this.tokenURL = tokenURL;
	}
}
