/*
 * Sends a user together with the full collection of extension configurations to associate with
 * that user, and marks it as an update. Both fields are set only by the two-argument constructor;
 * there are no setters.
 */
package com.evleren.panel.lib.admin.asterisk.request;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskExtensionConfiguration;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.communication.request.Request;

import java.util.Collection;

public class AsteriskUserExtensionAssociationEditRequest extends Request {

	private static final long serialVersionUID = 1521347504627090204L;

	private UserConfiguration user;
	private Collection<AsteriskExtensionConfiguration> extensions;

	public AsteriskUserExtensionAssociationEditRequest() {
	}

	/**
	 * The collection is kept as passed, not copied, and setUpdate(true) runs after both fields are
	 * stored.
	 */
	public AsteriskUserExtensionAssociationEditRequest(UserConfiguration user, Collection<AsteriskExtensionConfiguration> extensions) {
		this.user = user;
		this.extensions = extensions;
		setUpdate(true);
	}

	public UserConfiguration getUser() {
		return user;
	}

	public Collection<AsteriskExtensionConfiguration> getExtensions() {
		return extensions;
	}

}
