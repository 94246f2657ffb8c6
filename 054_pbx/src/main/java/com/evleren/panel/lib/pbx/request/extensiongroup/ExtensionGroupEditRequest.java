/*
 * Carries a request to edit an extension group, keeping the whole edited group alongside the
 * inherited id.
 */
package com.evleren.panel.lib.pbx.request.extensiongroup;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;

public class ExtensionGroupEditRequest extends ExtensionGroupRequest {

	private static final long serialVersionUID = 1L;

	public ExtensionGroupEditRequest() {
		super();
	}

	public ExtensionGroupEditRequest(User requestingUser, ExtensionGroup extensionGroup) {
		super(requestingUser, extensionGroup);
		this.extensionGroup = extensionGroup;
		// Only the edit request calls the inherited setUpdate(true); the create and delete
		// constructors leave that setting untouched.
		setUpdate(true);
	}

	private ExtensionGroup extensionGroup;

	public ExtensionGroup getExtensionGroup() {
		return extensionGroup;
	}

}
