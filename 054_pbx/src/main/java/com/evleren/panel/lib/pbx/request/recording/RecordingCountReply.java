/*
 * Carries the number of recordings back from the pbx, or an error in place of a count.
 */
package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.communication.request.Reply;

public class RecordingCountReply extends Reply {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Count of recordings for all extensions.
	 */
	private int count;

	public RecordingCountReply(int count) {
		super();
		this.count = count;
	}

	/**
	 * On this path count keeps its default of 0, so a zero count alone does not tell an error from
	 * an empty result.
	 */
	public RecordingCountReply(Exception error) {
		super(error);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
