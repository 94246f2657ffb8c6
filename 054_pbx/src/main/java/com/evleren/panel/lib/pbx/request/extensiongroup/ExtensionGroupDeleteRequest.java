/*
 * Carries a request to delete an extension group. It adds nothing to the parent, so the group's id
 * and the requesting user are its whole content.
 */
package com.evleren.panel.lib.pbx.request.extensiongroup;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;

public class ExtensionGroupDeleteRequest extends ExtensionGroupRequest {

	private static final long serialVersionUID = 1L;

	public ExtensionGroupDeleteRequest() {
		super();
	}

	public ExtensionGroupDeleteRequest(User requestingUser, ExtensionGroup extensionGroup) {
		super(requestingUser, extensionGroup);
	}
}
