/*
 * Offers a text field for the user's notification timeout, bound through a FieldGroup to a
 * NotificationTimeout bean, and saves that value to the current core server. The field and group
 * are created on the first getComponent call. On each attach, a new bean is filled from the user's
 * stored timeout parameter, or 5 if there is none, and becomes the group's data source. save()
 * commits the field into the bean, which checks the 0 to 30 range, and sends an asynchronous
 * request only if the commit succeeds. save() therefore needs getComponent and at least one attach
 * to have run first.
 */
package com.evleren.panel.client.notifications.preferences;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.ClientConnector;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.client.preferences.BaseClientPreference;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;
import com.evleren.panel.lib.communication.mtl.api.ModelObjectWrapper;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.request.NotificationTimeoutSaveRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

public class NotificationTimeoutPreference extends BaseClientPreference {

    private static final String I18N_KEY_TIMEOUT_LABEL = "com.evleren.panel.client.preferences.notifications.timeout_label";

    private static final String I18N_KEY_TIMEOUT_DESC = "com.evleren.panel.client.preferences.notifications.timeout_desc";

    private static final String I18N_KEY_INVALID_RANGE = "com.evleren.panel.client.preferences.notifications.timeout_invalid_range";

    private final ClientRootUI rootUI;

    /**
     * Null until the first getComponent call; this null check also guards creation of fieldGroup.
     */
    private TextField timeoutField;

    /**
     * Replaced on every attach; SaveRequest reads the value that save() committed into it.
     */
    private NotificationTimeout notificationTimeout;

    private FieldGroup fieldGroup;

    /**
     * class to store the notification timeout
     * 
     */
    public class NotificationTimeout {
        private int notificationTimeout = 0;

        public int getNotificationTimeout() {
            return notificationTimeout;
        }

        public void setNotificationTimeout(final int notificationTimeout) {
            this.notificationTimeout = notificationTimeout;
        }
    }

    /**
     * Creates a new instance
     * 
     * @param rootUI the {@link ClientRootUI} that created this preference item
     */
    public NotificationTimeoutPreference(ClientRootUI rootUI) {
        this.rootUI = rootUI;
    }

    @Override
    public ClientPreferenceCategory getCategory() {
        return NotificationPreferenceProvider.NOTIFICATIONS_PREFERENCE_CATEGORY;
    }

    @Override
    public Component getComponent() {
        if (timeoutField == null) {
            fieldGroup = new FieldGroup();
            timeoutField = new TextField();
            timeoutField.setCaption(rootUI.__(I18N_KEY_TIMEOUT_LABEL));
            timeoutField.setDescription(rootUI.__(I18N_KEY_TIMEOUT_DESC));
            // Bounds are inclusive: "0" and "30" pass, while "31" or "-1" make the commit in
            // save() fail.
            timeoutField.addValidator(new IntegerRangeValidator(rootUI.__(I18N_KEY_INVALID_RANGE), 0, 30));
            timeoutField.setImmediate(true);
            // The field is bound before any item exists; the attach listener supplies the bean
            // that holds its value.
            fieldGroup.bind(timeoutField, "notificationTimeout");

            timeoutField.addAttachListener(new ClientConnector.AttachListener() {
                private static final long serialVersionUID = 2214781744804616326L;

                @Override
                public void attach(final ClientConnector.AttachEvent e) {
                    // A new bean is made on every attach, so the field shows the stored value and
                    // drops any edits left uncommitted.
                    notificationTimeout = new NotificationTimeout();
                    final UserParameter param =
                            rootUI.getCurrentUser().getParameters()
                                    .get("key", "com.evleren.panel.user.param.notificationTimeout");
                    // A null lookup result means the user has no stored timeout, and the default
                    // is used instead.
                    if (param != null) {
                        // The parameter value is expected to wrap an Integer, which is unboxed
                        // into the bean.
                        final ModelObjectWrapper wrapper = (ModelObjectWrapper) (Object) param.getValue();
                        notificationTimeout.setNotificationTimeout((Integer) wrapper.getObject());
                    } else {
                        notificationTimeout.setNotificationTimeout(5);
                    }

                    // Setting the data source loads the bean's value into the bound text field.
                    fieldGroup.setItemDataSource(new BeanItem<NotificationTimeout>(notificationTimeout));
                }
            });
        }
        return timeoutField;
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public void save() {
        try {
            // Commit copies the field into the bean and runs the range check. On CommitException
            // no request is sent and the user is shown a warning.
            fieldGroup.commit();
            // This line is reached only after a successful commit, so the bean holds a value
            // within 0 to 30 when the request is built.
            final CoreServerRequestClientModule coreClientModule = rootUI.getModule(CoreServerRequestClientModule.class);
            coreClientModule.asyncRequest(new SaveRequest());
        } catch (final FieldGroup.CommitException e) {
            // Every commit failure, not only an out-of-range number, shows this same range
            // message.
            Notification.show(rootUI.__(I18N_KEY_INVALID_RANGE), Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Save Request
     * 
     */
    private class SaveRequest implements UIRequest {

        @Override
        public String getRequestId() {
            // Same id format as the desktop preference: the fixed prefix followed by the current
            // core server id.
            return "com.evleren.panel.server.core.config.request-" + rootUI.getCurrentCoreServer().getId();
        }

        @Override
        public Request getRequest() {
            // The bean's field is read directly; it holds the value committed by the save() that
            // sent this request.
            return new NotificationTimeoutSaveRequest(rootUI.getCurrentUser().getId(),
                    notificationTimeout.notificationTimeout);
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
