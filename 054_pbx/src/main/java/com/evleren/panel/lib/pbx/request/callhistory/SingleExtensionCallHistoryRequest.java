package com.evleren.panel.lib.pbx.request.callhistory;

import com.evleren.panel.lib.communication.request.Request;

/**
 * Asks for the call history records of one extension, from index start to index end.
 */
public class SingleExtensionCallHistoryRequest extends Request {
	private static final long serialVersionUID = 1L;

	private String extension;
	private int start;
	private int end;

	public SingleExtensionCallHistoryRequest() {
		super();
	}

	public SingleExtensionCallHistoryRequest(String extension) {
		super();
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
