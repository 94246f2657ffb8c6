/*
 * Asks that a text note be attached to a call segment for a user. CallSegmentRequest holds the
 * user and the segment; only the note is kept here.
 */
package com.evleren.panel.lib.pbx.request.callsegment;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;

public class SetCallNoteRequest extends CallSegmentRequest {

	private static final long serialVersionUID = 1L;

	private String note;

	public SetCallNoteRequest() {
		super();
	}

	public SetCallNoteRequest(User user, CallSegment callSegment, String note) {
		super(user, callSegment);
		this.note = note;
	}

	public String getNote() {
		return note;
	}
}
