/*
 * Builds a two-column dashboard from the sections that every dashboard extension of the root UI
 * supplies, placing each section in the left or right column by its side. Sections are gathered in
 * a TreeSet, so they appear in their natural order, and a section that compares equal to one
 * already added is dropped.
 */
package com.evleren.panel.admin.ui;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.service.IDashboardSectionProvider;

import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class DashboardComposite extends CustomComponent {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Default constructor.
	 */
	public DashboardComposite(final MainComposite mainComposite) {
		super();
		
		final HorizontalLayout rootLayout = new HorizontalLayout();
		rootLayout.setImmediate(false);
		// MarginInfo takes top, right, bottom and left, so only the top and bottom edges get a
		// margin.
		rootLayout.setMargin(new MarginInfo(true, false, true, false));
		rootLayout.setSpacing(true);
		rootLayout.setSizeFull();
		final VerticalLayout leftSections = new VerticalLayout();
		rootLayout.addComponent(leftSections);
		final VerticalLayout rightSections = new VerticalLayout();
		rootLayout.addComponent(rightSections);
		
		setWidth("100.0%");
		setHeight("100.0%");
		
		// Load dashboard sections
		Set<IDashboardSectionProvider.DashboardSection> sections = new TreeSet<IDashboardSectionProvider.DashboardSection>();
		for (final IDashboardSectionProvider extension : mainComposite
				.getRootUI().getDashboardExtensions()) {
			sections.addAll(
					extension.getDashboardSections(mainComposite.getRootUI()));
		}
		for (final IDashboardSectionProvider.DashboardSection section : sections) {
			// Any side other than LEFT, including RIGHT, goes to the right column.
			if (section.getSide() == IDashboardSectionProvider.DashboardSection.Side.LEFT) {
				leftSections.addComponent(section);
			} else {
				rightSections.addComponent(section);
			}
		}
		setCompositionRoot(rootLayout);
	}
	
}
