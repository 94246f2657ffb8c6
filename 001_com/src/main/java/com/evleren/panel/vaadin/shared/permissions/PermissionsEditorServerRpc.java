package com.evleren.panel.vaadin.shared.permissions;

import com.vaadin.shared.communication.ServerRpc;

import java.util.List;

/**
 * Client-to-server calls of the permissions editor. Types are referred to by their identifier.
 */
public interface PermissionsEditorServerRpc extends ServerRpc {
	/**
	 * The user changed the policy or the exceptions of one type.
	 */
	void policyUpdated(String identifier, String policy, List<String> exceptions);

	/**
	 * The user set all the given types to one policy.
	 */
	void setAllTo(List<String> identifiers, String policy);
}
