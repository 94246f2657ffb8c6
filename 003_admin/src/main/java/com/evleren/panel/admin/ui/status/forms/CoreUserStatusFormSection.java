/*
 * Adds the core name, note and type fields to a user status form, and after a commit sends the
 * status to the active core server as a create or edit request. startup first gets the core
 * administration session, builds the title and the three fields only when components is empty, and
 * binds the fields to fieldGroup on every call. shutdown unbinds them, so startup and shutdown are
 * meant to alternate. The name field shows a looked-up display name through a converter that maps
 * the unchanged display text back to the stored name. postCommit picks create or edit by whether
 * the config model already indexes the status id, and both requests report failures in an error
 * dialog.
 */
package com.evleren.panel.admin.ui.status.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.status.service.UserStatusFormSection;
import com.evleren.panel.lib.admin.model.UserStatusTypeConfigDescriptor;
import com.evleren.panel.lib.admin.request.status.UserStatusCreateRequest;
import com.evleren.panel.lib.admin.request.status.UserStatusEditRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreUserStatusFormSection extends UserStatusFormSection implements FieldGroup.CommitHandler {
  private static final long serialVersionUID = -8354692256191875518L;
  private static final Logger logger = LoggerFactory.getLogger(CoreUserStatusFormSection.class);

  private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_ui_status_UserStatusFormSection_CoreSettingsLabel";
  private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_admin_ui_status_UserFieldFactory_NameLabel";
  private static final String I18N_KEY_NAME_DESC = "com_evleren_panel_admin_ui_status_UserFieldFactory_NameDescriptionLabel";
  private static final String I18N_KEY_NAME_REQUIRED_ERROR = "com_evleren_panel_admin_ui_status_UserFieldFactory_Name_Required_Message";
  private static final String I18N_KEY_NOTE_LABEL = "com_evleren_panel_admin_ui_status_UserFieldFactory_NoteLabel";
  private static final String I18N_KEY_NOTE_DESC = "com_evleren_panel_admin_ui_status_UserFieldFactory_NoteDescriptionLabel";
  private static final String I18N_KEY_TYPE_LABEL = "com_evleren_panel_admin_ui_status_UserFieldFactory_TypeLabel";
  private static final String I18N_KEY_TYPE_DESCRIPTION_LABEL = "com_evleren_panel_admin_ui_status_UserFieldFactory_TypeDescriptionLabel";

  private final TextField nameField = new TextField();
  private final TextArea noteField = new TextArea();
  private final ComboBox typeField = new ComboBox();
  /**
   * Set only in startup and read by the type list and postCommit, so startup must succeed before
   * either of them runs.
   */
  private CoreAdministrationSession session;

  /**
   * The model side is the stored status name and the presentation side is the text from rootUI.__;
   * nameField uses it for both directions.
   */
  private class StatusDisplayNameConverter implements Converter<String, String> {

    private static final long serialVersionUID = -8084725438105341436L;

    /**
     * Example: if the lookup for stored name "Away" yields "Abwesend" and the field still holds
     * "Abwesend", the model gets "Away"; if the user typed "Busy", the model gets "Busy".
     */
    @Override
    public String convertToModel(String value, Class<? extends String> targetType, Locale locale) throws ConversionException {
      // The shown translation of the stored name goes back as that name, so saving an unchanged
      // field keeps it. Other text goes to the model exactly as typed.
      return convertToPresentation(userStatus.getName(), targetType, locale).equals(value) ? userStatus.getName() : value;
    }

    @Override
    public String convertToPresentation(String value, Class<? extends String> targetType, Locale locale) throws ConversionException {
      // Builds a lookup key from the value with spaces replaced by underscores, so "Out of Office"
      // becomes "com.evleren.panel.admin.user.status.displayName.Out_of_Office". The raw
      // value is passed as the second argument. A null value throws NullPointerException on
      // replace.
      return rootUI.__("com.evleren.panel.admin.user.status.displayName." + value.replace(" ", "_"), value);
    }

    @Override
    public Class<String> getModelType() {
      return String.class;
    }

    @Override
    public Class<String> getPresentationType() {
      return String.class;
    }

  }

  /**
   * Sorts status types in ascending getSortOrder, so a type with order 1 is listed before one with
   * order 5.
   */
  private class StatusTypeComparator implements Comparator<UserStatusTypeConfigDescriptor> {
    @Override
    public int compare(UserStatusTypeConfigDescriptor o1, UserStatusTypeConfigDescriptor o2) {
      return o1.getSortOrder() - o2.getSortOrder();
    }
  }

  /**
   * The session is fetched before any field is built because the type list reads its config model.
   * Any failure, including a failed cast, is logged and rethrown as IllegalStateException, which
   * stops startup.
   */
  @Override
  public void startup(ComponentContext context) {
    super.startup(context);

    try {
      this.session = (CoreAdministrationSession) rootUI.getSessionManager().getSession(CoreAdministrationSession.class.getName());
    }
    catch (Exception e) {
      logger.error("Exception loading core administration session: ", e);
      throw new IllegalStateException("Couldn't load core administration session:", e);
    }

    // Construct fields, if there are no existing elements
    if (components.isEmpty()) {
      Label title = new Label();
      title.setValue(rootUI.__(I18N_KEY_TITLE));
      title.addStyleName("h2");
      components.add(title);

      // Status Name
      nameField.setCaption(rootUI.__(I18N_KEY_NAME_LABEL));
      nameField.setDescription(rootUI.__(I18N_KEY_NAME_DESC));
      nameField.setRequiredError(rootUI.__(I18N_KEY_NAME_REQUIRED_ERROR));
      nameField.setRequired(true);
      // The status with this fixed id keeps its name; saveUserStatus also returns early for the
      // same id, so it is never sent from here.
      nameField.setEnabled(!userStatus.getId().equals("215734e0-383d-11e2-81c1-0800200c9a66"));
      nameField.setWidth("12em");
      nameField.setValue(this.userStatus.getName());
      nameField.setConverter(new StatusDisplayNameConverter());
      components.add(nameField);

      // Status Note
      noteField.setCaption(rootUI.__(I18N_KEY_NOTE_LABEL));
      noteField.setDescription(rootUI.__(I18N_KEY_NOTE_DESC));
      noteField.setColumns(20);
      noteField.setRows(10);
      noteField.setImmediate(true);
      noteField.setValue(this.userStatus.getNote());
      noteField.addFocusListener(new FieldEvents.FocusListener() {
        private static final long serialVersionUID = 1L;

        @Override
        public void focus(FieldEvents.FocusEvent event) {
        }
      });
      noteField.addBlurListener(new FieldEvents.BlurListener() {
        private static final long serialVersionUID = 1L;

        @Override
        public void blur(FieldEvents.BlurEvent event) {
        }
      });
      components.add(noteField);

      // Status Type
      typeField.setCaption(rootUI.__(I18N_KEY_TYPE_LABEL));
      typeField.setDescription(rootUI.__(I18N_KEY_TYPE_DESCRIPTION_LABEL));
      // Together with setNullSelectionAllowed(false), the user can only pick one of the listed
      // type identifiers and cannot clear the choice.
      typeField.setTextInputAllowed(false);
      typeField.setEnabled(!userStatus.getId().equals("215734e0-383d-11e2-81c1-0800200c9a66"));
      typeField.setWidth("12em");
      typeField.setNullSelectionAllowed(false);
      // The config model's values are copied into a new list, so sorting here does not reorder the
      // model's own collection.
      List<UserStatusTypeConfigDescriptor> statusTypes = new ArrayList<UserStatusTypeConfigDescriptor>(session.getConfigModel().getUserStatusTypeConfigDescriptors().values());
      Collections.sort(statusTypes, new StatusTypeComparator());
      for (UserStatusTypeConfigDescriptor statusType : statusTypes) {
        // The identifier is the item id, which is what the bound "type" property receives. For
        // identifier "away" the icon path would be "images/user_status_away.png".
        typeField.addItem(statusType.getIdentifier());
        typeField.setItemCaption(statusType.getIdentifier(), rootUI.__(statusType.getI18nKey()));
        typeField.setItemIcon(statusType.getIdentifier(), new ThemeResource("images/user_status_" + statusType.getIdentifier() + ".png"));
      }
      // Set after the items exist, so the stored type matches one of the added item ids.
      typeField.setValue(this.userStatus.getType());
      components.add(typeField);
    }
    // Bound on every startup, since shutdown unbinds them; the fields above are built only once.
    fieldGroup.bind(nameField, "name");
    fieldGroup.bind(noteField, "note");
    fieldGroup.bind(typeField, "type");
  }

  /**
   * Unbinding lets the next startup bind the same field instances again without rebuilding them.
   */
  @Override
  public void shutdown(ComponentContext context) {
    super.shutdown(context);
    fieldGroup.unbind(nameField);
    fieldGroup.unbind(typeField);
    fieldGroup.unbind(noteField);
  }

  @Override
  public int getSortOrder() {
    return 0;
  }

  @Override
  public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
  }

  /**
   * Runs after the commit has written the field values into userStatus, so the request carries the
   * edited name, note and type. Both branches send asynchronously and return before the core
   * answers.
   */
  @Override
  public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
    // if this is a new status, instruct the core to create it
    if (!session.getConfigModel().getUserStatuses().containsIndex("id", userStatus.getId())) {
      createUserStatus();
    }
    else {
      // this is an existing status, instruct the core to save it
      saveUserStatus();
    }

  }

  private void saveUserStatus() {
    // this status cannot be modified in the administration panel
    if (userStatus.getId().equals("215734e0-383d-11e2-81c1-0800200c9a66")) { return; }

    UserStatusEditRequest request = new UserStatusEditRequest(userStatus);
    // The destination is the config request address plus the active core server id, for example
    // "...config.request-" followed by "core1" for a server with id "core1". A successful reply is
    // ignored.
    rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request,
        new RequestClient.Callback() {

          @Override
          public void onSuccess(Reply reply) {
            // no-op
          }

          // rootUI.access runs the logging and dialog with the UI session locked, as Vaadin
          // requires for changes made from a callback thread.
          @Override
          public void onException(final Exception exception) {
            rootUI.access(new Runnable() {

              @Override
              public void run() {
                logger.error("Exception saving status properties: ", exception);
                rootUI.openErrorDialog("There was a problem saving the status: " + exception.getMessage(), exception);
              }

            });
          }

        });
  }

  /**
   * Unlike saveUserStatus, creation has no fixed-id check, and its failures use the same
   * log-and-dialog pattern.
   */
  private void createUserStatus() {
    UserStatusCreateRequest request = new UserStatusCreateRequest(userStatus);
    rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.config.request-" + rootUI.getActiveCoreServer().getId(), request,
        new RequestClient.Callback() {

          @Override
          public void onSuccess(Reply reply) {
            // no-op
          }

          @Override
          public void onException(final Exception exception) {
            rootUI.access(new Runnable() {

              @Override
              public void run() {
                CoreUserStatusFormSection.logger.error("Exception creating user status: ", exception);
                CoreUserStatusFormSection.this.rootUI.openErrorDialog("There was a problem creating the user status: " + exception.getMessage(), exception);
              }

            });
          }

        });

  }

}
