/*
 * Supplies UserMenuItem defaults: no icon, empty description, always enabled, and ordering by
 * ascending sort order, so 10 sorts before 30.
 */
package com.evleren.panel.client.user.menu;

import com.vaadin.server.Resource;

public abstract class BaseUserMenuItem implements UserMenuItem {

	@Override
	public int compareTo(UserMenuItem o) {
		return getSortOrder() - o.getSortOrder();
	}
	
	@Override
	public Resource getIcon() {
		return null;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
