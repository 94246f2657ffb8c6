/*
 * Defines four permission types in one general group, plus users and user groups as permission
 * target classes, on a PermissionConfigurationService. setPermissionConfigurationService must be
 * called before startup or shutdown, because both dereference the service. startup keeps the
 * created types in fields so that shutdown removes the same instances it added. Three types are
 * owned types limited to user and group targets; passwordChange is a self type built without a
 * target set.
 */
package com.evleren.panel.admin.core.permissions;

import com.evleren.panel.admin.service.permissions.BaseOwnedPermissionType;
import com.evleren.panel.admin.service.permissions.BaseSelfPermissionType;
import com.evleren.panel.admin.service.permissions.PermissionConfigurationService;
import com.evleren.panel.lib.admin.model.PermissionTarget;
import com.evleren.panel.lib.admin.model.PermissionType;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers new permissions within the core server.
 */
public class CorePermissionsProvider {

    /** I18N key for user permission target type. */
    private static final String I18N_KEY_USER_TARGET_DISPLAY_NAME
        = "com.evleren.panel.admin.permissions.target.type.user.display_name";

    /** I18N key for user group permission target type. */
    private static final String I18N_KEY_USER_GROUP_TARGET_DISPLAY_NAME
        = "com.evleren.panel.admin.permissions.target.type.user_group.display_name";

    /** Permission configuration service to be used. */
    private PermissionConfigurationService configurationService;

    /**
     * @param service Permission configuration service to be used.
     */
    public void setPermissionConfigurationService(PermissionConfigurationService service) {
        // Only stored here; nothing is registered until startup runs.
        configurationService = service;
    }

    /** General permission group. */
    public static final PermissionType.Group GENERAL = new PermissionType.BaseGroup() {
        @Override
        public int getSortOrder() {
            // The general group reports sort order 0.
            return 0;
        }

        @Override
        public String getTitleI18nKey() {
            return "com.evleren.panel.admin.permissions.group.general.title";
        }
    };

    private PermissionType email;
    private PermissionType setStatus;
    private PermissionType setCustomStatus;
    private PermissionType passwordChange;

    /** Registers all permission types and target classes. */
    public void startup() {
        // This one set instance is handed to all three owned permission types.
        Set<Class<? extends PermissionTarget>> userTargets = new HashSet<Class<? extends PermissionTarget>>();
        userTargets.add(UserConfiguration.class);
        userTargets.add(UserGroupConfiguration.class);

        email = new BaseOwnedPermissionType("email", GENERAL, 10, userTargets);
        setStatus = new BaseOwnedPermissionType("setStatus", GENERAL, 20, userTargets);
        setCustomStatus = new BaseOwnedPermissionType("setCustomStatus", GENERAL, 21, userTargets);
        // The self type takes no target set, unlike the three owned types above.
        passwordChange = new BaseSelfPermissionType("passwordChange", GENERAL, 30);

        configurationService.addPermissionType(email);
        configurationService.addPermissionType(setStatus);
        configurationService.addPermissionType(setCustomStatus);
        configurationService.addPermissionType(passwordChange);

        // Users pass null as the third argument, while groups pass a string ending in a dot.
        configurationService.addPermissionTargetClass(UserConfiguration.class,
            I18N_KEY_USER_TARGET_DISPLAY_NAME, null);
        configurationService.addPermissionTargetClass(UserGroupConfiguration.class,
            I18N_KEY_USER_GROUP_TARGET_DISPLAY_NAME,
            "com.evleren.panel.admin.user.group.displayName.");
    }

    /** Unregisters all permission types and target classes. */
    public void shutdown() {
        // Removes the target classes first and then the types, the reverse of startup's order.
        // This relies on startup having filled the four fields.
        configurationService.removePermissionTargetClass(UserConfiguration.class);
        configurationService.removePermissionTargetClass(UserGroupConfiguration.class);
        configurationService.removePermissionType(email);
        configurationService.removePermissionType(setStatus);
        configurationService.removePermissionType(setCustomStatus);
        configurationService.removePermissionType(passwordChange);
    }

}
