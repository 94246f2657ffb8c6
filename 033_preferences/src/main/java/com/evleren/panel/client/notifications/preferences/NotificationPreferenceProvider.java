/*
 * Adds the two notification preference items to the preference display on startup and removes them
 * on shutdown. It also defines the category that both items return from getCategory. The display
 * and rootUI fields used here are inherited from BaseClientPreferenceProvider.
 */
package com.evleren.panel.client.notifications.preferences;

import com.evleren.panel.lib.client.preferences.BaseClientPreferenceProvider;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;

import org.osgi.service.component.ComponentContext;

public class NotificationPreferenceProvider extends BaseClientPreferenceProvider {

    private static final String I18N_KEY_TITLE = "com.evleren.panel.client.preferences.notifications.category_title";

    /**
     * {@link ClientPreferenceCategory} for the notification preferences
     */
    public static final ClientPreferenceCategory NOTIFICATIONS_PREFERENCE_CATEGORY = new ClientPreferenceCategory() {
        /**
         * @see com.evleren.panel.lib.client.preferences.ClientPreferenceCategory#getTitleI18nKey()
         */
        @Override
        public String getTitleI18nKey() {
            return I18N_KEY_TITLE;
        }
    };

    /**
     * The created items are kept so that shutdown removes exactly the instances that startup
     * added.
     */
    private NotificationTimeoutPreference timeoutPref;

    private DesktopNotificationPreference desktopPref;

    /**
     * @see com.evleren.panel.lib.client.preferences.BaseClientPreferenceProvider#startup(org.osgi.service.component.ComponentContext)
     */
    @Override
    public void startup(final ComponentContext context) {
        super.startup(context);

        // Both items get the same rootUI, which they later use for translations, modules and the
        // current user.
        display.addClientPreference(timeoutPref = new NotificationTimeoutPreference(rootUI));
        display.addClientPreference(desktopPref = new DesktopNotificationPreference(rootUI));
    }

    /**
     * @see com.evleren.panel.lib.client.preferences.BaseClientPreferenceProvider#shutdown(org.osgi.service.component.ComponentContext)
     */
    @Override
    public void shutdown(final ComponentContext context) {
        super.shutdown(context);

        display.removeClientPreference(timeoutPref);
        display.removeClientPreference(desktopPref);

        // The references are dropped once the items are removed; a later startup creates new
        // instances.
        timeoutPref = null;
        desktopPref = null;
    }

}
