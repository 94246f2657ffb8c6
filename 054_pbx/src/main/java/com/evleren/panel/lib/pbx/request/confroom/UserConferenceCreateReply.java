package com.evleren.panel.lib.pbx.request.confroom;

import com.evleren.panel.lib.core.request.PermissibleReply;

/**
 * Permission reply for creating a user conference, built empty, from an allowed flag or from an
 * exception, each passed straight to PermissibleReply.
 */
public class UserConferenceCreateReply extends PermissibleReply {
	private static final long serialVersionUID = 1L;

	public UserConferenceCreateReply() {
		super();
	}

	public UserConferenceCreateReply(boolean allowed) {
		super(allowed);
	}

	public UserConferenceCreateReply(Exception exception) {
		super(exception);
	}

}
