package com.evleren.panel.vaadin.shared.ui;

/**
 * One action button of a user component. The icon is the key under which the owning component
 * registered the icon resource; the component sets it.
 */
public class UserButtonItem extends UserComponentItem {
	private static final long serialVersionUID = 1L;

	private String icon;
	private String toolTip;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
		fireChanged();
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
		fireChanged();
	}
}
