/*
 * Descriptor subtype with no added fields or behavior; callers can tell this kind of permission
 * apart by class while all parent logic is reused.
 */
package com.evleren.panel.lib.admin.model;

public class UserSelfPermissionConfigDescriptor extends PermissionConfigDescriptor {

	private static final long serialVersionUID = -1845291014066104168L;

	public UserSelfPermissionConfigDescriptor() {
		super();
	}

	public UserSelfPermissionConfigDescriptor(
		String identifier, String displayName, String description, Class<?> subjectClass) {

		super(identifier, displayName, description, subjectClass);
	}

}
