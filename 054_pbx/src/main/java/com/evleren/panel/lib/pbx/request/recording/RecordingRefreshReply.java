/*
 * Answers a RecordingRefreshRequest with either the page of recordings or, through the Reply base,
 * the error that stopped it. After the error constructor, getRecordings returns null.
 */
package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.pbx.model.Recording;

import java.util.List;

public class RecordingRefreshReply extends Reply {

	private static final long serialVersionUID = 1L;

	private List<Recording> recordings;

	public RecordingRefreshReply(List<Recording> recordings) {
		super();
		this.recordings = recordings;
	}

	public RecordingRefreshReply(Exception error) {
		super(error);
	}

	public List<Recording> getRecordings() {
		return recordings;
	}
}
