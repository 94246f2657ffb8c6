package com.evleren.panel.admin.status.service;

import com.evleren.panel.admin.service.AbstractFormSection;
import com.evleren.panel.lib.admin.model.UserStatusConfig;

import org.osgi.service.component.ComponentContext;

/**
 * Base class for form section implementations in the admin UI. Concrete
 * subclasses will be added to the overall form layout in sorted order by their
 * startOrder index.
 * 
 */
@SuppressWarnings("serial")
public abstract class UserStatusFormSection extends AbstractFormSection {
	
	/**
	 * Default constructor.
	 */
	public UserStatusFormSection() {
		super();
	}
	
	/**
	 * Name of the component factory that all subclasses are service components
	 * in.
	 */
	public static final String FACTORY_NAME = "com.evleren.panel.admin.factory.UserStatusFormSection";
	
	/**
	 * Name of the "userStatus" property passed by the factory.
	 */
	public static final String PROPERTY_USER_STATUS = "userStatus";
	
	/**
	 * The user status item this form section works on.
	 */
	protected UserStatusConfig userStatus;
	
	/**
	 * @see com.evleren.panel.admin.service.AbstractFormSection#startup(org.osgi.service.component.ComponentContext)
	 */
	@Override
	public void startup(final ComponentContext context) {
		// The base class startup runs before the property is read.
		super.startup(context);
		// The factory must pass a UserStatusConfig under this key. A missing (null) value also
		// fails the instanceof check, so activation stops with an exception and userStatus is
		// never left null.
		Object userStatusObj = context.getProperties().get(
				UserStatusFormSection.PROPERTY_USER_STATUS);
		if (!(userStatusObj instanceof UserStatusConfig)) {
			throw new IllegalArgumentException("No UserStatus provided.");
		}
		this.userStatus = (UserStatusConfig) userStatusObj;
	}
	
}
