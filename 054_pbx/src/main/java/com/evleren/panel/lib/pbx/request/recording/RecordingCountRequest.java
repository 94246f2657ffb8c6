/*
 * Asks for the number of recordings across a set of extensions, which is fixed at construction
 * because the field is final.
 */
package com.evleren.panel.lib.pbx.request.recording;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Set;

/**
 * Get the number of recordings from pbx
 */
public class RecordingCountRequest extends Request {

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 1L;

	private final Set<Extension> extensions;

	public RecordingCountRequest(Set<Extension> extensions) {
		super();
		// The set is stored as passed, not copied, so later changes by the caller show through
		// getExtensions.
		this.extensions = extensions;
	}

	public Set<Extension> getExtensions() {
		return extensions;
	}
}
