package com.evleren.panel.admin.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

@SuppressWarnings("serial")
public class ContentComposite extends VerticalLayout {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public ContentComposite() {
		super();
		setImmediate(false);
		setMargin(false);
		setWidth("100%");
		setHeight("100%");
	}
	
	/**
	 * Opens the given component in the main content area. Will remove any
	 * components that were previously there.
	 * 
	 * @param component
	 *            The component to show
	 */
	public void openComponent(final Component component) {
		// Only one component is shown at a time. The previous one is removed before the new one is
		// added.
		removeAllComponents();
		addComponent(component);
	}
}
