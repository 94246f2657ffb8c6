/*
 * Base for originate requests, which start a call from a source extension on behalf of a user.
 * Subclasses add the destination or the item to play.
 */
package com.evleren.panel.lib.pbx.request.originate;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.Extension;

public class OriginateRequest extends PermissibleRequest {
	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that subclass toString methods can read it directly; it has no setter and is
	 * fixed at construction.
	 */
	protected String sourceExtensionId;

	public OriginateRequest() {
		super();
	}

	public OriginateRequest(User user, Extension sourceExtension) {
		super(user);
		this.sourceExtensionId = sourceExtension.getId();
	}

	public String getSourceExtensionId() {
		return sourceExtensionId;
	}
}
