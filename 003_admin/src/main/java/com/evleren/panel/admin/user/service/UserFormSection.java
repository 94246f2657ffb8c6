/*
 * Base for form sections that edit one user: after the parent startup it takes the
 * UserConfiguration from the "user" property, and fails with IllegalArgumentException when that
 * property is absent or of another type.
 */
package com.evleren.panel.admin.user.service;

import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.admin.model.UserConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class UserFormSection extends AbstractFormSection {
	private static final long serialVersionUID = 1L;
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.UserFormSection";
	public static final String PROPERTY_USER = "user";

	protected UserConfiguration user;

	@Override
	public void startup(ComponentContext context) {
		// Parent setup runs before the user is read; subclasses must call this startup before
		// touching user.
		super.startup(context);
		
		Object userObj = context.getProperties().get(PROPERTY_USER);
		if (userObj instanceof UserConfiguration) {
			user = (UserConfiguration) userObj;
		} else {
			throw new IllegalArgumentException("No UserConfiguration provided.");
		}
	}
}
