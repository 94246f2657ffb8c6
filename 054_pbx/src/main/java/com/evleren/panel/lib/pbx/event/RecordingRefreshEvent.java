/*
 * Carries a set of extension strings and a refresh flag in final fields. The set reference is
 * stored as passed, with no null check.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.communication.event.Event;

import java.util.Set;

public class RecordingRefreshEvent extends Event {
	private static final long serialVersionUID = 1L;

	private final Set<String> extensions;

	private final boolean refresh;

	public RecordingRefreshEvent(final Set<String> extensions, final boolean refresh) {
		super();
		this.extensions = extensions;
		this.refresh = refresh;
	}

	public Set<String> getExtensions() {
		return extensions;
	}

	public boolean isRefresh() {
		return refresh;
	}
}
