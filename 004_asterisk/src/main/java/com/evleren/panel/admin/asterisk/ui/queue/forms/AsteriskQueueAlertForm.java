/*
 * Builds the editing form for one queue alert: a required name, token fields that choose included
 * user groups, included users and excluded users, and a table of alert thresholds, one row per
 * alert. Startup fetches the two administration sessions, subscribes to user and user group
 * changes in the core configuration model, and then builds each section. Each section writes its
 * edits straight into the inherited queueAlert model. Later user and group changes come back
 * through collectionChange and propertyChange, which keep the selectable lists and token captions
 * current. On commit, preCommit checks every range field in needsValidation, and postCommit sends
 * an ADD or UPDATE request to the active core server.
 */
package com.evleren.panel.admin.asterisk.ui.queue.forms;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.colorpicker.Color;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ColorPicker;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.colorpicker.ColorChangeEvent;
import com.vaadin.ui.components.colorpicker.ColorChangeListener;
import com.evleren.panel.admin.asterisk.queue.service.AsteriskQueueAlertFactory;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.lib.admin.asterisk.model.config.AlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskQueueAlertConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskQueueAlertConfigurationRequest;
import com.evleren.panel.lib.admin.model.UserConfiguration;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.enums.AlertType;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.ui.CustomTokenField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tokenfield.TokenField;

/**
 * One instance serves as the field group commit handler and as collection and property listener on
 * the configuration model, so startup and shutdown must register and deregister it symmetrically.
 */
public class AsteriskQueueAlertForm extends AsteriskQueueAlertFactory implements FieldGroup.CommitHandler, CollectionChangeListener, PropertyChangeListener {
  
  private static final long serialVersionUID = -7358901912729125395L;
  private static final Logger logger = LoggerFactory.getLogger(AsteriskQueueAlertForm.class);
  
  private static final String I18N_TITLE = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.title";
  private static final String I18N_NAME_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.name";
  private static final String I18N_NAME_DESCRIPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.name_description";
  private static final String I18N_NAME_REQUIRED_ERROR = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.name_error";
  private static final String I18N_TOKEN_USER_GROUP_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_user_group_caption";
  private static final String I18N_TOKEN_USER_GROUP_DESCRIPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_user_group_description";
  private static final String I18N_TOKEN_USER_GROUP_PROMPT = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_user_group_prompt";
  private static final String I18N_TOKEN_IUSER_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_iuser_caption";
  private static final String I18N_TOKEN_IUSER_DESCRIPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_iuser_description";
  private static final String I18N_TOKEN_IUSER_PROMPT = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_iuser_prompt";
  private static final String I18N_TOKEN_EUSER_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_euser_caption";
  private static final String I18N_TOKEN_EUSER_DESCRIPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_euser_description";
  private static final String I18N_TOKEN_EUSER_PROMPT = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.token_euser_prompt";
  private static final String I18N_ADD_BUTTON_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.add_caption";

  private static final String I18N_TABLE_HEADER_NOTIFICATION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_notification";
  private static final String I18N_TABLE_HEADER_TYPE = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_type";
  private static final String I18N_TABLE_HEADER_RANGE = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_range";
  private static final String I18N_TABLE_HEADER_UNIT = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_unit";
  private static final String I18N_TABLE_HEADER_COLOR = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_color";
  private static final String I18N_TABLE_HEADER_ACTIONS = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_header_actions";

  private static final String I18N_TABLE_VALIDATION_MAX = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_validation_max";
  private static final String I18N_TABLE_VALIDATION_MIN = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_validation_min";
  private static final String I18N_TABLE_VALIDATION_NUMBER = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_validation_number";

  private static final String I18N_TABLE_DELETE = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_delete";
  private static final String I18N_TABLE_COLOR_CAPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_color_caption";
  private static final String I18N_TABLE_COLOR_DESCRIPTION = "com.evleren.panel.admin.asterisk.ui.queue.alert.forms.table_color_description";
  
  /**
   * Colour given to newly created alerts, as an RGB int passed to Color; 0xFFFFFF is white.
   */
  private static final int DEFAULT_COLOR = 0xFFFFFF;
  
  /**
   * Supplies the user and user group configuration model and the root UI that names the active
   * core server.
   */
  private CoreAdministrationSession session;
  /**
   * Read only in postCommit, to decide whether the alert is new or already stored.
   */
  private AsteriskAdministrationSession asteriskSession;
  
  private TextField displayNameField;
  private CustomTokenField includeUserTokenField;
  private CustomTokenField excludeUserTokenField;
  private CustomTokenField userGroupTokenField;
  
  private Table alertTable;
  private VerticalLayout mainTableLayout;
  
  /**
   * Holds the groups still offered for selection; a group leaves this container while it is a
   * token and comes back when the token is removed.
   */
  private BeanItemContainer<UserGroupConfiguration> userGroups;
  /**
   * The included and excluded containers hold the same users and are changed together, so a user
   * chosen on either side is offered on neither.
   */
  private BeanItemContainer<UserConfiguration> includedUsers;
  private BeanItemContainer<UserConfiguration> excludedUsers;

  /**
   * Range text fields for each table row, keyed by their alert, two per row (min and max);
   * preCommit checks every value and the delete button drops a row's entries.
   */
  private Multimap<AlertConfiguration, TextField> needsValidation;
  
  /********************************************************\
   * OSGI Lifecycle Methods
  \********************************************************/
  @Override
  public void startup(ComponentContext context) {
    // The base startup runs first; everything below uses rootUI, fieldGroup, components and
    // queueAlert, which this class never assigns itself.
    super.startup(context);
    try {
      // Sessions are looked up by class name; a missing session becomes an IllegalStateException,
      // so startup fails instead of leaving the form half built.
      this.session = (CoreAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.session.CoreAdministrationSession");
      this.asteriskSession = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession("com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession");
    } catch(SessionNotAvailableException e){
      throw new IllegalStateException(e);
    }
    // Must exist before buildTableComponents, whose range column generator puts fields into it.
    this.needsValidation = HashMultimap.create();
    
    // Listeners are registered before any container exists, which is why collectionChange checks
    // the containers for null.
    registerToUsers();
    registerToUserGroups();
    
    // Each build step appends to components in turn, so this call order is the order the sections
    // are added.
    buildHeaderComponents();
    buildUserGroupComponents();
    buildUserComponents();
    buildTableComponents();
  }
  
  /********************************************************\
   * Private Init Functions
  \********************************************************/
  private void buildHeaderComponents(){
    Label title = new Label(rootUI.__(I18N_TITLE));
    title.addStyleName("h2");
    components.add(title);
    
    this.displayNameField = new TextField();
    this.displayNameField.setCaption(rootUI.__(I18N_NAME_CAPTION));
    this.displayNameField.setDescription(rootUI.__(I18N_NAME_DESCRIPTION));
    // An empty name fails the required check and shows the translated required error.
    this.displayNameField.setRequired(true);
    this.displayNameField.setEnabled(true);
    this.displayNameField.setRequiredError(rootUI.__(I18N_NAME_REQUIRED_ERROR));
    this.displayNameField.setWidth("12em");
    // Binds the field to the displayName property of the field group's item; removeFieldGroups
    // undoes this on shutdown.
    fieldGroup.bind(displayNameField, "displayName");
    
    components.add(displayNameField);
  }
  
  private void buildUserGroupComponents(){
    // Starts with every user group in the config model; groups are taken out as tokens are
    // restored below or added by the user.
    this.userGroups = new BeanItemContainer<>(UserGroupConfiguration.class, this.session.getConfigModel().getUserGroups().values());

    this.userGroupTokenField = new CustomTokenField(rootUI.__(I18N_TOKEN_USER_GROUP_CAPTION));
    this.userGroupTokenField.setStyleName("tokenfield");
    this.userGroupTokenField.setWidth("100%");
    this.userGroupTokenField.setInputWidth("300px"); 
    this.userGroupTokenField.setFilteringMode(FilteringMode.CONTAINS);
    this.userGroupTokenField.setTokenCaptionPropertyId("displayName");
    this.userGroupTokenField.setInputPrompt(rootUI.__(I18N_TOKEN_USER_GROUP_PROMPT));
    this.userGroupTokenField.setDescription(rootUI.__(I18N_TOKEN_USER_GROUP_DESCRIPTION));
    // Only items from the container can become tokens; typed text never creates a new group.
    this.userGroupTokenField.setNewTokensAllowed(false);
    this.userGroupTokenField.setContainerDataSource(this.userGroups);
    this.userGroupTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
    // The event source is the group itself, not the field. ADD moves the group out of the
    // selectable list and into the alert's included group ids; any other type drops the id from
    // the alert and returns the group to the list, re-sorted, only if it still exists in the
    // config model.
    this.userGroupTokenField.addChangeListener((event) -> {
      UserGroupConfiguration userGroup = (UserGroupConfiguration) event.getSource();
      if (event.getType() == CustomTokenField.ValueChangeEvent.Type.ADD){
        userGroups.removeItem(userGroup);
        this.queueAlert.addIncludedUserGroup(userGroup.getId());
      } else {
        // Groups already deleted from the configuration are not offered again; the else branch
        // only removes the id from the alert.
        if (this.session.getConfigModel().getUserGroups().contains((UserGroupConfiguration) event.getSource())){
          ((BeanItemContainer)userGroups).addItem(event.getSource());
          userGroups.sort(new String []{"displayName"}, new boolean[]{true});
          this.queueAlert.removeIncludedUserGroup(userGroup.getId());
        } else {
          this.queueAlert.removeIncludedUserGroup(userGroup.getId());
        }
      }
    });
    // Restores tokens from the stored ids by looking up each id in the group index; an id with no
    // matching group is pruned from the alert instead of shown.
    IndexedCollection<UserGroupConfiguration> userGroupsIndex = this.session.getConfigModel().getUserGroups();
    this.queueAlert.getIncludedUserGroups().forEach((ug) -> {
      UserGroupConfiguration userGroup = userGroupsIndex.get("id", ug);
      if (userGroup != null){
        this.userGroupTokenField.addToken(userGroup);
      } else {
        this.queueAlert.removeIncludedUserGroup(ug);
      }
    });
    // Sorted ascending by displayName once the restored tokens are in place.
    userGroups.sort(new String []{"displayName"}, new boolean[]{true});
    components.add(this.userGroupTokenField);
  }

  private void buildUserComponents(){
    // Both containers are filled from the same user collection; the listeners below keep them in
    // step.
    includedUsers = new BeanItemContainer<>(UserConfiguration.class, this.session.getConfigModel().getUsers().values());
    excludedUsers = new BeanItemContainer<>(UserConfiguration.class, this.session.getConfigModel().getUsers().values());
    IndexedCollection<UserConfiguration> userIndex = this.session.getConfigModel().getUsers();
    
    this.includeUserTokenField = new CustomTokenField(rootUI.__(I18N_TOKEN_IUSER_CAPTION));
    this.includeUserTokenField.setStyleName("tokenfield");
    this.includeUserTokenField.setWidth("100%");
    this.includeUserTokenField.setInputWidth("300px");
    this.includeUserTokenField.setFilteringMode(FilteringMode.CONTAINS);
    this.includeUserTokenField.setTokenCaptionPropertyId("displayName");
    this.includeUserTokenField.setInputPrompt(rootUI.__(I18N_TOKEN_IUSER_PROMPT));
    this.includeUserTokenField.setDescription(rootUI.__(I18N_TOKEN_IUSER_DESCRIPTION));
    this.includeUserTokenField.setNewTokensAllowed(false);
    this.includeUserTokenField.setContainerDataSource(includedUsers);
    this.includeUserTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
    // Adding an included user removes it from both containers, so it cannot also be picked as
    // excluded; removal returns it to both, re-sorted, only while the user still exists, and drops
    // its id from the alert in every case.
    this.includeUserTokenField.addChangeListener((event) -> {
      UserConfiguration user = (UserConfiguration) event.getSource();
      if (event.getType() == CustomTokenField.ValueChangeEvent.Type.ADD){
        includedUsers.removeItem(user);
        excludedUsers.removeItem(user);
        this.queueAlert.addIncludedUser(user.getId());
      } else {
        // A user removed from the configuration is not put back into either list; only its id is
        // dropped.
        if (this.session.getConfigModel().getUsers().contains((UserConfiguration) event.getSource())){
          includedUsers.addItem(user);
          excludedUsers.addItem(user);
          includedUsers.sort(new String []{"displayName"}, new boolean[]{true});
          excludedUsers.sort(new String []{"displayName"}, new boolean[]{true});
          this.queueAlert.removeIncludedUser(user.getId());
        } else {
          this.queueAlert.removeIncludedUser(user.getId());
        }
      }
    });
    // Restores included users from stored ids; ids with no matching user in the index are pruned
    // from the alert.
    this.queueAlert.getIncludedUsers().forEach((includedUser) -> {
      UserConfiguration user = userIndex.get("id", includedUser);
      if (user != null){
        this.includeUserTokenField.addToken(user);
      } else {
        this.queueAlert.removeIncludedUser(includedUser);
      }
    });
    
    this.excludeUserTokenField = new CustomTokenField(rootUI.__(I18N_TOKEN_EUSER_CAPTION));
    this.excludeUserTokenField.setStyleName("tokenfield");
    this.excludeUserTokenField.setWidth("100%");
    this.excludeUserTokenField.setInputWidth("300px");
    this.excludeUserTokenField.setFilteringMode(FilteringMode.CONTAINS);
    this.excludeUserTokenField.setTokenCaptionPropertyId("displayName");
    this.excludeUserTokenField.setInputPrompt(rootUI.__(I18N_TOKEN_EUSER_PROMPT));
    this.excludeUserTokenField.setDescription(rootUI.__(I18N_TOKEN_EUSER_DESCRIPTION));
    this.excludeUserTokenField.setNewTokensAllowed(false);
    this.excludeUserTokenField.setContainerDataSource(excludedUsers);
    this.excludeUserTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
    // Mirrors the include listener but maintains the alert's excluded user ids; the shared
    // containers again keep one user out of both lists while chosen on either side.
    this.excludeUserTokenField.addChangeListener((event) -> {
      UserConfiguration user = (UserConfiguration) event.getSource();
      if (event.getType() == CustomTokenField.ValueChangeEvent.Type.ADD){
        includedUsers.removeItem(user);
        excludedUsers.removeItem(user);
        this.queueAlert.addExcludedUser(user.getId());
      } else {
        if (this.session.getConfigModel().getUsers().contains((UserConfiguration) event.getSource())){
          includedUsers.addItem(user);
          excludedUsers.addItem(user);
          includedUsers.sort(new String []{"displayName"}, new boolean[]{true});
          excludedUsers.sort(new String []{"displayName"}, new boolean[]{true});
          this.queueAlert.removeExcludedUser(user.getId());
        } else {
          this.queueAlert.removeExcludedUser(user.getId());
        }
      }
    });
    // Restores excluded users the same way; stale ids are removed from the alert.
    this.queueAlert.getExcludedUsers().forEach((excludedUser) -> {
      UserConfiguration user = userIndex.get("id", excludedUser);
      if (user != null){
        this.excludeUserTokenField.addToken(user);
      } else {
        this.queueAlert.removeExcludedUser(excludedUser);
      }
    });
    
    // Both lists are sorted once after all tokens are restored.
    includedUsers.sort(new String []{"displayName"}, new boolean[]{true});
    excludedUsers.sort(new String []{"displayName"}, new boolean[]{true});
    components.add(includeUserTokenField);
    components.add(excludeUserTokenField);
  }
  
  private void buildTableComponents(){
    this.mainTableLayout = new VerticalLayout();
    this.mainTableLayout.setWidth("100%");
    // MarginInfo takes top, right, bottom, left, so only a right margin is set.
    this.mainTableLayout.setMargin(new MarginInfo(false, true, false, false));
    
    buildTableHeader();
    buildTable();
    
    components.add(mainTableLayout);
  }
  
  private void buildTableHeader(){
    HorizontalLayout tableHeaderLayout = new HorizontalLayout();
    tableHeaderLayout.setSpacing(true);
    
    // Offers every AlertType sorted by its text caption; null selection is off and ABANDONED_CALLS
    // is preselected, so the add button has a type to pass.
    ComboBox alarmTypeComboBox = new ComboBox();
    alarmTypeComboBox.setNullSelectionAllowed(false);
    alarmTypeComboBox.setNewItemsAllowed(false);
    BeanItemContainer<AlertType> types = new BeanItemContainer<>(AlertType.class, Arrays.asList(AlertType.values()));
    alarmTypeComboBox.setContainerDataSource(types);
    alarmTypeComboBox.setItemCaptionPropertyId("text");
    types.sort(new String []{"text"}, new boolean[]{true});
    alarmTypeComboBox.setValue(AlertType.ABANDONED_CALLS);

    Button addAlarmButton = new Button(rootUI.__(I18N_ADD_BUTTON_CAPTION));
    addAlarmButton.setStyleName("link");
    // Each click creates a fresh alert of the selected type; nothing here prevents several alerts
    // of the same type.
    addAlarmButton.addClickListener((Button.ClickListener & Serializable) (click) -> {
      createNewAlert((AlertType) alarmTypeComboBox.getValue());
    });
    
    tableHeaderLayout.addComponent(alarmTypeComboBox);
    tableHeaderLayout.addComponent(addAlarmButton);
    tableHeaderLayout.setComponentAlignment(alarmTypeComboBox, Alignment.BOTTOM_RIGHT);
    tableHeaderLayout.setComponentAlignment(addAlarmButton, Alignment.BOTTOM_RIGHT);
    
    mainTableLayout.addComponent(tableHeaderLayout);
    mainTableLayout.setComponentAlignment(tableHeaderLayout, Alignment.BOTTOM_RIGHT);
  }
  
  private void buildTable(){
    // Rows are keyed by the AlertConfiguration object itself, so the generators cast itemId back
    // to it and the delete button removes the row by the same object.
    alertTable = new Table();
    alertTable.setSizeFull();
    alertTable.setPageLength(20);
    // Columns are added in display order: notification, type, range, unit, colour, actions. Only
    // the four container properties receive cell values in addAlert; the type and range columns
    // are generated per row from the alert.
    alertTable.addContainerProperty(rootUI.__(I18N_TABLE_HEADER_NOTIFICATION), CheckBox.class, null);
    // Shows the translated type name next to a help icon whose tooltip is the type's translated
    // description.
    alertTable.addGeneratedColumn(rootUI.__(I18N_TABLE_HEADER_TYPE), (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
      AlertConfiguration alert = (AlertConfiguration) itemId;
      HorizontalLayout typeLayout = new HorizontalLayout();
      Label typeLabel = new Label(rootUI.__(alert.getType().getTextI18n()));
      Image questionImage = new Image();
      questionImage.setIcon(new ThemeResource("images/question_sign.png"));
      questionImage.setStyleName("question-image");
      questionImage.setDescription(rootUI.__(alert.getType().getDescriptionI18n()));
      typeLayout.addComponent(questionImage);
      typeLayout.addComponent(typeLabel);
      return typeLayout;
    });
    // Builds a min and a max field over the alert's shared Range object. Typing in either field
    // writes the parsed number into the range at once and rewrites the other field, so its
    // validator runs again against the new range.
    alertTable.addGeneratedColumn(rootUI.__(I18N_TABLE_HEADER_RANGE), (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
      AlertConfiguration alert = (AlertConfiguration) itemId;
      HorizontalLayout rangeLayout = new HorizontalLayout();
      rangeLayout.setSpacing(true);
      
      Label minLabel = new Label("n > ");
      TextField minField = new TextField();
      TextField maxField = new TextField();
      minField.setWidth("50px");
      // Initial text comes from the range; the Integer converter reports bad text with the number
      // error message, and a null value is shown as "0".
      minField.setValue(String.valueOf(alert.getRange().getMin()));
      minField.setConverter(Integer.class);
      minField.setNullRepresentation("0");
      minField.setNullSettingAllowed(true);
      // Checks the whole range rather than the value being validated, so either field can turn
      // invalid when the other one changes.
      minField.addValidator((Validator & Serializable) (v) -> {
        if (!alert.getRange().isValid()){
          throw new Validator.InvalidValueException(rootUI.__(I18N_TABLE_VALIDATION_MIN));
        }
      });
      minField.setConversionError(rootUI.__(I18N_TABLE_VALIDATION_NUMBER));
      minField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) (text) -> {
        // Queued through rootUI.access; a parse failure is swallowed and leaves the max field
        // unchanged.
        rootUI.access(() -> {
          try{
            int i = 0;
            if (maxField.getValue() != null){
              // Commas are stripped, so "1,000" parses as 1000; any other non-digit text throws
              // NumberFormatException.
              i = Integer.parseInt(maxField.getValue().replaceAll(",", "")); // remove any clear text separators
            }
            // Writing Integer.MAX_VALUE and then the parsed number makes two real value changes,
            // so the max field sees a change even when its number is the same; for "1,000" it
            // becomes "2147483647", then "1000". setValue raises no text change events, so the two
            // listeners do not trigger each other.
            maxField.setValue(String.valueOf(Integer.MAX_VALUE));
            maxField.setValue(String.valueOf(i));
          } catch (NumberFormatException nfe){
            
          }
        });
        try {
          // The range follows the raw text on each keystroke, separate from the converter;
          // unparseable text is logged at debug and keeps the previous min.
          if (text.getText() != null){
            int min = Integer.parseInt(text.getText().replaceAll(",", "")); // remove any clear text separators
            alert.getRange().setMin(min);
          }
        } catch (NumberFormatException nfe){
          logger.debug("Tried to parse invalid number for alert min value. ", nfe);
        }
      });
      // Registered for preCommit; HashMultimap keeps both the min and the max field under the same
      // alert key.
      needsValidation.put(alert, minField);
      Label maxLabel = new Label("n < ");
      maxField.setWidth("50px");
      maxField.setValue(String.valueOf(alert.getRange().getMax()));
      maxField.setConverter(Integer.class);
      maxField.setNullRepresentation("0");
      maxField.setNullSettingAllowed(true);
      maxField.setConversionError(rootUI.__(I18N_TABLE_VALIDATION_NUMBER));
      maxField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) (text) -> {
        // Same nudge as in the min listener, aimed at the min field, so the min validator is rerun
        // when the max changes.
        rootUI.access(() -> {
          try{
            int i = 0;
            if (minField.getValue() != null){
              i = Integer.parseInt(minField.getValue().replaceAll(",", "")); // remove any clear text separators
            }
            minField.setValue(String.valueOf(Integer.MAX_VALUE));
            minField.setValue(String.valueOf(i));
          } catch (NumberFormatException nfe){
            
          }
        });
        try {
          if (text.getText() != null){
            // Commas are stripped as for the min; a valid number replaces the range's max at once.
            int max = Integer.parseInt(text.getText().replaceAll(",", "")); // remove any clear text separators
            alert.getRange().setMax(max);
          }
        } catch (NumberFormatException nfe){
          logger.debug("Tried to parse invalid number for alert max value. ", nfe);
        }
      });
      // Also checks the whole shared range, with the max-specific message.
      maxField.addValidator((Validator & Serializable) (v) -> {
        if (!alert.getRange().isValid()){
          throw new Validator.InvalidValueException(rootUI.__(I18N_TABLE_VALIDATION_MAX));
        }
      });
      needsValidation.put(alert, maxField);
      
      rangeLayout.addComponent(minLabel);
      rangeLayout.addComponent(minField);
      rangeLayout.addComponent(maxLabel);
      rangeLayout.addComponent(maxField);
      return rangeLayout;
    });
    alertTable.addContainerProperty(rootUI.__(I18N_TABLE_HEADER_UNIT), Label.class, null);
    alertTable.addContainerProperty(rootUI.__(I18N_TABLE_HEADER_COLOR), ColorPicker.class, null);
    alertTable.addContainerProperty(rootUI.__(I18N_TABLE_HEADER_ACTIONS), Button.class, null);
    
    mainTableLayout.addComponent(alertTable);
    // An expand ratio of 1 gives the table all height left below the header row.
    mainTableLayout.setExpandRatio(alertTable, 1.0f);
    
    // Stored alerts become rows only after every column exists, because addAlert fills the cells
    // by column.
    queueAlert.getAlerts().values().forEach(this::addAlert);
  }
  
  private void createNewAlert(AlertType alertType){
    // New alerts start with notification on, range (0, 0) and white. They are added to the model
    // before the row, so commit and delete both see them.
    AlertConfiguration newAlert = new AlertConfiguration(true, alertType, new AlertConfiguration.Range(0, 0), DEFAULT_COLOR);
    queueAlert.addAlert(newAlert);
    addAlert(newAlert);
  }
  
  /**
   * Builds the four per-row cell components. Each listener writes straight into the alert, so
   * edits reach the model before any commit.
   */
  private void addAlert(AlertConfiguration alert){
    CheckBox notificationCheckBox = new CheckBox();
    notificationCheckBox.setValue(alert.isNotification());
    notificationCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) (value) -> {
      alert.setNotification((Boolean) value.getProperty().getValue());
    });
    
    // The unit caption is the translated unit text of the alert's type.
    Label unitLabel = new Label(rootUI.__(alert.getType().getUnitsI18n()));
    
    ColorPicker colorPicker = new ColorPicker(rootUI.__(I18N_TABLE_COLOR_CAPTION), new Color(alert.getColor()));
    colorPicker.setDescription(rootUI.__(I18N_TABLE_COLOR_DESCRIPTION));
    colorPicker.addColorChangeListener(new ColorChangeListener() {
      private static final long serialVersionUID = 3893309137170707535L;

      @Override
      public void colorChanged(ColorChangeEvent event) {
        // Stores the chosen colour as its RGB int, the same form passed to Color when the picker
        // is built.
        alert.setColor(event.getColor().getRGB());
      }
    });
    
    Button deleteButton = new Button(rootUI.__(I18N_TABLE_DELETE));
    deleteButton.setStyleName("link");
    // Removes the alert from the model, its table row and its range fields in needsValidation, so
    // a deleted row no longer blocks a commit.
    deleteButton.addClickListener((Button.ClickListener & Serializable) (click) -> {
      rootUI.access(() -> {
        queueAlert.removeAlert(alert);
        alertTable.removeItem(alert);
        needsValidation.removeAll(alert);
      });
    });
    
    rootUI.access(() -> {
      // Table.addItem fills the visible non-generated columns in order, so these four values map
      // to notification, unit, colour and actions; the type and range columns are skipped.
      alertTable.addItem(new Object[]{ notificationCheckBox, unitLabel, colorPicker, deleteButton }, alert);
    });
  }

  /********************************************************\
   * OSGI DeActive Lifecycle Methods
  \********************************************************/
  @Override
  public void shutdown(ComponentContext context) {
    // The base shutdown runs first, then each registration made in startup is undone.
    super.shutdown(context);
    deregisterFromUsers();
    deregisterFromUserGroups();
    
    removeFieldGroups();
  }
  
  private void removeFieldGroups(){
    // Undoes the binding made in buildHeaderComponents.
    fieldGroup.unbind(displayNameField);
  }
  
  private void registerToUsers(){
    // The config model reports user additions and removals under "user"; each current user also
    // gets displayName and username listeners so token captions follow renames.
    this.session.getConfigModel().addCollectionChangeListener("user", this);
    for (UserConfiguration userConfiguration : this.session.getConfigModel().getUsers().values()) {
      userConfiguration.addPropertyChangeListener("displayName", this);
      userConfiguration.addPropertyChangeListener("username", this);
    }
  }
  
  private void deregisterFromUsers(){
    // Covers users added since startup as well, because collectionChange gave those users the same
    // two listeners.
    this.session.getConfigModel().removeCollectionChangeListener("user", this);
    for (UserConfiguration userConfiguration : this.session.getConfigModel().getUsers().values()) {
      userConfiguration.removePropertyChangeListener("displayName", this);
      userConfiguration.removePropertyChangeListener("username", this);
    }
  }
  
  private void registerToUserGroups(){
    // Groups only get a displayName listener, the one property propertyChange handles for them.
    this.session.getConfigModel().addCollectionChangeListener("userGroup", this);
    for (UserGroupConfiguration userGroupConfiguration : this.session.getConfigModel().getUserGroups().values()) {
      userGroupConfiguration.addPropertyChangeListener("displayName", this);
    }
  }
  
  private void deregisterFromUserGroups(){
    this.session.getConfigModel().removeCollectionChangeListener("userGroup", this);
    // Mirrors registerToUserGroups, including groups added later through collectionChange.
    for (UserGroupConfiguration userGroupConfiguration : this.session.getConfigModel().getUserGroups().values()) {
      userGroupConfiguration.removePropertyChangeListener("displayName", this);
    }
  }
  
  @Override
  public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
    // Any range field that isValid rejects aborts the whole commit. Both range validators check
    // the shared range, so an invalid range makes both of that row's fields fail.
    for (TextField field : this.needsValidation.values()){
      if (!field.isValid()){
        throw new FieldGroup.CommitException("Unable to save queue alert, invalid field");
      }
    }
  }
  
  @Override
  public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
    // The stored queue alerts are keyed by id: an id not yet present sends an ADD request, an
    // existing id sends an UPDATE.
    if (!this.asteriskSession.getConfigurationModel().getQueueAlerts().containsKey(this.queueAlert.getId())){
      createAsteriskQueueConfiguration();
    } else {
      saveAsteriskQueueConfiguration();
    }
  }
  
  private void createAsteriskQueueConfiguration(){
    // The request carries the single queueAlert wrapped in a one-element array.
    AsteriskQueueAlertConfigurationRequest request = new AsteriskQueueAlertConfigurationRequest(AsteriskQueueAlertConfigurationRequest.Type.ADD, new AsteriskQueueAlertConfiguration[]{ queueAlert });
    CommunicationModule communication = this.rootUI.getModule(CommunicationModule.class);
    // The address ends with the active core server's id, so the request goes to that server only.
    // Success is only logged.
    communication.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
      @Override
      public void onSuccess(Reply reply) {
        logger.info("Successfully created Queue Alert: {}", queueAlert);
      }
      @Override
      public void onException(Exception exception) {
        // The error dialog is opened inside rootUI.access so the UI change is made under the
        // session lock, whatever thread runs the callback.
        rootUI.access(() -> {
          logger.error("Exception creating asterisk queue alert: {}, ", queueAlert, exception);
          rootUI.openErrorDialog("There was a problem creating the queue alert: " + exception.getMessage(), exception);
        });
      }
    });
  }
  
  private void saveAsteriskQueueConfiguration(){
    // Same flow as createAsteriskQueueConfiguration with an UPDATE request and update messages.
    AsteriskQueueAlertConfigurationRequest request = new AsteriskQueueAlertConfigurationRequest(AsteriskQueueAlertConfigurationRequest.Type.UPDATE, new AsteriskQueueAlertConfiguration[]{ queueAlert });
    CommunicationModule communication = this.rootUI.getModule(CommunicationModule.class);
    communication.send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(), request, new RequestClient.Callback() {
      @Override
      public void onSuccess(Reply reply) {
        logger.info("Successfully updated Queue Alert: {}", queueAlert);
      }
      @Override
      public void onException(Exception exception) {
        rootUI.access(() -> {
          logger.error("Exception updating asterisk queue alert: {}, ", queueAlert, exception);
          rootUI.openErrorDialog("There was a problem updating the queue alert: " + exception.getMessage(), exception);
        });
      }
    });
  }
  
  @Override
  public int getSortOrder() {
    return 0;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Group renames refresh only the group token field; user changes go to updateUserDisplayName.
    if (evt.getPropertyName().equals("displayName")){
      if(evt.getSource() instanceof UserConfiguration) {
        updateUserDisplayName(evt);
      } else if (evt.getSource() instanceof UserGroupConfiguration){
        this.userGroupTokenField.updateTokenCaption((UserGroupConfiguration) evt.getSource(), rootUI);
      }
    } else if (evt.getPropertyName().equals("username")){
      if (evt.getSource() instanceof  UserConfiguration){
        updateUserDisplayName(evt);
      }
    }
  }
  
  private void updateUserDisplayName(PropertyChangeEvent evt){
    UserConfiguration userConfiguration = (UserConfiguration) evt.getSource();
    // The user may be a token in either field, so both fields are asked to refresh its caption.
    this.includeUserTokenField.updateTokenCaption(userConfiguration, rootUI);
    this.excludeUserTokenField.updateTokenCaption(userConfiguration, rootUI);
  }
  
  @Override
  public void collectionChange(CollectionChangeEvent event) {
    // Reacts only to events whose collection name matches and whose value has the matching type;
    // other events are ignored.
    if (event.getCollectionName().equals("userGroup") && event.getValue() instanceof UserGroupConfiguration){
      if (event.getType() == CollectionChangeEvent.Type.ADD){
        UserGroupConfiguration userGroupConfiguration = (UserGroupConfiguration) event.getValue();
        // userGroups is null if the event arrives after registration in startup but before
        // buildUserGroupComponents has run.
        if(userGroups != null){
          // New groups are appended without re-sorting.
          this.rootUI.access(() -> userGroups.addItem(userGroupConfiguration));
        }
        userGroupConfiguration.addPropertyChangeListener("displayName", this);
      } else {
        UserGroupConfiguration userGroupConfiguration = (UserGroupConfiguration) event.getValue();
        if(userGroups != null){
          this.rootUI.access(() -> userGroups.removeItem(userGroupConfiguration));
          // Raw cast of the token field's value to a LinkedHashSet of groups; a null or empty set
          // means no token needs removing.
          LinkedHashSet<UserGroupConfiguration> tokenSet = (LinkedHashSet) this.userGroupTokenField.getValue();
          if (tokenSet != null && tokenSet.size() != 0){
            // A deleted group that is still a token is removed from the field as well, so it is
            // not shown or kept among the tokens.
            if (tokenSet.contains(userGroupConfiguration)){
              this.rootUI.access(() -> {
                this.userGroupTokenField.removeToken(userGroupConfiguration);
              });
            }
          }
        }
        // Pairs with the listener added on ADD or in registerToUserGroups, so deleted groups stop
        // calling this form.
        userGroupConfiguration.removePropertyChangeListener("displayName", this);
      }
    } else if (event.getCollectionName().equals("user") && event.getValue() instanceof UserConfiguration){
      if (event.getType() == CollectionChangeEvent.Type.ADD){
        UserConfiguration userConfiguration = (UserConfiguration) event.getValue();
        if(this.includedUsers != null){
          // New users go into both containers, because they are selectable on either side.
          this.rootUI.access(() -> this.includedUsers.addItem(userConfiguration));
        }
        if (this.excludedUsers != null){
          this.rootUI.access(() -> this.excludedUsers.addItem(userConfiguration));
        }
        userConfiguration.addPropertyChangeListener("displayName", this);
        userConfiguration.addPropertyChangeListener("username", this);
      } else {
        UserConfiguration userConfiguration = (UserConfiguration) event.getValue();
        if(this.includedUsers != null){
          // A deleted user is removed from the included list and, if it is an included token, from
          // the field as well.
          this.rootUI.access(() -> this.includedUsers.removeItem(userConfiguration));
          LinkedHashSet<UserConfiguration> tokenSet = (LinkedHashSet) this.includeUserTokenField.getValue();
          if (tokenSet != null && tokenSet.size() != 0){
            if (tokenSet.contains(userConfiguration)){
              this.rootUI.access(() -> {
                this.includeUserTokenField.removeToken(userConfiguration);
              });
            }
          }
        }
        if (this.excludedUsers != null){
          // The same cleanup is done for the excluded list and its token field.
          this.rootUI.access(() -> this.excludedUsers.removeItem(userConfiguration));
          LinkedHashSet<UserConfiguration> tokenSet = (LinkedHashSet) this.excludeUserTokenField.getValue();
          if (tokenSet != null && tokenSet.size() != 0){
            if (tokenSet.contains(userConfiguration)){
              this.rootUI.access(() -> {
                this.excludeUserTokenField.removeToken(userConfiguration);
              });
            }
          }
        }
        // Both property listeners from ADD or registerToUsers are removed for the deleted user.
        userConfiguration.removePropertyChangeListener("displayName", this);
        userConfiguration.removePropertyChangeListener("username", this);
      }
    }
  }

}
