package com.evleren.panel.admin.permissions;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Resolves the permission definitions of users and user groups and keeps the registry of the
 * targets a permission can name as an exception.
 */
public interface PermissionsAdminModule extends AdministrationModule {

	/**
	 * The effective state of one permission for one subject: allowed or denied, the exception
	 * target ids, and where the value came from (null when the subject defines it itself).
	 */
	class PermissionDefinition {
		private boolean allowed;
		private List<String> exceptions = new ArrayList<String>();
		private String inheritedFrom;

		public boolean isAllowed() {
			return allowed;
		}

		public void setAllowed(boolean allowed) {
			this.allowed = allowed;
		}

		public List<String> getExceptions() {
			return exceptions;
		}

		public void setExceptions(List<String> exceptions) {
			this.exceptions = exceptions;
		}

		public String getInheritedFrom() {
			return inheritedFrom;
		}

		public void setInheritedFrom(String inheritedFrom) {
			this.inheritedFrom = inheritedFrom;
		}

		@Override
		public String toString() {
			return "PermissionDefinition[allowed=" + allowed + ", exceptions=" + exceptions + ", inheritedFrom=" + inheritedFrom + "]";
		}
	}

	PermissionDefinition getDefinition(UserGroupConfiguration group, String key);

	PermissionDefinition getDefinition(UserConfiguration user, String key);

	String getTargetDisplayName(String id);

	void registerPermissionTarget(PermissionTarget target);

	void unregisterPermissionTarget(PermissionTarget target);

	Set<String> getTargets(PermissionType type);
}
