/*
 * A single preference: its category, the Vaadin component that edits it, a save action and an
 * ordering key.
 */
package com.evleren.panel.lib.client.preferences;

import com.vaadin.ui.Component;

public interface ClientPreference extends Comparable<ClientPreference> {

	ClientPreferenceCategory getCategory();
	Component getComponent();
	void save();
	
	int getSortOrder();
}
