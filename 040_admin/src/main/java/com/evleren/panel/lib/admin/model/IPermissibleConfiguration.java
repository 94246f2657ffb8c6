/*
 * Contract for a configuration whose access is described by a restricted flag plus two indexed
 * collections of permission sets, one for single users and one for user groups, each with its own
 * getter, add and remove operations.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;

public interface IPermissibleConfiguration {

	public String getId();

	public IndexedCollection<UserPermissionSetConfig> getUserPermissionSets();

	public boolean isRestricted();

	public void setRestricted(boolean restricted);

	public void addUserPermissionSet(UserPermissionSetConfig userPermissionSet);

	public void removeUserPermissionSet(UserPermissionSetConfig userPermissionSet);

	public IndexedCollection<UserGroupPermissionSetConfig> getUserGroupPermissionSets();

	public void addUserGroupPermissionSet(UserGroupPermissionSetConfig userGroupPermissionSet);

	public void removeUserGroupPermissionSet(UserGroupPermissionSetConfig userGroupPermissionSet);

}
