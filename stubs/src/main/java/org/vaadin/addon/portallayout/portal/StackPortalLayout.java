/*
 * Stand-in for the StackPortalLayout of the Vaadin 7 PortalLayout add-on, which no registry
 * serves. Own server-side code written from this program's callers: a vertical stack of
 * components, each with its portlet; a component that another portal layout takes is reported to
 * onTheft before it leaves.
 */
package org.vaadin.addon.portallayout.portal;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

import org.vaadin.addon.portallayout.portlet.Portlet;

public class StackPortalLayout extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	private final Map<Component, Portlet> portlets = new HashMap<Component, Portlet>();

	/**
	 * The portlet of the component, which is added to this layout first if it is not in it yet.
	 */
	public Portlet portletFor(Component component) {
		if (component.getParent() != this) {
			addComponent(component);
		}
		Portlet portlet = portlets.get(component);
		if (portlet == null) {
			portlet = new Portlet(component);
			portlets.put(component, portlet);
		}
		return portlet;
	}

	@Override
	public void addComponent(Component component) {
		if (component.getParent() instanceof StackPortalLayout && component.getParent() != this) {
			((StackPortalLayout) component.getParent()).onTheft(component);
		}
		super.addComponent(component);
	}

	@Override
	public void removeComponent(Component component) {
		portlets.remove(component);
		super.removeComponent(component);
	}

	/** The place of the component in the stack, from 0; -1 if it is not here. */
	public int getComponentPosition(Component component) {
		return getComponentIndex(component);
	}

	/**
	 * Called when another portal layout takes one of this layout's components, before it is
	 * removed from here.
	 */
	protected void onTheft(Component component) {
	}
}
