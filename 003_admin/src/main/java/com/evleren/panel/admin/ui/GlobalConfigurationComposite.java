/*
 * Builds a full-size panel from the configuration sections of every provider registered on the
 * root UI, split into a left and a right column. The sections from all providers are merged into
 * one sorted set before any is laid out. Because of that merge, the order within a column follows
 * the sections' own ordering, not the order of the providers.
 */
package com.evleren.panel.admin.ui;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider;
import com.evleren.panel.admin.service.IGlobalConfigurationSectionProvider.GlobalConfigurationSection;

import java.util.Set;
import java.util.TreeSet;

public class GlobalConfigurationComposite extends Panel {
	private static final long serialVersionUID = 1L;
	
	public GlobalConfigurationComposite(final MainComposite mainComposite) {
		setSizeFull();
		
		HorizontalLayout mainLayout = new HorizontalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setMargin(new MarginInfo(true,false,true,false));
		mainLayout.setSpacing(true);
		mainLayout.setHeight(null);
		mainLayout.setWidth("100%");
		
		VerticalLayout leftSections = new VerticalLayout();
		leftSections.setSpacing(true);
		mainLayout.addComponent(leftSections);
		VerticalLayout rightSections = new VerticalLayout();
		rightSections.setSpacing(true);
		mainLayout.addComponent(rightSections);
		
		/* Build a set of sorted sections */
		Set<GlobalConfigurationSection> sections = new TreeSet<GlobalConfigurationSection>();
		
		for (IGlobalConfigurationSectionProvider extension : mainComposite.getRootUI().getGlobalConfigurationExtensions()) {
			// The TreeSet orders by GlobalConfigurationSection's compareTo; a section that
			// compares equal to one already added is dropped.
			sections.addAll(extension.getGlobalConfigurationSections(mainComposite.getRootUI()));
		}
		
		for (GlobalConfigurationSection section : sections) {
			// Any side other than LEFT goes to the right column.
			if (section.getSide() == GlobalConfigurationSection.Side.LEFT) {
				leftSections.addComponent(section);
			} else {
				rightSections.addComponent(section);
			}
		}
		
		setContent(mainLayout);
	}
}
