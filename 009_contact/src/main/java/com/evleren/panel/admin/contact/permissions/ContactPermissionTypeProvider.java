/*
 * Registers two permission types, for contact widget access and phone book creation, under a
 * shared contacts group, each applying to users and user groups. The service must be set through
 * the setter before startup adds both types; shutdown removes those same instances, so it must run
 * after startup.
 */
package com.evleren.panel.admin.contact.permissions;

import com.evleren.panel.admin.service.permissions.BasePermissionType;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ContactPermissionTypeProvider {

	private PermissionConfigurationService configurationService;

	public void setPermissionConfigurationService(PermissionConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	/**
	 * Group shared by both types; its title comes from the i18n key, and 25 fixes its place among
	 * the other groups.
	 */
	public static final PermissionType.Group CONTACTS = new PermissionType.BaseGroup() {
		public String getTitleI18nKey() {
			return "com.evleren.panel.admin.contact.permissions.title";
		}

		public int getSortOrder() {
			return 25;
		}
	};
	
	
	/**
	 * An instance initializer fills this anonymous HashSet subclass, and the subclass declares a
	 * serialVersionUID because HashSet is Serializable.
	 */
	private static final Set<Class<? extends PermissionTarget>> targets = new HashSet<Class<? extends PermissionTarget>>() {
		private static final long serialVersionUID = 1736093300257019505L;
	{
		add(UserConfiguration.class);
		add(UserGroupConfiguration.class);
	}};


	/**
	 * These fields are null until startup runs.
	 */
	private PermissionType accessWidget;
	private PermissionType createPhoneBook;



	public void startup() {

		accessWidget = new BasePermissionType("accessContactWidget", CONTACTS,
				10, targets);
		configurationService.addPermissionType(accessWidget);
		
		// The numbers 10 and 20 order the two types within the group.
		createPhoneBook = new BasePermissionType("createPhoneBook", CONTACTS,
				20, targets);
		configurationService.addPermissionType(createPhoneBook);
		
	}

	public void shutdown() {
		configurationService.removePermissionType(accessWidget);
		configurationService.removePermissionType(createPhoneBook);
	}
	
}
