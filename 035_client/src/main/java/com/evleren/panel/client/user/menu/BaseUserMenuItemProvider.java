package com.evleren.panel.client.user.menu;

import com.evleren.panel.client.ClientRootUI;

import org.osgi.service.component.ComponentContext;

/**
 * Base class for providers created by the user menu's component factory tracker, one instance per
 * user menu module.
 */
public abstract class BaseUserMenuItemProvider implements UserMenuItemProvider {

	/**
	 * The root UI of the panel. 
	 */
	protected ClientRootUI rootUI;
	
	/**
	 * The user menu display to add menu items on. 
	 */
	protected UserMenuClientModule display;
	
	/**
	 * Initializes the user menu item provider. Saves the rootUI and display as protected
	 * fields.
	 * 
	 * If overriding this method, always call super.startup(context)!
	 * 
	 * @param context the component context containing properties from the service reference.
	 */
	public void startup(ComponentContext context) {
		Object rootUIObj = context.getProperties().get(PROPERTY_ROOT_UI);
		if (rootUIObj instanceof ClientRootUI) {
			rootUI = (ClientRootUI) rootUIObj;
		} else {
			throw new IllegalArgumentException("No root ui provided.");
		}
		
		Object displayObj = context.getProperties().get(PROPERTY_DISPLAY);
		if (displayObj instanceof UserMenuClientModule) {
			display  = (UserMenuClientModule) displayObj;
		} else {
			throw new IllegalArgumentException("No display provided.");
		}
	}
}
