package com.evleren.panel.vaadin.shared.ui;

/**
 * One account in the account popup of a user component: a name and the account type shown beside
 * it.
 */
public class UserAccountPopupItem extends UserComponentItem {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String type = "";

	public UserAccountPopupItem() {
	}

	public UserAccountPopupItem(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		fireChanged();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		fireChanged();
	}
}
