/*
 * A modal Vaadin window in which the current user composes a custom status for a given user, with
 * a name, a type, a note and an optional return time, and sends it to the current core server. The
 * constructor builds the form and fills the type box from the core server model, sorted by sort
 * order. Inner listener classes handle the buttons and the return-time checkbox. Set validates the
 * name and date, builds a UserStatus with a fresh random id, sends it as a
 * SetCustomUserStatusRequest and closes the window. Clear resets the note and the return time, and
 * Cancel or Escape closes without sending.
 */
package com.evleren.panel.client.module.dashboard.ui;

import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientCore;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.model.UserStatusTypeDescriptor;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.core.request.SetCustomUserStatusRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusNoteDialog
    extends Window
{
    /**
     * These constants are language keys, not display text; every visible string is resolved
     * through app.getLanguage().get.
     */
    private static final String HEADER_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_HeaderLabel";
    private static final String NAME_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_NameLabel";
    private static final String NAME_REQUIRED_MESSAGE = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_NameRequieredMessage";
    private static final String NAME_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_NameDescriptionLabel";
    private static final String TYPE_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_TypeLabel";
    private static final String TYPE_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_TypeDescriptionLabel";
    private static final String NOTE_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_NoteLabel";
    private static final String NOTE_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_NoteDescriptionLabel";
    private static final String RETURN_TIME_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_ReturnTimeLabel";
    private static final String RETURN_TIME_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_ReturnTimeDescriptionLabel";
    private static final String RETURN_TIME_CHECK_BOX_DESCRIPTION_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_ReturnTimeCheckBoxDescriptionLabel";
    private static final String CLEAR_BUTTON_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_ClearLabel";
    private static final String SET_BUTTON_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_SetLabel";
    private static final String CANCEL_BUTTON_LABEL = "com_evleren_panel_client_module_dashboard_ui_UserStatusNoteDialog_CancelLabel";

    private static final long serialVersionUID = -5508900585051503742L;

    /**
     * Orders descriptors ascending by getSortOrder, so the smallest sort order is listed first and
     * becomes the preselected type. For example, orders 2 and 5 give 2 - 5 = -3, so the first
     * descriptor sorts ahead of the second.
     */
    private class StatusTypeComparator
        implements Comparator<UserStatusTypeDescriptor>
    {
        public int compare(UserStatusTypeDescriptor o1, UserStatusTypeDescriptor o2)
        {
            int result = o1.getSortOrder() - o2.getSortOrder();
            return result;
        }
    }

    private class ReturnTimeValueChangeListener
        implements Property.ValueChangeListener
    {
        private static final long serialVersionUID = 2118185225945145697L;

        /**
         * Flips the date field's enabled state on every checkbox change instead of reading the
         * checkbox value. The two stay in step only because they start as unchecked and disabled
         * and every change passes through here.
         */
        public void valueChange(Property.ValueChangeEvent event)
        {
            returnTimeField.setEnabled(!returnTimeField.isEnabled());
        }
    }

    private class ClearButtonListener
        implements Button.ClickListener
    {
        private static final long serialVersionUID = -2476814854090984188L;

        /**
         * Resets only the return time and the note; the name and the selected type are kept.
         */
        public void buttonClick(Button.ClickEvent event)
        {
            // If the box was checked, unchecking it fires the toggle listener, which disables the
            // field; the next line makes the field disabled in either case.
            returnTimeCheckBox.setValue(false);
            returnTimeField.setEnabled(false);
            returnTimeField.setValue(null);
            noteTextArea.setValue("");
        }
    }

    private class CancelButtonListener
        implements Button.ClickListener
    {
        private static final long serialVersionUID = 4244537455359098873L;

        /**
         * Closes the dialog without sending anything; Escape triggers the same path through the
         * cancel button's shortcut.
         */
        public void buttonClick(Button.ClickEvent event)
        {
            app.removeWindow(UserStatusNoteDialog.this);
        }
    }

    private class SetButtonListener
        implements Button.ClickListener
    {
        private static final long serialVersionUID = 1801639778947918659L;

        public void buttonClick(Button.ClickEvent event)
        {
            try
            {
                // Throws when the required name is empty. The localized required message is then
                // shown in the error label, and the method returns so the window stays open.
                nameTextField.validate();
            }
            catch (Exception e)
            {
                setError(nameTextField.getRequiredError());
                logger.error("Invalid value for form", e);
                return;
            }

            try
            {
                // Fails when the date text cannot be parsed, and the field's parse error message
                // is shown instead.
                returnTimeField.validate();
            }
            catch (Exception e)
            {
                setError(returnTimeField.getParseErrorMessage());
                logger.error("Invalid value for form", e);
                return;
            }

            // The return time is sent only when the box is checked and a date is present. Checked
            // with a date gives that date's epoch milliseconds, while unchecked, or checked with
            // no date, gives -1.
            long returnTime = ((((Boolean) returnTimeCheckBox.getValue()).booleanValue()) && (((Date) returnTimeField.getValue()) != null)) ? ((Date) returnTimeField.getValue()).getTime() : -1;

            // A new random UUID is generated on every click, so each submission carries a fresh
            // status id. The type is the selected item id, which is the descriptor identifier.
            UserStatus status = new UserStatus(UUID.randomUUID().toString(), ((String) nameTextField.getValue()), ((String) typeComboBox.getValue()), ((String) noteTextArea.getValue()), returnTime, true);
            // Passes the logged-in user together with the dialog's target user and the new status.
            SetCustomUserStatusRequest request = new SetCustomUserStatusRequest(app.getCurrentUser(), user, status);
            try
            {
                // The destination is the fixed action prefix followed by the current core server's
                // id, so the request goes to whichever core server the app is currently using.
                Reply reply = ClientCore.getInstance().getCommunicationManager().getRequestConnection().send("com.evleren.panel.server.core.action-" + app.getCurrentCoreServer().getId(), request);
                // An exception carried in the reply is rethrown so that remote failures and local
                // send failures reach the same catch block.
                if (reply.getException() != null)
                    throw reply.getException();
                // The reply is cast to PermissibleReply and handed to the app's permission check.
                app.checkPermissibleReply((PermissibleReply) reply);
            }
            catch (Exception e)
            {
                // A failure is logged and shown in an error dialog; nothing is retried.
                logger.error("Failed to handle status note set", e);
                app.openErrorDialog("Failed to handle handle status note set", e);
            }

            // The window closes after the send attempt whether it succeeded or failed, and any
            // error dialog has already been opened by then.
            app.removeWindow(UserStatusNoteDialog.this);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(UserStatusNoteDialog.class);

    /**
     * Supplies the language lookup, the current user, the core server and its model, the error
     * dialog and window removal.
     */
    private final ClientRootUI app;
    /**
     * The user whose status is being set; it is passed unchanged into the request.
     */
    private final User user;
    private final TextField nameTextField;
    private final ComboBox typeComboBox;
    private final CheckBox returnTimeCheckBox;
    private final DateField returnTimeField;
    private final TextArea noteTextArea;
    /**
     * Hidden until setError fills it.
     */
    private final Label errorLabel;

    public UserStatusNoteDialog(ClientRootUI app, User user)
    {
        this.app = app;
        this.user = user;

        setCaption(app.getLanguage().get(HEADER_LABEL));
        center();
        setModal(true);
        setResizable(false);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        // An undefined size lets the non-resizable window fit its content.
        mainLayout.setSizeUndefined();
        setContent(mainLayout);

        nameTextField = new TextField(app.getLanguage().get(NAME_LABEL));
        nameTextField.setDescription(app.getLanguage().get(NAME_DESCRIPTION_LABEL));
        nameTextField.setWidth("100%");
        nameTextField.setRequired(true);
        // Requests initial keyboard focus on the name field.
        nameTextField.focus();
        nameTextField.setRequiredError(app.getLanguage().get(NAME_REQUIRED_MESSAGE));
        mainLayout.addComponent(nameTextField);

        typeComboBox = new ComboBox();
        typeComboBox.setCaption(app.getLanguage().get(TYPE_LABEL));
        typeComboBox.setDescription(app.getLanguage().get(TYPE_DESCRIPTION_LABEL));
        // With text input and null selection both disabled, the value is always one of the listed
        // identifiers.
        typeComboBox.setTextInputAllowed(false);
        typeComboBox.setWidth("100%");
        typeComboBox.setNullSelectionAllowed(false);
        mainLayout.addComponent(typeComboBox);

        // Copies the map's values into a list so they can be sorted.
        List<UserStatusTypeDescriptor> statusTypes = new ArrayList<UserStatusTypeDescriptor>(app.getCoreServerModel().getUserStatusTypeDescriptors().values());
        Collections.sort(statusTypes, new StatusTypeComparator());
        for (UserStatusTypeDescriptor statusType : statusTypes)
        {
            // The item id is the identifier string, which is what the set listener reads back as
            // the status type.
            typeComboBox.addItem(statusType.getIdentifier());
            typeComboBox.setItemCaption(statusType.getIdentifier(), app.getLanguage().get(statusType.getI18nKey()));
            // The icon path is derived from the identifier; for example, an identifier "away"
            // would map to images/user_status_away.png in the theme.
            typeComboBox.setItemIcon(statusType.getIdentifier(), new ThemeResource("images/user_status_" + statusType.getIdentifier() + ".png"));
        }
        // Preselects the type with the lowest sort order.
        typeComboBox.setValue(statusTypes.get(0).getIdentifier());

        noteTextArea = new TextArea(app.getLanguage().get(NOTE_LABEL));
        noteTextArea.setDescription(app.getLanguage().get(NOTE_DESCRIPTION_LABEL));
        noteTextArea.setColumns(20);
        noteTextArea.setRows(10);
        // Immediate mode sends the note to the server as it changes instead of waiting for another
        // event.
        noteTextArea.setImmediate(true);
        mainLayout.addComponent(noteTextArea);

        VerticalLayout returnTimeLayout = new VerticalLayout();
        returnTimeLayout.setWidth("100%");
        mainLayout.addComponent(returnTimeLayout);

        Label returnTimeLabel = new Label(app.getLanguage().get(RETURN_TIME_LABEL));
        returnTimeLayout.addComponent(returnTimeLabel);

        HorizontalLayout subLayout = new HorizontalLayout();
        subLayout.setWidth("100%");
        returnTimeLayout.addComponent(subLayout);

        returnTimeCheckBox = new CheckBox();
        returnTimeCheckBox.setDescription(app.getLanguage().get(RETURN_TIME_CHECK_BOX_DESCRIPTION_LABEL));
        returnTimeCheckBox.setValue(false);
        // Immediate mode makes the checkbox fire its value change listener on click, which enables
        // or disables the date field at once.
        returnTimeCheckBox.setImmediate(true);
        returnTimeCheckBox.addValueChangeListener(new ReturnTimeValueChangeListener());
        subLayout.addComponent(returnTimeCheckBox);

        returnTimeField = new DateField();
        returnTimeField.setDescription(app.getLanguage().get(RETURN_TIME_DESCRIPTION_LABEL));
        returnTimeField.setWidth("100%");
        // Minute resolution means seconds cannot be picked, so return times are whole minutes.
        returnTimeField.setResolution(Resolution.MINUTE);
        // The field starts disabled and empty to match the unchecked box, which the toggle
        // listener relies on.
        returnTimeField.setEnabled(false);
        returnTimeField.setValue(null);
        subLayout.addComponent(returnTimeField);
        // The date field takes all the horizontal space that the checkbox leaves free.
        subLayout.setExpandRatio(returnTimeField, 1.0f);

        // HTML content mode lets setError's markup render as styled form error text.
        errorLabel = new Label("", ContentMode.HTML);
        errorLabel.setVisible(false);
        mainLayout.addComponent(errorLabel);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        mainLayout.addComponent(buttonLayout);
        mainLayout.setComponentAlignment(buttonLayout, Alignment.MIDDLE_RIGHT);

        Button clearButton = new Button(app.getLanguage().get(CLEAR_BUTTON_LABEL));
        clearButton.addClickListener(new ClearButtonListener());
        buttonLayout.addComponent(clearButton);

        Button cancelButton = new Button(app.getLanguage().get(CANCEL_BUTTON_LABEL));
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.addClickListener(new CancelButtonListener());
        buttonLayout.addComponent(cancelButton);

        Button setButton = new Button(app.getLanguage().get(SET_BUTTON_LABEL));
        setButton.addClickListener(new SetButtonListener());
        buttonLayout.addComponent(setButton);
    }

    /**
     * Wraps the message in Vaadin form error markup and reveals the label; later calls replace the
     * earlier message.
     */
    private void setError(String errorMessage)
    {
        errorLabel.setValue("<div class=\"v-form-errormessage\" style=\"\"><div class=\"gwt-HTML\">" + errorMessage + "</div></div>");
        errorLabel.setVisible(true);
    }
}
