/*
 * Base request for extension-group operations, holding the requesting user through
 * PermissibleRequest and the group only by its id. Subclasses add the operation-specific data.
 */
package com.evleren.panel.lib.pbx.request.extensiongroup;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;

public class ExtensionGroupRequest extends PermissibleRequest {

	private static final long serialVersionUID = 1L;
	/**
	 * Only the id is kept, not the group object, so later changes to that object do not show here.
	 */
	private String extensionGroupId;

	public ExtensionGroupRequest() {
		super();
	}

	public ExtensionGroupRequest(User requestingUser, ExtensionGroup extensionGroup) {
		super(requestingUser);
		// A null group throws NullPointerException here, as it does in setExtensionGroup.
		this.extensionGroupId = extensionGroup.getId();
	}

	public String getExtensionGroupId() {
		return extensionGroupId;
	}

	public void setExtensionGroup(ExtensionGroup extensionGroup) {
		this.extensionGroupId = extensionGroup.getId();
	}

}
