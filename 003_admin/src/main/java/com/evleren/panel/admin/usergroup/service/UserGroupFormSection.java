/*
 * Base for form sections that edit one user group: after the parent startup it takes the
 * UserGroupConfiguration from the "userGroup" property, or throws IllegalArgumentException when it
 * is absent or of another type.
 */
package com.evleren.panel.admin.usergroup.service;

import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import org.osgi.service.component.ComponentContext;

public abstract class UserGroupFormSection extends AbstractFormSection {
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.UserGroupFormSection";
	public static final String PROPERTY_USER_GROUP = "userGroup";

	protected UserGroupConfiguration userGroup;

	@Override
	public void startup(ComponentContext context) {
		super.startup(context);

		Object userGroupObj = context.getProperties().get(PROPERTY_USER_GROUP);
		if (userGroupObj instanceof UserGroupConfiguration) {
			// Subclasses such as UserGroupUsersFormSection read userGroup only after this
			// assignment, so they call super.startup first.
			userGroup = (UserGroupConfiguration) userGroupObj;
		} else {
			throw new IllegalArgumentException("No UserGroupConfiguration provided.");
		}
	}
}
