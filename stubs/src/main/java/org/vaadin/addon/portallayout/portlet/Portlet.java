/*
 * Stand-in for the Portlet of the Vaadin 7 PortalLayout add-on, which no registry serves. Own
 * server-side code written from this program's callers: the settings of one component's portlet
 * frame in a portal layout.
 */
package org.vaadin.addon.portallayout.portlet;

import com.vaadin.ui.Component;

import java.io.Serializable;

public class Portlet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Component content;
	private boolean collapsible = true;
	private Component headerComponent;

	public Portlet(Component content) {
		this.content = content;
	}

	public Component getContent() {
		return content;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public Component getHeaderComponent() {
		return headerComponent;
	}

	/** A component shown in the portlet's header beside its caption. */
	public void setHeaderComponent(Component headerComponent) {
		this.headerComponent = headerComponent;
	}
}
