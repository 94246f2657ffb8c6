/*
 * Carries a request to create an extension group, keeping the whole group object as well as the id
 * stored by the parent request. The no-argument constructor leaves both null.
 */
package com.evleren.panel.lib.pbx.request.extensiongroup;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;

public class ExtensionGroupCreateRequest extends ExtensionGroupRequest {

	private static final long serialVersionUID = 1L;

	public ExtensionGroupCreateRequest() {
		super();
	}

	public ExtensionGroupCreateRequest(User requestingUser, ExtensionGroup extensionGroup) {
		super(requestingUser, extensionGroup);
		newGroup = extensionGroup;
	}

	/**
	 * Set only by the two-argument constructor; the inherited setExtensionGroup updates the stored
	 * id alone.
	 */
	private ExtensionGroup newGroup;

	public ExtensionGroup getExtensionGroup() {
		return newGroup;
	}

}
