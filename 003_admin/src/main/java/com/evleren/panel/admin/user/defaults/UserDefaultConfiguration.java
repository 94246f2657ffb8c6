/*
 * Abstract base for one row of a user's default settings. startup reads the root UI and the user
 * from the component properties and throws IllegalArgumentException if either is missing or of
 * another type; subclasses supply the row component, saving and a sort order.
 */
package com.evleren.panel.admin.user.defaults;

import com.vaadin.ui.Component;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.UserConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class UserDefaultConfiguration implements Comparable<UserDefaultConfiguration> {
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.UserDefaultConfiguration";
	public static final String PROPERTY_ROOT_UI = "rootUI";
	public static final String PROPERTY_USER = "user";

	protected AdministrationRootUI rootUI;
	protected UserConfiguration user;

	public UserDefaultConfiguration() {
	}
	
	public void startup(ComponentContext context) {
		Object rootUIObj = context.getProperties().get(PROPERTY_ROOT_UI);
		if (rootUIObj instanceof AdministrationRootUI) {
			rootUI = (AdministrationRootUI) rootUIObj;
		} else {
			throw new IllegalArgumentException("No AdministrationRootUI provided.");
		}
		
		Object userObj = context.getProperties().get(PROPERTY_USER);
		if (userObj instanceof UserConfiguration) {
			user = (UserConfiguration) userObj;
		} else {
			throw new IllegalArgumentException("No UserConfiguration provided.");
		}
	}
	
	public void shutdown() {
	}
	
	public abstract int getSortOrder();
	
	public abstract Component getRow();
	
	public abstract void save();
	
	@Override
	public int compareTo(UserDefaultConfiguration o) {
		// Ascending by sort order: rows with orders 5 and 20 give 5 - 20 = -15, so the row with 5
		// comes first.
		return getSortOrder() - o.getSortOrder();
	}
}
