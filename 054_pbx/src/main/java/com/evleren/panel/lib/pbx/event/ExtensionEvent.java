/*
 * Base for events about a single extension on a core server. The constructor copies the
 * extension's id, number and first user into the inherited properties map, and the accessors read
 * or overwrite those four keys.
 */
package com.evleren.panel.lib.pbx.event;

import com.evleren.panel.lib.core.event.CoreServerEvent;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;

import java.util.Iterator;

public abstract class ExtensionEvent extends CoreServerEvent {
	private static final long serialVersionUID = 9132309214942287458L;

	/**
	 * A null extension is accepted and leaves all four keys null, so the getters then return null.
	 */
	public ExtensionEvent(String type, String coreServerId, Extension extension) {
		super(type, coreServerId);
		properties.put("extensionId", (extension != null ? extension.getId() : null));
		properties.put("extensionNumber", (extension != null ? extension.getExtensionNumber() : null));
		// Only the first user yielded by getUsers is kept; with no users, userId and username stay
		// null.
		Iterator<User> extUsers = extension != null ? extension.getUsers().iterator() : null;
		User user = (extUsers != null && extUsers.hasNext() ? extUsers.next() : null);
		properties.put("userId", (user != null ? user.getId() : null));
		properties.put("username", (user != null ? user.getUserName() : null));
	}

	public String getExtensionId() {
		return (String) properties.get("extensionId");
	}

	public void setExtensionId(String extensionId) {
		properties.put("extensionId", extensionId);
	}

	public String getExtensionNumber() {
		return (String) properties.get("extensionNumber");
	}

	public void setExtensionNumber(String extensionNumber) {
		properties.put("extensionNumber", extensionNumber);
	}

	public String getUserId() {
		return (String) properties.get("userId");
	}

	public void setUserId(String userId) {
		properties.put("userId", userId);
	}

	public String getUsername() {
		return (String) properties.get("username");
	}

	public void setUsername(String username) {
		properties.put("username", username);
	}
}
