/*
 * Supplies the core entries of the user menu. Logout and an about dialog are always present, and a
 * change-password entry appears only while the current user holds the changePassword permission on
 * itself. startup adds the fixed items to the inherited display, sets the password item from the
 * current permission, and registers a listener that re-evaluates it whenever that permission
 * changes. shutdown removes the listener before taking the items back out. Items are placed by
 * section and sort order, and two sections are defined here.
 */
package com.evleren.panel.client.module.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.client.module.user.menu.ui.AboutDialog;
import com.evleren.panel.client.module.user.menu.ui.ChangePasswordDialog;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuSection;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;

import org.osgi.service.component.ComponentContext;

public class CoreUserMenuItemProvider extends BaseUserMenuItemProvider
{
    /**
     * The section that holds logout. Its sort order of 100, against 90 for MISC_SECTION, fixes the
     * two sections' relative position; the menu display decides which way the ordering runs.
     */
    public static final UserMenuSection SECTION = new UserMenuSection()
    {
        @Override
        public String getName()
        {
            return "user";
        }
        
        @Override
        public int getSortOrder()
        {
            return 100;
        }
    };
    
    public static final UserMenuSection MISC_SECTION = new UserMenuSection()
    {
        @Override
        public String getName()
        {
            return "misc";
        }
        
        @Override
        public int getSortOrder()
        {
            return 90;
        }
    };
    
    private LogoutUserItem logoutItem = new LogoutUserItem();
    private SettingsMenuItem settingsItem = new SettingsMenuItem();
    private AboutMenuItem aboutItem = new AboutMenuItem();
    private PasswordMenuitem passwordItem = new PasswordMenuitem();
    private PasswordChangeItemVisibilityListener passwordChangeItemVisibilityListener = new PasswordChangeItemVisibilityListener();
    
    @Override
    public void startup(ComponentContext context)
    {
        // The base startup runs before display and rootUI, both inherited, are used here.
        super.startup(context);
        display.addItem(logoutItem);
        display.addItem(aboutItem);
        // Visibility is set once from the current permission before the listener is registered,
        // because the listener reacts only to later changes.
        updateChangePasswordItemVisibility();
        rootUI.getCurrentUser().addPermissionListener("changePassword", rootUI.getCurrentUser(),
            passwordChangeItemVisibilityListener);
    }
    
    public void shutdown(ComponentContext context)
    {
        // The listener is removed first, so a permission change during shutdown cannot re-add the
        // password item.
        rootUI.getCurrentUser().removePermissionListener("changePassword", rootUI.getCurrentUser(),
            passwordChangeItemVisibilityListener);
        display.removeItem(logoutItem);
        display.removeItem(aboutItem);
        // The password item is removed only under the same condition that makes
        // updateChangePasswordItemVisibility add it.
        if (rootUI.getCurrentUser().hasPermission(rootUI.getCurrentUser(), "changePassword"))
            display.removeItem(passwordItem);
    }
    
    /**
     * Adds the password item when the user holds changePassword on itself and removes it
     * otherwise. It runs at startup and on each permission change, so adding an item already
     * present or removing one already gone is left to the display.
     */
    private void updateChangePasswordItemVisibility()
    {
        if (rootUI.getCurrentUser().hasPermission(rootUI.getCurrentUser(), "changePassword"))
            display.addItem(passwordItem);
        else
            display.removeItem(passwordItem);
    }
    
    private class LogoutUserItem extends BaseUserMenuItem
    {
        private static final String I18N_KEY_LOGOUT = "com.evleren.panel.client.framework.logout";
        
        @Override
        public int getSortOrder()
        {
            return 100;
        }
        
        @Override
        public UserMenuSection getMenuSection()
        {
            return SECTION;
        }
        
        @Override
        public String getText()
        {
            return rootUI.getLanguage().get(I18N_KEY_LOGOUT);
        }
        
        @Override
        public void onClick()
        {
            rootUI.logout(true, true);
        }
    }
    
    private class SettingsMenuItem extends BaseUserMenuItem
    {
        private static final String I18N_KEY_SETTINGS = "com.evleren.panel.client.framework.settings";
        
        @Override
        public int getSortOrder()
        {
            return 0;
        }
        
        @Override
        public UserMenuSection getMenuSection()
        {
            return SECTION;
        }
        
        @Override
        public String getText()
        {
            return rootUI.getLanguage().get(I18N_KEY_SETTINGS);
        }
        
        @Override
        public Resource getIcon()
        {
            return new ThemeResource("images/settings.png");
        }
        
        @Override
        public void onClick()
        {
        }
    }
    
    private class AboutMenuItem extends BaseUserMenuItem
    {
        private static final String I18N_KEY_ABOUT = "com.evleren.panel.client.framework.about";
        
        @Override
        public int getSortOrder()
        {
            return 100;
        }
        
        @Override
        public UserMenuSection getMenuSection()
        {
            return MISC_SECTION;
        }
        
        @Override
        public String getText()
        {
            // The translated prefix and the branding name are joined with no separator, so any
            // spacing has to be part of the translation.
            return rootUI.getLanguage().get(I18N_KEY_ABOUT) + Branding.getName();
        }
        
        @Override
        public void onClick()
        {
            // Each click creates a new dialog window.
            rootUI.addWindow(new AboutDialog(rootUI));
        }
    }

    private class PasswordMenuitem extends BaseUserMenuItem
    {
        private static final String I18N_KEY_CHANGE_PASSWORD = "com.evleren.panel.client.framework.change_password";
        
        @Override
        public int getSortOrder()
        {
            return 0;
        }
        
        @Override
        public UserMenuSection getMenuSection()
        {
            return MISC_SECTION;
        }
        
        @Override
        public String getText()
        {
            return rootUI.getLanguage().get(I18N_KEY_CHANGE_PASSWORD);
        }
        
        @Override
        public void onClick()
        {
            rootUI.addWindow(new ChangePasswordDialog(rootUI));
        }
    }
    
    private class PasswordChangeItemVisibilityListener implements IPermissionChangeListener
    {
        @Override
        public void permissionChanged(Permissible source, String permission, User user, boolean value)
        {
            // Ignores the event details and recomputes visibility from the user's current
            // permission.
            updateChangePasswordItemVisibility();
        }
    }
}
