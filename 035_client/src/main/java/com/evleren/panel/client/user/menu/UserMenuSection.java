/*
 * Names a group of menu items; groups are ordered by sortOrder.
 */
package com.evleren.panel.client.user.menu;

public interface UserMenuSection {

	public String getName();
	public int getSortOrder();
}
