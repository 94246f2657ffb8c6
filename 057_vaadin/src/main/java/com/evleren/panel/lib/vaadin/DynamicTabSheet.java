package com.evleren.panel.lib.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

/**
 * A tab sheet whose tabs are added, renamed, selected and closed while it is shown. Each dynamic
 * tab is known by its content component.
 */
public class DynamicTabSheet extends TabSheet {

	private static final long serialVersionUID = 1L;

	public TabSheet.Tab addDynamicTab(Component content, String caption) {
		return addTab(content, caption);
	}

	public TabSheet.Tab getDynamicTab(Component content) {
		return getTab(content);
	}

	public Component getSelectedDynamicTab() {
		return getSelectedTab();
	}

	public void setSelectedDynamicTab(Component content) {
		setSelectedTab(content);
	}

	public void removeDynamicTab(Component content) {
		removeComponent(content);
	}
}
