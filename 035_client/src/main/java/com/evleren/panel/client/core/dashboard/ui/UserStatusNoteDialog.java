/*
 * Shows a modal Vaadin window where the current user writes a custom status for the given user: a
 * required name, a type chosen from the core model's status type descriptors, a note and an
 * optional return time. The checkbox turns the date field on and off. Clear empties the note and
 * return time, and Cancel closes the window. Set checks the name and then the date, builds a
 * UserStatus and sends it in a SetCustomUserStatusRequest through the async request module. It
 * then closes the window without waiting for the reply. Validation problems are shown in an HTML
 * label above the buttons.
 */
package com.evleren.panel.client.core.dashboard.ui;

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
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;
import com.evleren.panel.lib.core.model.UserStatusTypeDescriptor;
import com.evleren.panel.lib.core.request.SetCustomUserStatusRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatusNoteDialog extends Window {
  private static final Logger logger = LoggerFactory
      .getLogger(UserStatusNoteDialog.class);

  /**
   * Orders descriptors by ascending sort order by subtracting: sort orders 1 and 3 give -2, so the
   * descriptor with 1 comes first in the combo box.
   */
  private class StatusTypeComparator implements
      Comparator<UserStatusTypeDescriptor> {

    @Override
    public int compare(UserStatusTypeDescriptor o1, UserStatusTypeDescriptor o2) {
      return o1.getSortOrder() - o2.getSortOrder();
    }

  }

  /**
   * Keys passed to app.__ to get each caption, description and message the dialog shows.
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
  private final ClientRootUI app;
  /**
   * The user the status is set for; it is sent together with app.getCurrentUser() in the request.
   */
  private final User user;
  private final TextField nameTextField;
  private final ComboBox typeComboBox;
  private final CheckBox returnTimeCheckBox;
  private final DateField returnTimeField;
  private final com.vaadin.ui.TextArea noteTextArea;
  private final Label errorLabel;

  public UserStatusNoteDialog(ClientRootUI app, User user) {
    this.app = app;
    this.user = user;

    setCaption(app.__(HEADER_LABEL));
    center();
    setModal(true);
    setResizable(false);

    final VerticalLayout mainLayout = new VerticalLayout();
    mainLayout.setMargin(true);
    mainLayout.setSpacing(true);
    mainLayout.setSizeUndefined();
    setContent(mainLayout);

    nameTextField = new TextField(app.__(NAME_LABEL));
    nameTextField.setDescription(app.__(NAME_DESCRIPTION_LABEL));
    nameTextField.setWidth("100%");
    nameTextField.setRequired(true);
    nameTextField.focus();
    nameTextField.setRequiredError(app.__(NAME_REQUIRED_MESSAGE));
    mainLayout.addComponent(nameTextField);

    typeComboBox = new ComboBox();
    typeComboBox.setCaption(app.__(TYPE_LABEL));
    typeComboBox.setDescription(app.__(TYPE_DESCRIPTION_LABEL));
    // With typing off and null selection refused, the value stays one of the identifiers added
    // below, which the Set handler casts to String.
    typeComboBox.setTextInputAllowed(false);
    typeComboBox.setWidth("100%");
    typeComboBox.setNullSelectionAllowed(false);
    mainLayout.addComponent(typeComboBox);
    // The descriptor map's values are copied into a list so they can be sorted without touching
    // the model.
    List<UserStatusTypeDescriptor> statusTypes = new ArrayList<UserStatusTypeDescriptor>(
        app.getModule(BaseModelClientModule.class)
            .getCoreModel().getUserStatusTypeDescriptors().values());
    Collections.sort(statusTypes, new StatusTypeComparator());
    for (UserStatusTypeDescriptor statusType : statusTypes) {
      typeComboBox.addItem(statusType.getIdentifier());
      typeComboBox.setItemCaption(statusType.getIdentifier(),
          app.__(statusType.getI18nKey()));
      // The icon path comes from the identifier: an identifier "away" loads
      // images/user_status_away.png from the theme.
      typeComboBox.setItemIcon(statusType.getIdentifier(), new ThemeResource(
          "images/user_status_" + statusType.getIdentifier() + ".png"));
    }
    // Preselects the type with the lowest sort order. If the model holds no descriptors, get(0)
    // throws and the dialog cannot be built.
    typeComboBox.setValue(statusTypes.get(0).getIdentifier());

    noteTextArea = new TextArea(app.__(NOTE_LABEL));
    noteTextArea.setDescription(app.__(NOTE_DESCRIPTION_LABEL));
    noteTextArea.setColumns(20);
    noteTextArea.setRows(10);
    noteTextArea.setImmediate(true);
    mainLayout.addComponent(noteTextArea);

    final VerticalLayout returnTimeLayout = new VerticalLayout();
    returnTimeLayout.setWidth("100%");
    mainLayout.addComponent(returnTimeLayout);
    final Label returnTimeLabel = new Label(app.__(RETURN_TIME_LABEL));
    returnTimeLayout.addComponent(returnTimeLabel);
    HorizontalLayout subLayout = new HorizontalLayout();
    subLayout.setWidth("100%");
    returnTimeLayout.addComponent(subLayout);
    returnTimeCheckBox = new CheckBox();
    returnTimeCheckBox.setDescription(app
        .__(RETURN_TIME_CHECK_BOX_DESCRIPTION_LABEL));
    returnTimeCheckBox.setValue(false);
    returnTimeCheckBox.setImmediate(true);
    returnTimeCheckBox.addValueChangeListener(new ReturnTimeValueChangeListener());
    subLayout.addComponent(returnTimeCheckBox);
    returnTimeField = new DateField();
    returnTimeField.setDescription(app.__(RETURN_TIME_DESCRIPTION_LABEL));
    returnTimeField.setWidth("100%");
    returnTimeField.setResolution(Resolution.MINUTE);
    returnTimeField.setEnabled(false);
    // A null date means no return time, and the Set handler turns that into -1.
    returnTimeField.setValue(null);
    subLayout.addComponent(returnTimeField);
    subLayout.setExpandRatio(returnTimeField, 1.0f);

    // HTML mode is needed so the markup built in setError renders. The label stays hidden until
    // the first error.
    errorLabel = new Label("", ContentMode.HTML);
    errorLabel.setVisible(false);
    mainLayout.addComponent(errorLabel);

    final HorizontalLayout buttonLayout = new HorizontalLayout();
    buttonLayout.setSpacing(true);
    mainLayout.addComponent(buttonLayout);
    mainLayout.setComponentAlignment(buttonLayout, Alignment.MIDDLE_RIGHT);

    Button clearButton = new Button(app.__(CLEAR_BUTTON_LABEL));
    clearButton.addClickListener(new ClearButtonListener());
    buttonLayout.addComponent(clearButton);

    Button cancelButton = new Button(app.__(CANCEL_BUTTON_LABEL));
    // Escape runs the same listener as clicking Cancel.
    cancelButton.setClickShortcut(KeyCode.ESCAPE);
    cancelButton.addClickListener(new CancelButtonListener());
    buttonLayout.addComponent(cancelButton);

    Button setButton = new Button(app.__(SET_BUTTON_LABEL));
    setButton.addClickListener(new SetButtonListener());
    buttonLayout.addComponent(setButton);
  }

  /**
   * Wraps the message in form error markup and reveals the label. The message is inserted into the
   * HTML unescaped, and the label stays visible for later errors.
   */
  private void setError(String errorMessage) {
    errorLabel
        .setValue("<div class=\"v-form-errormessage\" style=\"\"><div class=\"gwt-HTML\">"
            + errorMessage + "</div></div>");
    errorLabel.setVisible(true);
  }

  private class ReturnTimeValueChangeListener implements
      Property.ValueChangeListener {
    private static final long serialVersionUID = 2118185225945145697L;

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
      // Flips the field's enabled state instead of reading the checkbox. Field and checkbox stay
      // matched only because they start matched and each checkbox change passes through here once.
      returnTimeField.setEnabled(!returnTimeField.isEnabled());
    }

  }

  private class ClearButtonListener implements Button.ClickListener {
    private static final long serialVersionUID = -2476814854090984188L;

    @Override
    public void buttonClick(Button.ClickEvent event) {
      // If the box was checked, this change fires the toggle listener, which disables the field.
      // If it was already unchecked, no change event fires. The next line then forces the field
      // disabled either way.
      returnTimeCheckBox.setValue(false);
      returnTimeField.setEnabled(false);
      returnTimeField.setValue(null);
      // The name and type are kept on purpose; only the note and return time are reset.
      noteTextArea.setValue("");
    }

  }

  private class CancelButtonListener implements Button.ClickListener {
    private static final long serialVersionUID = 4244537455359098873L;

    @Override
    public void buttonClick(Button.ClickEvent event) {
      // Closes the window without sending anything.
      app.removeWindow(UserStatusNoteDialog.this);
    }

  }

  private class SetButtonListener implements Button.ClickListener {
    private static final long serialVersionUID = 1801639778947918659L;

    @Override
    public void buttonClick(Button.ClickEvent event) {
      try {
        // Throws when the required name is empty, so the required error message is shown. Only one
        // error appears at a time because the name is checked before the date.
        nameTextField.validate();
      } catch (Exception e) {
        setError(nameTextField.getRequiredError());
        logger.error("Invalid value for form", e);
        return;
      }
      try {
        // A date the field could not parse fails here, and the field's parse error message is
        // shown in place of any earlier error.
        returnTimeField.validate();
      } catch (Exception e) {
        setError(returnTimeField.getParseErrorMessage());
        logger.error("Invalid value for form", e);
        return;
      }
      // Checked with 10:30 chosen gives that instant in epoch milliseconds. Unchecked, or checked
      // with an empty date, gives -1. The checkbox test stops a date left in a disabled field from
      // being sent.
      long returnTime = returnTimeCheckBox.getValue()
          && returnTimeField.getValue() != null ? returnTimeField
          .getValue().getTime() : -1;
      // Each click on Set makes a new random UUID, so every status sent gets its own identifier.
      final UserStatus status = new UserStatus(UUID.randomUUID().toString(),
          nameTextField.getValue(),
          (String) typeComboBox.getValue(), noteTextArea.getValue(),
          returnTime, true);
      final SetCustomUserStatusRequest request = new SetCustomUserStatusRequest(
          app.getCurrentUser(), user, status);
      // The request is queued asynchronously, and its outcome is handled by the UIRequest
      // callbacks below rather than in this method.
      app
          .getModule(CoreServerRequestClientModule.class)
          .asyncRequest(new UIRequest() {
            @Override
            public String getErrorMessage() {
              // The only user-facing text for this request; a failure is reported with this
              // message.
              return "There was a problem setting your status.";
            }

            @Override
            public String getRequestId() {
              // Builds the id from the current core server: a server with id 7 gives
              // "com.evleren.panel.server.core.action-7".
              return "com.evleren.panel.server.core.action-"
                  + app.getCurrentCoreServer().getId();
            }

            @Override
            public String getSuccessMessage() {
              // There is no success text, and notifyOnSuccess returns false, so this request gives
              // no success message.
              return null;
            }

            @Override
            public boolean notifyOnSuccess() {
              return false;
            }

            @Override
            public Request getRequest() {
              return request;
            }
          });
      // The window closes right after the request is queued and does not wait for a reply, so the
      // dialog's inputs are gone even if the request fails.
      app.removeWindow(UserStatusNoteDialog.this);
    }

  }

}
