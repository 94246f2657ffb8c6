/*
 * Shows a checkbox in the notifications category that reflects whether desktop notifications are
 * enabled and saves the user's choice to the current core server. The checkbox is built on the
 * first getComponent call and kept afterwards; each time it is attached, its value and enabled
 * state are read again from NotificationClientModule. Ticking it asks that module to allow desktop
 * notifications, while save() sends an asynchronous request carrying the checkbox's current value.
 * The request reads the checkbox, so getComponent must have built it before a save.
 */
package com.evleren.panel.client.notifications.preferences;

import com.vaadin.data.Property;
import com.vaadin.server.ClientConnector;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.notification.NotificationClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.client.preferences.BaseClientPreference;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.request.NotificationEnabledSaveRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class DesktopNotificationPreference extends BaseClientPreference {

    private static final String I18N_KEY_UNAVALIABLE_DESCRIPTION = "com.evleren.panel.client.preferences.notifications.unavaliable_description";

    private static final String I18N_KEY_ENABLED_LABEL = "com.evleren.panel.client.preferences.notifications.enabled_label";

    private final ClientRootUI rootUI;

    /**
     * Null until the first getComponent call, then reused; the listeners below refer to this
     * field.
     */
    private CheckBox checkbox;

    /**
     * Creates a new instance
     * 
     * @param rootUI the {@link ClientRootUI} that created this preference item
     */
    public DesktopNotificationPreference(ClientRootUI rootUI) {
        this.rootUI = rootUI;
    }

    @Override
    public ClientPreferenceCategory getCategory() {
        return NotificationPreferenceProvider.NOTIFICATIONS_PREFERENCE_CATEGORY;
    }

    @Override
    public Component getComponent() {
        // Lazy creation means later calls return the same checkbox, so each listener is registered
        // only once.
        if (checkbox == null) {
            checkbox = new CheckBox();
            checkbox.setCaption(rootUI.__(I18N_KEY_ENABLED_LABEL));
            // Immediate mode sends each click to the server at once, so the value change listener
            // runs as soon as the user ticks the box.
            checkbox.setImmediate(true);
            checkbox.setValue(rootUI.getModule(NotificationClientModule.class).areDesktopNotificationsEnabled());
            checkbox.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 7983183290986003822L;

                @Override
                public void valueChange(final Property.ValueChangeEvent event) {
                    // Only ticking calls the module; unticking changes nothing here, and the false
                    // value reaches the server only through save().
                    if (checkbox.getValue()) {
                        rootUI.getModule(NotificationClientModule.class).setDesktopNotificationsAllowed();
                    }
                }
            });
            checkbox.addAttachListener(new ClientConnector.AttachListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void attach(final ClientConnector.AttachEvent e) {
                    // The value is read again on every attach, so the box shows the module's state
                    // at the time it is shown rather than at creation.
                    checkbox.setValue(rootUI.getModule(NotificationClientModule.class).areDesktopNotificationsEnabled());
                    // When disallowed, the box is greyed out and given an explanatory tooltip; the
                    // else branch enables it again if an earlier attach disabled it.
                    if (rootUI.getModule(NotificationClientModule.class).areDesktopNotificationsDisallowed()) {
                        checkbox.setEnabled(false);
                        checkbox.setDescription(rootUI.__(I18N_KEY_UNAVALIABLE_DESCRIPTION));
                    } else {
                        checkbox.setEnabled(true);
                    }
                }
            });
        }
        return checkbox;
    }

    @Override
    public int getSortOrder() {
        // NotificationTimeoutPreference returns 0, so the two items in the shared category have
        // different sort keys.
        return 10;
    }

    @Override
    public void save() {
        final CoreServerRequestClientModule coreClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
        // The request is sent asynchronously; SaveRequest turns off the success notice and returns
        // null for both messages.
        coreClientModule.asyncRequest(new SaveRequest());
    }

    /**
     * Save Request
     * 
     */
    private class SaveRequest implements UIRequest {

        @Override
        public String getRequestId() {
            // The fixed prefix is joined with the current core server id, so server id 7 gives an
            // id ending in "request-7"; the timeout preference builds the same id.
            return "com.evleren.panel.server.core.config.request-" + rootUI.getCurrentCoreServer().getId();
        }

        @Override
        public Request getRequest() {
            // The checkbox value is read when the request is built, not when save() was called.
            return new NotificationEnabledSaveRequest(rootUI.getCurrentUser().getId(), checkbox.getValue());
        }

        @Override
        public boolean notifyOnSuccess() {
            return false;
        }

        @Override
        public String getSuccessMessage() {
            return null;
        }

        @Override
        public String getErrorMessage() {
            return null;
        }

    }

}
