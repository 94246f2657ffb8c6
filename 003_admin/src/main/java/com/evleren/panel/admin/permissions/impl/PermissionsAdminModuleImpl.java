package com.evleren.panel.admin.permissions.impl;

import com.evleren.panel.admin.module.AdministrationModule;
import com.evleren.panel.admin.module.BaseAdministrationModule;
import com.evleren.panel.admin.permissions.PermissionsAdminModule;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.model.PermissionConfig;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.core.model.UserGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves permission definitions from user, group and all-users configuration. Also keeps a
 * registry of permission targets, looked up by id and by class.
 */
public class PermissionsAdminModuleImpl extends BaseAdministrationModule implements PermissionsAdminModule {
	private static final Logger logger = LoggerFactory.getLogger(PermissionsAdminModuleImpl.class);

	private static final String I18N_KEY_SELF_PERMISSION = "com.evleren.panel.admin.permissions.edit_exceptions.self";

	private PermissionConfigurationService permissionConfigService;

	// keep mappings of registered permission targets
	private final Map<String, PermissionTarget> targetsById = new HashMap<String, PermissionTarget>();
	/**
	 * Both maps are updated together in the synchronized register and unregister methods.
	 */
	private final Map<Class<? extends PermissionTarget>, Set<PermissionTarget>> targetsByClass = new HashMap<Class<? extends PermissionTarget>, Set<PermissionTarget>>();

	//
	// PERMISSION CONFIG SERVICE INTEGRATION
	//

	public void setPermissionConfigurationService(PermissionConfigurationService permissionConfigService) {
		this.permissionConfigService = permissionConfigService;
	}

	//
	// PERMISSION MANAGEMENT
	//

	/**
	 * Gets the known definition of the given permission within the group.
	 *
	 * @param group The user group to query.
	 * @param key The permission key to query.
	 * @return A permission definition for the given group and key.
	 */
	@Override
	public PermissionDefinition getDefinition(UserGroupConfiguration group, String key) {
		PermissionDefinition definition = new PermissionDefinition();
		// first check if we have a definition for the given permission key within the group.
		PermissionConfig groupPermission = group.getPermissions().get("key", key);
		if (groupPermission != null) {
			// we have a definition, so populate from there.
			definition.setAllowed(groupPermission.isAllowed());

			for (String exception : groupPermission.getExceptions()) {
				definition.getExceptions().add(exception);
			}

			return definition;
		} else {
			// A group without its own entry falls back to the all-users group and is marked as
			// inherited. The all-users group allows by default, so the recursion is at most one
			// level deep.
			if (!UserGroupConfiguration.allUserGroupConfigId.equals(group.getId())) {
				// Populate from Global
				UserGroupConfiguration allGroup = rootUI.getCoreSession().getConfigModel().getUserGroups().get("id", UserGroupConfiguration.allUserGroupConfigId);
				definition = getDefinition(allGroup, key);
				definition.setInheritedFrom(UserGroup.allUserGroupName);
			} else {
				// Global, by default, allows all permissions
				definition.setAllowed(true);
			}

			return definition;
		}
	}

	/**
	 * Get a known user-specific definition of a given permission.
	 *
	 * @param user The user to which this definition pertains.
	 * @param key The key that'll be used to uniquely identify the definition. Values are set by implementing modules.
	 * @return A corresponding PermissionDefinition. If none can be found, it is expected that a meaningful defaults will be returned.
	 */
	@Override
	public PermissionDefinition getDefinition(UserConfiguration user, String key) {
		PermissionDefinition definition = new PermissionDefinition();
		// first check if we have a definition for the given permission key for the user.
		PermissionConfig userPermission = user.getPermissions().get("key", key);
		if (userPermission != null) {
			// we have a definition, so populate from there.
			definition.setAllowed(userPermission.isAllowed());

			synchronized (this) {
				for (String exception : userPermission.getExceptions()) {
					if (targetsById.containsKey(exception)) {
						definition.getExceptions().add(targetsById.get(exception).getPermissionId());
					} else {
						// unknown target identifiers are kept as raw IDs
						definition.getExceptions().add(exception);
					}
				}
			}

			return definition;
		} else {
			String allowedGlobal = null;
			String deniedGroup = null;

			// No direct user definition, so add from group definitions
			for (UserGroupConfiguration group : rootUI.getCoreSession().getConfigModel().getUserGroups()) {
				if (group.getUsers().containsIndex("id", user.getId())) {
					definition = getDefinition(group, key);
					// A null inheritedFrom means the group's own entry decided. Non-null means the
					// value came from the all-users group.
					if (definition.isAllowed() && definition.getInheritedFrom() == null) {
						// Non-global permission, set from this group
						definition.setInheritedFrom(group.getDisplayName());
						return definition;
					} else if (definition.isAllowed()) {
						// global
						allowedGlobal = group.getDisplayName();
					} else if (!definition.isAllowed() && definition.getInheritedFrom() == null) {
						deniedGroup = group.getDisplayName();
					}
				}
			}

			// If the user is in no group, the result is denied and attributed to "Global".
			if (allowedGlobal != null) {
				definition.setAllowed(true);
				definition.setInheritedFrom("Global, through " + allowedGlobal);
			} else {
				definition.setAllowed(false);
				definition.setInheritedFrom(deniedGroup == null ? "Global" : deniedGroup);
			}
			return definition;
		}
	}

	/**
	 * Get the human-readable display name for a target given its ID.
	 *
	 * @param id The ID of the target from which to extract the display name.
	 * @return The display name of the target.
	 */
	@Override
	public synchronized String getTargetDisplayName(String id) {
		// A display name is built only for registered targets whose class has an i18n key in the
		// config service. Otherwise the self id is checked, then the raw id is returned.
		if (targetsById.containsKey(id)) {
			PermissionTarget target = targetsById.get(id);
			Class<? extends PermissionTarget> clazz = target.getClass();
			if (permissionConfigService != null) {
				String i18nKey = permissionConfigService.getPermissionTargetI18nKey(clazz);
				if (i18nKey != null) {
					String displayName = target.getPermissionDisplayName();
					String i18nKeyPrefix = permissionConfigService.getPermissionTargetI18nKeyPrefix(clazz);
					if (i18nKeyPrefix != null) {
						// Spaces become underscores to form the key, e.g. prefix "p." with "My
						// Server" gives "p.My_Server". The plain name is passed as the second
						// argument.
						displayName = rootUI.__(i18nKeyPrefix + displayName.replace(' ', '_'), displayName);
					}

					// The translated template's "[%target%]" placeholder receives the name.
					return rootUI.__(i18nKey).replace("[%target%]", displayName);
				}
			}
		}
		// special "self" target
		if ("df41edec-2707-46eb-8b8f-146b01d9b29e".equals(id)) {
			return rootUI.__(I18N_KEY_SELF_PERMISSION);
		}

		logger.warn("No display name found for object with id {}", id);
		return id;
	}

	/**
	 * Registers the given permission target into the permission management system.
	 *
	 * @param target The PermissionTarget class instance to be registered.
	 */
	@Override
	public synchronized void registerPermissionTarget(PermissionTarget target) {
		logger.debug("Registering PermissionTarget: {}, class: {}", target, target.getClass());
		// A later target with the same permission id replaces the earlier one in this map.
		targetsById.put(target.getPermissionId(), target);

		// Keyed by exact runtime class, so getTargets matches only classes the type lists, not
		// their subclasses.
		if (!targetsByClass.containsKey(target.getClass())) {
			targetsByClass.put(target.getClass(), new HashSet<PermissionTarget>());
		}
		targetsByClass.get(target.getClass()).add(target);
	}

	/**
	 * Un-Registers the given permission target into the permission management system.
	 *
	 * @param target The PermissionTarget class instance to be un-registered.
	 */
	@Override
	public synchronized void unregisterPermissionTarget(PermissionTarget target) {
		targetsById.remove(target.getPermissionId());
		if (targetsByClass.containsKey(target.getClass())) {
			targetsByClass.get(target.getClass()).remove(target);
		}
	}

	/**
	 * Gets a list of targets for the given permission type.
	 *
	 * @param type The permission type being queried.
	 * @return The list of known objects to which the given permission type may pertain.
	 */
	@Override
	public synchronized Set<String> getTargets(PermissionType type) {
		// start with an empty target set to populate
		Set<String> result = new HashSet<String>();

		// pull valid target classes from the permission type
		for (Class<? extends PermissionTarget> clazz : type.getValidTargets()) {
			// if there is a mapping for the class, add all of its targets to the result
			if (targetsByClass.containsKey(clazz)) {
				for (PermissionTarget target : targetsByClass.get(clazz)) {
					result.add(target.getPermissionId());
				}
			}
		}

		// OWNED types also offer the self target, which is never registered.
		if (type.getType() == PermissionType.Type.OWNED) {
			// add the special value of "self" to the list of targets
			result.add("df41edec-2707-46eb-8b8f-146b01d9b29e");
		}

		// return the finalized target list
		return result;
	}

	//
	// FACTORY HELPER METHODS
	//

	@Override
	public Class<? extends AdministrationModule> getClassReference() {
		return PermissionsAdminModule.class;
	}

	@Override
	public String getFactoryName() {
		return AdministrationModule.CORE_SERVER_FACTORY_NAME + ".permissions";
	}

}
