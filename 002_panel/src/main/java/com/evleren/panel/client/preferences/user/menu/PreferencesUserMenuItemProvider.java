/*
 * Adds a single preferences entry to the user menu when the component starts, and removes it on
 * shutdown. The entry sits in the core miscellaneous section with sort order 10, takes its text
 * and description from the root UI's language lookup, and shows a settings icon from the theme.
 * Clicking it opens the preferences dialog in the root UI.
 */
package com.evleren.panel.client.preferences.user.menu;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.evleren.panel.client.core.user.menu.CoreUserMenuItemProvider;
import com.evleren.panel.client.preferences.UserPreferencesDialog;
import com.evleren.panel.client.user.menu.BaseUserMenuItem;
import com.evleren.panel.client.user.menu.BaseUserMenuItemProvider;
import com.evleren.panel.client.user.menu.UserMenuSection;

import org.osgi.service.component.ComponentContext;

public class PreferencesUserMenuItemProvider extends BaseUserMenuItemProvider {

    private PreferencesMenuItem menuItem = new PreferencesMenuItem();

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        display.addItem(menuItem);
    }

    public void shutdown(ComponentContext context) {
        display.removeItem(menuItem);
    }

    private class PreferencesMenuItem extends BaseUserMenuItem {

        private static final String I18N_KEY_TITLE = "com.evleren.panel.client.preferences.user.menu.text";
        private static final String I18N_KEY_DESC = "com.evleren.panel.client.preferences.user.menu.description";

        /**
         * Created on the first click and reused afterwards; since the dialog opens its tracker on
         * attach and closes it on detach, providers are tracked afresh each time it is shown.
         */
        private UserPreferencesDialog dialog = null;

        @Override
        public int getSortOrder() {
            return 10;
        }

        @Override
        public UserMenuSection getMenuSection() {
            return CoreUserMenuItemProvider.MISC_SECTION;
        }

        @Override
        public String getText() {
            return rootUI.getLanguage().get(I18N_KEY_TITLE);
        }

        @Override
        public void onClick() {
            if (dialog == null) {
                dialog = new UserPreferencesDialog(rootUI);
            }

            rootUI.addWindow(dialog);
        }

        @Override
        public Resource getIcon() {
            return new ThemeResource("images/settings.png");
        }

        @Override
        public String getDescription() {
            return rootUI.getLanguage().get(I18N_KEY_DESC);
        }
    }
}
