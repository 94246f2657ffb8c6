/*
 * Base provider that, when started, reads the root UI and preference display from its component
 * properties and keeps them in protected fields for subclasses.
 */
package com.evleren.panel.lib.client.preferences;

import com.evleren.panel.client.ClientRootUI;

import org.osgi.service.component.ComponentContext;

public class BaseClientPreferenceProvider implements ClientPreferenceProvider {

	protected ClientRootUI rootUI;
	protected ClientPreferenceDisplay display;
	
	public BaseClientPreferenceProvider() {
		super();
	}

	public void startup(ComponentContext cc) {
		// A missing value fails the instanceof check just as a wrong type does, so startup throws
		// IllegalArgumentException.
		Object object = cc.getProperties().get(PROPERTY_ROOT_UI);
		if (!(object instanceof ClientRootUI)) {
			throw new IllegalArgumentException("No root ui provided.");
		}
		rootUI = (ClientRootUI)object;
		// The display is read only after the root UI has been accepted.
		object = cc.getProperties().get(PROPERTY_DISPLAY);
		if (!(object instanceof ClientPreferenceDisplay)) {
			throw new IllegalArgumentException("No display provided.");
		}
		display = (ClientPreferenceDisplay)object;
	}

	public void shutdown(ComponentContext cc) {
	}
}
