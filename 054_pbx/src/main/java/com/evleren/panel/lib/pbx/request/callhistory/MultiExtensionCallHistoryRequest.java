package com.evleren.panel.lib.pbx.request.callhistory;

import com.evleren.panel.lib.communication.request.Request;

/**
 * Asks for the call history records of several extensions, from index start to index end.
 */
public class MultiExtensionCallHistoryRequest extends Request {
	private static final long serialVersionUID = 1L;

	private String[] extensions;
	private int start;
	private int end;

	public MultiExtensionCallHistoryRequest() {
		super();
	}

	public MultiExtensionCallHistoryRequest(String[] extensions) {
		super();
		this.extensions = extensions;
	}

	public String[] getExtensions() {
		return extensions;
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
