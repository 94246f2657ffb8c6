/*
 * Describes one menu entry: its section, sort position, icon, text, description, enabled flag and
 * click action.
 */
package com.evleren.panel.client.user.menu;

import com.vaadin.server.Resource;

public interface UserMenuItem extends Comparable<UserMenuItem> {

	public int getSortOrder();
	public UserMenuSection getMenuSection();
	public Resource getIcon();
	public String getText();
	public String getDescription();
	public boolean isEnabled();
	public void onClick();
}
