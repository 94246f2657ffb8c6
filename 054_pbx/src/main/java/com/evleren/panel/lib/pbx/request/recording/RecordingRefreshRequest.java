/*
 * Carries a request for one page of recordings. All four fields are final and set only by the
 * constructor; there is no no-argument form, so every value must be known when the request is
 * made.
 */
package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Set;

/**
 * Get one page of the recordings of the given extensions from pbx
 */
public class RecordingRefreshRequest extends Request {

	private static final long serialVersionUID = 1L;

	private final Set<Extension> extensions;
	/**
	 * The order is a free string passed through unchecked; its meaning is left to the receiver.
	 */
	private final String order;
	private final int start;
	private final int count;

	public RecordingRefreshRequest(Set<Extension> extensions, String order, int start, int count) {
		super();
		this.extensions = extensions;
		this.order = order;
		this.start = start;
		this.count = count;
	}

	public Set<Extension> getExtensions() {
		return extensions;
	}

	public String getOrder() {
		return order;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}
}
