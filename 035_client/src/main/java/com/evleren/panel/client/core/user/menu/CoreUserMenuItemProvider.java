/*
 * Builds the user-menu entries for logout, an about dialog and password change, and keeps the
 * password entry in step with the "passwordChange" permission. startup adds the fixed entries,
 * sets the password entry from the current permission, then subscribes a listener for that
 * permission for the current user; shutdown unsubscribes with the same stored user and removes the
 * entries again. The entries are inner classes, so they read the provider's rootUI for
 * translations, dialogs and module lookups. Two sections are declared: "user" with sort order 100
 * holds logout, and "misc" with sort order 90 holds about and password change.
 */
package com.evleren.panel.client.core.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.core.user.menu.ui.AboutDialog;
import com.evleren.panel.client.core.user.menu.ui.ChangePasswordDialog;
import com.evleren.panel.client.login.LoginClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuSection;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreUserMenuItemProvider extends BaseUserMenuItemProvider {
    private static final Logger logger = LoggerFactory.getLogger(CoreUserMenuItemProvider.class);

    public static final UserMenuSection SECTION = new UserMenuSection() {
        public String getName() {
            return "user";
        }

        public int getSortOrder() {
            return 100;
        }
    };

    public static final UserMenuSection MISC_SECTION = new UserMenuSection() {
        public String getName() {
            return "misc";
        }

        public int getSortOrder() {
            return 90;
        }
    };

    private final LogoutUserItem logoutItem = new LogoutUserItem();
    private final AboutMenuItem aboutItem = new AboutMenuItem();
    private final PasswordMenuitem passwordItem = new PasswordMenuitem();
    private final PasswordChangeItemVisibilityListener passwordChangeItemVisibilityListener = new PasswordChangeItemVisibilityListener();
    /**
     * Captured at startup and reused in shutdown, because the permission listener must be removed
     * with the same user it was registered for.
     */
    private User currentUser;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        // Read before the listener calls below, which are keyed on this user.
        this.currentUser = rootUI.getCurrentUser();

        display.addItem(logoutItem);
        display.addItem(aboutItem);

        // Sets the initial state of the password entry before subscribing, so the entry is right
        // even if no permission event ever arrives.
        updateChangePasswordItemVisibility();

        // Any change to "passwordChange" for this user triggers a full recheck rather than using
        // the event's allowed flag.
        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(currentUser, "passwordChange", passwordChangeItemVisibilityListener);
    }

    public void shutdown(ComponentContext context) {
        // Unsubscribed first, so a permission event can no longer add the password entry back
        // while teardown removes the items.
        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(currentUser, "passwordChange", passwordChangeItemVisibilityListener);

        display.removeItem(logoutItem);
        display.removeItem(aboutItem);
        // The password entry is shown only while the permission holds, so it is removed under the
        // same check.
        if (rootUI.getModule(PermissionsClientModule.class).can("passwordChange")) {
            display.removeItem(passwordItem);
        }
    }

    /**
     * Decides from can("passwordChange") at call time, adding the entry when allowed and removing
     * it when not, so startup and every permission event reach the same result for the same
     * permission state.
     */
    private void updateChangePasswordItemVisibility() {
        if (rootUI.getModule(PermissionsClientModule.class).can("passwordChange")) {
            logger.debug("Password changing is allowed");
            display.addItem(passwordItem);
        } else {
            logger.debug("Password changing is not allowed");
            display.removeItem(passwordItem);
        }
    }

    private class SettingsMenuItem extends BaseUserMenuItem {
        private final static String I18N_KEY_SETTINGS = "com.evleren.panel.client.framework.settings";

        @Override
        public int getSortOrder() {
            return 0;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return SECTION;
        }

        @Override
        public String getText() {
            return rootUI.__(I18N_KEY_SETTINGS);
        }

        @Override
        public Resource getIcon() {
            return new ThemeResource("images/settings.png");
        }

        @Override
        public void onClick() {

        }
    }

    private class LogoutUserItem extends BaseUserMenuItem {
        private final static String I18N_KEY_LOGOUT = "com.evleren.panel.client.framework.logout";

        @Override
        public int getSortOrder() {
            return 100;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return SECTION;
        }

        @Override
        public String getText() {
            return rootUI.__(I18N_KEY_LOGOUT);
        }

        @Override
        public void onClick() {
            rootUI.getModule(LoginClientModule.class).logout(true, true);
        }
    }

    private class AboutMenuItem extends BaseUserMenuItem {
        private final static String I18N_KEY_ABOUT = "com.evleren.panel.client.framework.about";

        @Override
        public int getSortOrder() {
            return 100;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return MISC_SECTION;
        }

        @Override
        public String getText() {
            // Brand substitution: a translation containing the placeholder, such as "About
            // [%brandName%]", has each occurrence replaced by Branding.getName(); a translation
            // without it gets the brand name appended after a single space.
            String text = rootUI.__(I18N_KEY_ABOUT);
            if (text.contains("[%brandName%]")) {
                return text.replace("[%brandName%]", Branding.getName());
            } else {
                return text + " " + Branding.getName();
            }
        }

        @Override
        public void onClick() {
            // Each click opens a new AboutDialog window.
            rootUI.addWindow(new AboutDialog(rootUI));
        }
    }

    private class PasswordMenuitem extends BaseUserMenuItem {
        private final static String I18N_KEY_CHANGE_PASSWORD = "com.evleren.panel.client.framework.change_password";

        @Override
        public int getSortOrder() {
            return 0;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return MISC_SECTION;
        }

        @Override
        public String getText() {
            return rootUI.__(I18N_KEY_CHANGE_PASSWORD);
        }

        @Override
        public void onClick() {
            rootUI.addWindow(new ChangePasswordDialog(rootUI));
        }
    }

    private class PasswordChangeItemVisibilityListener implements PermissionService.PermissionListener {
        /**
         * The event's arguments are only logged; visibility is recomputed from the live permission
         * check.
         */
        public void permissionModified(User user, String permission, boolean allowed, LivePermissionTarget target) {
            logger.debug("Permission change event: {},{},{},{}", user, permission, allowed, target);
            updateChangePasswordItemVisibility();
        }
    }
}
