/*
 * Presents and edits one phonebook contact in a detail view. selectContact clears the view, then
 * loadFullContact builds one row per stored email, phone, address, IM, website, note and custom
 * field. Value listeners on each row write straight into the entry objects held by
 * currentFullContact, so edits change that object in place until saveContact prunes blank entries
 * and sends it through PhonebookService, or Cancel reloads it. Three maps keyed by layouts track
 * rows per container, remove-button presence and new-field buttons; resetView replaces them on
 * every load. init must run before any selection, and applyConfig must run before the
 * field-visibility window is used, because that window writes into the map applyConfig stores.
 */
package com.evleren.panel.client.contact.dashboard.controller;

import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.AddressLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.ContactField;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.CustomFieldLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.EmailLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.IMLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.NewFieldButton;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.NotesLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.PhoneNumberLayout;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.PhoneNumberLayout.CallButton;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.RemoveButton;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView.WebsiteLayout;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.services.PhonebookService;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.database.Address;
import com.evleren.panel.lib.contact.database.CustomField;
import com.evleren.panel.lib.contact.database.EmailAddress;
import com.evleren.panel.lib.contact.database.ImAddress;
import com.evleren.panel.lib.contact.database.Note;
import com.evleren.panel.lib.contact.database.PhoneNumber;
import com.evleren.panel.lib.contact.database.Website;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.exception.PhonebookException.PhonebookNotFoundException;
import com.evleren.panel.lib.contact.exception.PhonebookException.PhonebookSecurityException;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Child presenter of a ContactListPresenter; it owns a ContactDetailedView and reacts to its save,
 * delete, edit and fields buttons and to typing in its rows.
 */
public class ContactDetailedViewPresenter extends ContactPresenter {
  /**
   * Label keys passed through rootUI.__ for the fields window title, its checkbox captions and the
   * save and delete failure notifications.
   */
  private final static String ADD_REMOVE_FIELDS_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.addRemoveFields";
  private final static String EMAIL_ADDRESS_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.emailAddress";
  private final static String PHONE_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.phone";
  private final static String ADDRESS_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.address";
  private final static String IM_ADDRESS_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.imAddress";
  private final static String WEBSITE_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.website";
  private final static String NOTES_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.notes";
  private final static String CUSTOM_FIELD_LABEL = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.customField";
  private final static String SAVE_ERROR_TITLE = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.saveErrorTitle";
  private final static String SAVE_ERROR_BODY = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.saveErrorBody";
  private final static String DELETE_ERROR_TITLE = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.deleteErrorTitle";
  private final static String DELETE_ERROR_BODY = "com.evleren.panel.client.contact.dashboard.controller.ContactDetailedViewPresenter.deleteErrorBody";

  /* Configuration keys */
  private static final String EMAIL_VISIBILITY_KEY = "ContactDetailedViewPresenter.emailVisiblityKey";
  /**
   * Each visibility key holds "true" or "false", written with Boolean.toString by the checkbox
   * listeners and read back with Boolean.parseBoolean in applyConfig.
   */
  private static final String PHONE_VISIBILITY_KEY = "ContactDetailedViewPresenter.phoneVisiblityKey";
  private static final String ADDRESS_VISIBILITY_KEY = "ContactDetailedViewPresenter.addressVisiblityKey";
  private static final String IM_VISIBILITY_KEY = "ContactDetailedViewPresenter.imVisiblityKey";
  private static final String WEBSITE_VISIBILITY_KEY = "ContactDetailedViewPresenter.websiteVisiblityKey";
  private static final String NOTES_VISIBILITY_KEY = "ContactDetailedViewPresenter.notesVisiblityKey";
  private static final String CUSTOM_VISIBILITY_KEY = "ContactDetailedViewPresenter.customVisiblityKey";

  /**
   * The parent cast to its concrete type; save and delete take the directory id from it rather
   * than from the contact.
   */
  private final ContactListPresenter contactListPresenter;
  private final ContactDetailedView contactDetailedView;

  /**
   * Null until init calls setPhoneBookService, so canEdit, save, delete and cancel all depend on
   * init having run.
   */
  private PhonebookService phoneBookService;
  private final User currentUser;
  /**
   * The contact whose lists the row listeners mutate in place; saveContact sends this same object
   * and replaces it with the returned copy.
   */
  private FullContact currentFullContact;

  /**
   * Kept in fields so destroy can remove exactly the instances init registered.
   */
  private SaveButtonListener saveButtonListener;
  private EditButtonListener editButtonListener;
  private FieldsButtonClickListener fieldsbuttonClickListener;
  private DeleteButtonListener deleteButtonListener;

  /**
   * Saves the edited contact when the save button is clicked.
   */
  private class SaveButtonListener implements ClickListener {
    private static final long serialVersionUID = -5084713293188238674L;

    @Override
    public void buttonClick(final ClickEvent event) {
      saveContact();
    }
  }

  private class DeleteButtonListener implements ClickListener {
    private static final long serialVersionUID = -4212390023852901190L;

    @Override
    public void buttonClick(final ClickEvent event) {
      deleteContact();
    }
  }

  /**
   * Drives the edit button, whose caption doubles as the edit-mode flag: the edit caption enters
   * edit mode, the cancel caption leaves it.
   */
  private class EditButtonListener implements ClickListener {
    private static final long serialVersionUID = -7623926621629372808L;

    @Override
    public void buttonClick(final ClickEvent event) {
      setButtonLabel();
    }

    /**
     * Runs inside rootUI.access. Entering edit mode first rechecks permission and disables the
     * button if it is gone. Leaving edit mode reloads the contact from the service, because the
     * value listeners have already written every keystroke into currentFullContact and a reload is
     * the only way to drop those edits.
     */
    private void setButtonLabel() {
      final Button editButton = contactDetailedView.getEditButton();
      rootUI.access(() -> {
        // Compares the caption with the same rootUI.__ result that setEditState writes for the
        // cancel label, so the two must use the same key.
        final boolean editing = rootUI.__(ContactDetailedView.getCancelLabel()).equals(editButton.getCaption());
        if (!editing) {
          if (canEdit(currentUser.getConfigurationId(), currentFullContact.getDirectoryId())) {
            // Here editing is false, so this always enters edit mode.
            setEditState(!editing);
          } else {
            contactDetailedView.getEditButton().setEnabled(false);
          }
        } else {
          try {
            // Fetches a fresh copy by user configuration id, directory id and contact id.
            final Optional<FullContact> optFullContact =
                    phoneBookService.findContact(currentUser.getConfigurationId(), currentFullContact.getDirectoryId(),
                    currentFullContact.getId());
            if (optFullContact.isPresent()) {
              // force is true because the id matches the one already shown; selectContact then
              // rebuilds every row and calls setEditState(false).
              selectContact(optFullContact.get(), true, false);
            } else {
              // When no contact comes back, or on a security exception, only a trace line is
              // logged and the view stays in edit mode.
              logger.trace(
                      "Attempted to select a contact, empty contact was returned from database (likely deleted). Removed the contact from the container.");
            }
          } catch (final PhonebookSecurityException e) {
            logger.trace("Cannot select the contact, user: {} does not have permission.", currentUser);
          }
        }
      });
    }
  }

  /**
   * Opens a modal window with one checkbox per field group, letting the user hide or show each
   * group and persisting the choice.
   */
  private class FieldsButtonClickListener implements ClickListener {
    private static final long serialVersionUID = -4133812067907599997L;

    @Override
    public void buttonClick(final ClickEvent event) {
      // The window is built outside the UI lock and only attached inside rootUI.access.
      final Window window = buildWindow();
      rootUI.access(() -> rootUI.addWindow(window));
    }

    private Window buildWindow() {
      // The window is a fixed 300 pixels wide and modal, so the rest of the UI is blocked until it
      // closes.
      final Window window = new Window(rootUI.__(ADD_REMOVE_FIELDS_LABEL));
      window.setWidth(300, Unit.PIXELS);
      window.setModal(true);
      window.setContent(buildWindowForm(new FormLayout()));
      return window;
    }

    /**
     * Builds seven checkboxes in the same pattern. Each starts from the container's current
     * visibility; a toggle sets that visibility, stores it under the group's key in configuration
     * and calls save on DashboardClientModule, once per toggle. configuration must already be set
     * by applyConfig.
     */
    private FormLayout buildWindowForm(final FormLayout content) {
      final VerticalLayout emailAddressVLayout = contactDetailedView.getEmailAddressContainerVLayout();
      final CheckBox emailAddressCheckBox = new CheckBox(rootUI.__(EMAIL_ADDRESS_LABEL), emailAddressVLayout.isVisible());
      // The intersection cast makes the lambda Serializable, as Vaadin listeners are serialized
      // with the session.
      emailAddressCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        emailAddressVLayout.setVisible((boolean) l.getProperty().getValue());
        // The stored string is read from the layout after the change, so it always matches what is
        // on screen.
        configuration.put(EMAIL_VISIBILITY_KEY, Boolean.toString(emailAddressVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(emailAddressCheckBox);

      final VerticalLayout phoneNumberVLayout = contactDetailedView.getPhoneNumberContainerVLayout();
      final CheckBox phoneCheckBox = new CheckBox(rootUI.__(PHONE_LABEL), phoneNumberVLayout.isVisible());
      phoneCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        phoneNumberVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(PHONE_VISIBILITY_KEY, Boolean.toString(phoneNumberVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(phoneCheckBox);

      final VerticalLayout addressVLayout = contactDetailedView.getAddressContainerVLayout();
      final CheckBox addressCheckBox = new CheckBox(rootUI.__(ADDRESS_LABEL), addressVLayout.isVisible());
      addressCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        addressVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(ADDRESS_VISIBILITY_KEY, Boolean.toString(addressVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(addressCheckBox);

      final VerticalLayout imVLayout = contactDetailedView.getImContainerVLayout();
      final CheckBox imCheckBox = new CheckBox(rootUI.__(IM_ADDRESS_LABEL), imVLayout.isVisible());
      imCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        imVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(IM_VISIBILITY_KEY, Boolean.toString(imVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(imCheckBox);

      final VerticalLayout websiteVLayout = contactDetailedView.getWebsiteContainerVLayout();
      final CheckBox websiteCheckBox = new CheckBox(rootUI.__(WEBSITE_LABEL), websiteVLayout.isVisible());
      websiteCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        websiteVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(WEBSITE_VISIBILITY_KEY, Boolean.toString(websiteVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(websiteCheckBox);

      final VerticalLayout notesVLayout = contactDetailedView.getNotesContainerVLayout();
      final CheckBox notesCheckBox = new CheckBox(rootUI.__(NOTES_LABEL), notesVLayout.isVisible());
      notesCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        notesVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(NOTES_VISIBILITY_KEY, Boolean.toString(notesVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(notesCheckBox);

      final VerticalLayout customFieldVLayout = contactDetailedView.getCustomFieldsContainerVLayout();
      final CheckBox customCheckBox = new CheckBox(rootUI.__(CUSTOM_FIELD_LABEL), customFieldVLayout.isVisible());
      customCheckBox.addValueChangeListener((ValueChangeListener & Serializable) l -> {
        customFieldVLayout.setVisible((boolean) l.getProperty().getValue());
        configuration.put(CUSTOM_VISIBILITY_KEY, Boolean.toString(customFieldVLayout.isVisible()));
        rootUI.getModule(DashboardClientModule.class).save();
      });
      content.addComponent(customCheckBox);
      return content;
    }
  }

  /**
   * Container layout to the set of row layouts added to it; the remove listeners use the set size
   * to tell the last row from the others.
   */
  private Map<VerticalLayout, Set<AbstractOrderedLayout>> layoutMap = new HashMap<>();
  /**
   * Row layout to whether a remove button is currently attached; null or false both mean one may
   * be added, which keeps each row to one button.
   */
  private Map<AbstractOrderedLayout, Boolean> removeButtonMap = new HashMap<>();
  /**
   * Container layout to its new-field button; callers check for an entry before adding, so each
   * container gets at most one.
   */
  private Map<VerticalLayout, Button> newFieldButtonMap = new HashMap<>();
  private Map<String, String> configuration;

  /**
   * -1 means no contact is selected; selectContact skips reloads for a matching id unless forced.
   */
  private long currentlySelectedContactId = -1;
  /**
   * Source of ids for blank rows. Each one takes --newFieldId, so after a reset the first blank
   * row gets -1 and the next -2; the new entry objects carry the same ids, which is how value and
   * remove listeners find them.
   */
  private long newFieldId = 0;
  private static Logger logger = LoggerFactory.getLogger(ContactDetailedViewPresenter.class);

  /**
   * The parent must be a ContactListPresenter or the cast throws. The user is read once here and
   * used for every permission check and call.
   */
  public ContactDetailedViewPresenter(final ClientRootUI rootUI, final ContactPresenter parent) {
    super(rootUI, parent);
    logger.debug("Constructing.");
    this.contactListPresenter = (ContactListPresenter) parent;
    this.contactDetailedView = new ContactDetailedView(rootUI);
    this.currentUser = rootUI.getCurrentUser();
  }

  /**
   * Order matters only for the service lookup, which must precede any selection. The view starts
   * on the empty placeholder until selectContact shows a contact.
   */
  @Override
  public void init() {
    logger.debug("Initializing.");
    setPhoneBookService();
    addContactValueListeners();

    fieldsbuttonClickListener = new FieldsButtonClickListener();
    contactDetailedView.getFieldsButton().addClickListener(fieldsbuttonClickListener);

    saveButtonListener = new SaveButtonListener();
    contactDetailedView.getSaveButton().addClickListener(saveButtonListener);

    deleteButtonListener = new DeleteButtonListener();
    contactDetailedView.getDeleteButton().addClickListener(deleteButtonListener);

    editButtonListener = new EditButtonListener();
    contactDetailedView.getEditButton().addClickListener(editButtonListener);
    toggleEmptyLayout(true);
  }

  /**
   * Only the four button listeners are removed; the listeners on the text fields and on each row
   * stay attached to the view's components.
   */
  @Override
  public void destroy() {
    logger.debug("Destroying.");
    contactDetailedView.getFieldsButton().removeClickListener(fieldsbuttonClickListener);
    contactDetailedView.getSaveButton().removeClickListener(saveButtonListener);
    contactDetailedView.getDeleteButton().removeClickListener(deleteButtonListener);
    contactDetailedView.getEditButton().removeClickListener(editButtonListener);
  }

  /**
   * Keeps a reference to the caller's map, not a copy, so the checkbox listeners later write into
   * that same map. Only keys present are applied; any value other than a case-insensitive "true"
   * hides the group.
   */
  public void applyConfig(final Map<String, String> configuration) {
    logger.trace("Applying Config.");
    this.configuration = configuration;

    rootUI.access(() -> {
      if (configuration.containsKey(EMAIL_VISIBILITY_KEY)) {
        logger.trace("Setting email visibility to: {}", configuration.get(EMAIL_VISIBILITY_KEY));
        contactDetailedView.getEmailAddressContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(EMAIL_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(PHONE_VISIBILITY_KEY)) {
        logger.trace("Setting phone visibility to: {}", configuration.get(PHONE_VISIBILITY_KEY));
        contactDetailedView.getPhoneNumberContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(PHONE_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(ADDRESS_VISIBILITY_KEY)) {
        logger.trace("Setting address visibility to: {}", configuration.get(ADDRESS_VISIBILITY_KEY));
        contactDetailedView.getAddressContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(ADDRESS_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(IM_VISIBILITY_KEY)) {
        logger.trace("Setting IM visibility to: {}", configuration.get(IM_VISIBILITY_KEY));
        contactDetailedView.getImContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(IM_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(WEBSITE_VISIBILITY_KEY)) {
        logger.trace("Setting website visibility to: {}", configuration.get(WEBSITE_VISIBILITY_KEY));
        contactDetailedView.getWebsiteContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(WEBSITE_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(NOTES_VISIBILITY_KEY)) {
        logger.trace("Setting notes visibility to: {}", configuration.get(NOTES_VISIBILITY_KEY));
        contactDetailedView.getNotesContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(NOTES_VISIBILITY_KEY)));
      }
      if (configuration.containsKey(CUSTOM_VISIBILITY_KEY)) {
        logger.trace("Setting custom field visibility to: {}", configuration.get(CUSTOM_VISIBILITY_KEY));
        contactDetailedView.getCustomFieldsContainerVLayout().setVisible(Boolean.parseBoolean(configuration.get(CUSTOM_VISIBILITY_KEY)));
      }
    });
  }

  /**
   * Returns the view to an empty state before a load. The top text fields are made writable so
   * loadFullContact can set them; setEditState makes them read-only again.
   */
  public void resetView() {
    logger.trace("Resetting the view.");

    rootUI.access(() -> {
      newFieldId = 0;
      currentlySelectedContactId = -1;
      contactDetailedView.getNameTextField().setReadOnly(false);
      contactDetailedView.getCompanyTextField().setReadOnly(false);
      contactDetailedView.getJobTitleTextField().setReadOnly(false);
      contactDetailedView.getEmailAddressContainerVLayout().removeAllComponents();
      contactDetailedView.getPhoneNumberContainerVLayout().removeAllComponents();
      contactDetailedView.getAddressContainerVLayout().removeAllComponents();
      contactDetailedView.getImContainerVLayout().removeAllComponents();
      contactDetailedView.getWebsiteContainerVLayout().removeAllComponents();
      contactDetailedView.getNotesContainerVLayout().removeAllComponents();
      contactDetailedView.getCustomFieldsContainerVLayout().removeAllComponents();
      // New maps are created rather than cleared, so every entry tied to the removed rows is
      // dropped together with them.
      layoutMap = new HashMap<>();
      removeButtonMap = new HashMap<>();
      newFieldButtonMap = new HashMap<>();
    });
  }

  /**
   * Skips the work when the same contact is already shown and force is false; for example,
   * selecting id 5 while id 5 is displayed does nothing. Otherwise it clears the view, installs
   * the contact, rebuilds the rows, shows the main layout and leaves it read-only.
   */
  public void selectContact(final FullContact fullContact, final boolean force, final boolean newContact) {
    logger.trace("Selecting fullContact: {}, force: {}", fullContact, force);
    // Save and cancel pass force=true because they reload the contact that is already selected.
    if (force || fullContact.getId() != currentlySelectedContactId) {
      resetView();
      rootUI.access(() -> {
        currentFullContact = fullContact;
        currentlySelectedContactId = currentFullContact.getId();
        refreshEditable();
      });

      loadFullContact(newContact);
      toggleEmptyLayout(false);
      setEditState(false);
    }
  }

  /**
   * Fills the name, company and job title fields and builds the rows for every field group. When
   * newContact is true, the whole name is selected so the user can type over it.
   */
  private void loadFullContact(final boolean newContact) {
    logger.trace("Loading the full contact for: {}", currentFullContact);
    rootUI.access(() -> {
      final TextField nameTextField = contactDetailedView.getNameTextField();

      // The heading is the description label followed directly by the contact name.
      contactDetailedView.getContactLabel().setValue(rootUI.__(ContactDetailedView.getDescriptionLabel()) + currentFullContact.getName());
      nameTextField.setValue(currentFullContact.getName());
      contactDetailedView.getCompanyTextField().setValue(currentFullContact.getCompany());
      contactDetailedView.getJobTitleTextField().setValue(currentFullContact.getJobTitle());
      addEmailAddresses(currentFullContact.getEmailAddresses());
      addPhoneNumbers(currentFullContact.getPhoneNumbers());
      addAddresses(currentFullContact.getAddresses());
      addNotes(currentFullContact.getNotes());
      addIMAddresses(currentFullContact.getImAddresses());
      addWebsites(currentFullContact.getWebsites());
      addCustomFields(currentFullContact.getCustomFields());
      if (newContact) {
        nameTextField.setSelectionRange(0, nameTextField.getValue().length());
      }
    });
  }

  /**
   * True only when the directory is found and either grants write access or is owned by the given
   * id; a missing directory yields false.
   */
  public boolean canEdit(final String userId, final long directoryId) {
    return phoneBookService.findDirectory(userId, directoryId)
            .map(dir -> dir.isWriteAccess() || dir.getOwnerUUID().equals(userId))
            .orElse(false);
  }

  /**
   * Enables the edit button only if the user may edit the contact's directory. When permission is
   * lost while the cancel caption shows, it also leaves edit mode.
   */
  public void refreshEditable() {
    logger.trace("Refreshing the editable state.");

    rootUI.access(() -> {
      final boolean canEdit = canEdit(currentUser.getConfigurationId(), currentFullContact.getDirectoryId());
      final Button editButton = contactDetailedView.getEditButton();
      editButton.setEnabled(canEdit);

      if (!canEdit && rootUI.__(ContactDetailedView.getCancelLabel()).equals(editButton.getCaption())) {
        setEditState(false);
      }
    });
  }

  /**
   * Switches the whole view between read-only and edit mode. The top fields follow edit;
   * setVisibility walks each container's rows. The edit caption, the save and delete buttons and
   * the focus on the name field are all updated together.
   */
  private void setEditState(final boolean edit) {
    logger.debug("Setting the edit state to: {}", edit);
    rootUI.access(() -> {
      contactDetailedView.getNameTextField().setReadOnly(!edit);
      contactDetailedView.getCompanyTextField().setReadOnly(!edit);
      contactDetailedView.getJobTitleTextField().setReadOnly(!edit);

      for (final Component component : contactDetailedView.getEmailAddressContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getPhoneNumberContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getAddressContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getImContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getWebsiteContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getNotesContainerVLayout()) {
        setVisibility(component, edit);
      }
      for (final Component component : contactDetailedView.getCustomFieldsContainerVLayout()) {
        setVisibility(component, edit);
      }
      // The caption written here is the state that EditButtonListener and refreshEditable read
      // back.
      contactDetailedView.getEditButton().setCaption(
              rootUI.__(edit ? ContactDetailedView.getCancelLabel() : ContactDetailedView.getEditLabel()));
      contactDetailedView.getSaveButton().setEnabled(edit);
      contactDetailedView.getDeleteButton().setEnabled(edit);
      contactDetailedView.getNameTextField().focus();
    });
  }

  /**
   * Recurses through nested layouts. Buttons inside rows, such as remove buttons, are shown only
   * in edit mode, and other components become read-only outside it. A bare Button at container
   * level, the new-field button, is handled by the last branch.
   */
  private void setVisibility(final Component component, final boolean edit) {
    if (component instanceof AbstractLayout) {
      final AbstractLayout layout = (AbstractLayout) component;
      for (final Component c : layout) {
        if (c instanceof AbstractLayout) {
          setVisibility(c, edit);
        } else if (c instanceof Button) {
          ((Button) c).setVisible(edit);
        } else {
          c.setReadOnly(!edit);
        }
      }
    } else if (component instanceof Button) {
      ((Button) component).setVisible(edit);
    }
  }

  /**
   * Adds a remove button only when the row has none. The listener captures the row's parent and
   * its layoutMap set at construction, so the row must already be in its container and in
   * layoutMap when this runs.
   */
  public void addRemoveButton(final AbstractOrderedLayout layout) {
    final Boolean buttonExists = removeButtonMap.get(layout);
    if (buttonExists == null || buttonExists == false) {
      final RemoveButton removeButton = new RemoveButton();
      removeButton.addClickListener(new RemoveButtonGenericClickListener(layout));
      addRemoveButton(layout, removeButton);
    }
  }

  /**
   * Appends the button at the end of the row and marks the row as having one.
   */
  public void addRemoveButton(final AbstractOrderedLayout layout, final Button removeButton) {
    layout.addComponent(removeButton);
    layout.setComponentAlignment(removeButton, Alignment.TOP_LEFT);
    removeButtonMap.put(layout, new Boolean(true));
  }

  /**
   * Address counterpart: same duplicate guard, but with the address-specific remove listener.
   */
  public void addAddressRemoveButton(final AbstractOrderedLayout layout) {
    final Boolean buttonExists = removeButtonMap.get(layout);
    if (buttonExists == null || buttonExists == false) {
      final RemoveButton removeButton = new RemoveButton();
      removeButton.addClickListener(new RemoveButtonAddressClickListener(layout));
      addAddressRemoveButton(layout, removeButton);
    }
  }

  public void addAddressRemoveButton(final AbstractOrderedLayout layout, final Button removeButton) {
    // The button goes into the address row's first child, which must be a HorizontalLayout.
    final HorizontalLayout hLayout = (HorizontalLayout) layout.getComponent(0);
    hLayout.addComponent(removeButton);
    hLayout.setComponentAlignment(removeButton, Alignment.TOP_LEFT);
    removeButtonMap.put(layout, new Boolean(true));
  }

  /**
   * Creates a button that appends one blank row of the container's type, read from the container's
   * data at click time. It then removes itself; the text listeners add a new one once the blank
   * row is filled.
   */
  public void addNewFieldButton(final VerticalLayout vLayout) {
    final NewFieldButton newFieldButton = new NewFieldButton();
    newFieldButton.addClickListener((ClickListener & Serializable) event -> {
      final ContactField type = (ContactField) vLayout.getData();
      rootUI.access(() -> {
        if (type == ContactField.EMAIL) {
          // Each branch pre-decrements newFieldId, so consecutive clicks produce ids -3, -4 and so
          // on after earlier blank rows.
          addEmailAddressField(vLayout, --newFieldId);
        } else if (type == ContactField.PHONE) {
          addPhoneNumberField(vLayout, --newFieldId);
        } else if (type == ContactField.ADDRESS) {
          addAddressField(vLayout, --newFieldId);
        } else if (type == ContactField.IM) {
          addImAddressField(vLayout, --newFieldId);
        } else if (type == ContactField.WEBSITE) {
          addWebsiteField(vLayout, --newFieldId);
        } else if (type == ContactField.NOTES) {
          addNotesField(vLayout, --newFieldId);
        } else if (type == ContactField.CUSTOM) {
          addCustomField(vLayout, --newFieldId);
        }

        // Remove the new field button from the layout.
        removeNewFieldButton(vLayout, newFieldButton);
      });
    });
    addNewFieldButton(vLayout, newFieldButton);
  }

  /**
   * Registers the button in newFieldButtonMap without checking for an existing entry; callers do
   * that check where a button might already exist.
   */
  public void addNewFieldButton(final VerticalLayout vLayout, final Button newFieldButton) {
    vLayout.addComponent(newFieldButton);
    vLayout.setComponentAlignment(newFieldButton, Alignment.TOP_LEFT);
    newFieldButtonMap.put(vLayout, newFieldButton);
  }

  /**
   * Removes the button and its map entry together, so the next text change can add a fresh one.
   */
  public void removeNewFieldButton(final VerticalLayout vLayout, final Button newFieldButton) {
    rootUI.access(() -> {
      vLayout.removeComponent(newFieldButton);
      newFieldButtonMap.remove(vLayout);
    });
  }

  /**
   * Each lambda reads currentFullContact when the event fires, so these three listeners follow
   * whichever contact is current rather than the one present at init.
   */
  private void addContactValueListeners() {
    contactDetailedView.getNameTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) e -> currentFullContact.setName((String) e.getProperty().getValue()));
    contactDetailedView.getCompanyTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) e -> currentFullContact.setCompany((String) e.getProperty().getValue()));
    contactDetailedView.getJobTitleTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) e -> currentFullContact.setJobTitle((String) e.getProperty().getValue()));
  }

  /*
   * -------------------------------------------------------------- Start section
   * to add Email to the right window
   * --------------------------------------------------------------
   */
  public EmailLayout addEmailAddressField(final VerticalLayout parentLayout, final long id) {
    // Builds one email row. It is added to the container and to layoutMap before
    // addEmailValueListeners runs, because that method may create a remove listener that reads
    // both.
    final EmailLayout emailLayout = contactDetailedView.new EmailLayout();
    emailLayout.setEmailId(id);
    final TextField textField = emailLayout.getTextField();
    // The text change listener shows the remove and new-field buttons as the user types.
    textField.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(emailLayout);
    addLayoutToMap(parentLayout, emailLayout);
    // Every new row takes focus, so after a load the last row built has it until setEditState
    // focuses the name field.
    textField.focus();
    addEmailValueListeners(emailLayout);
    return emailLayout;
  }

  /**
   * Binds the row to the email entry with the same id. If none exists, a new entry is created with
   * the row's id and appended to the contact's list, so blank rows become entries that
   * validateFullContact later drops.
   */
  private void addEmailValueListeners(final EmailLayout emailLayout) {
    final Optional<EmailAddress> optEmail = currentFullContact.getEmailAddresses()
            .stream()
            .filter(e -> e.getId() == emailLayout.getEmailId())
            .findFirst();

    final EmailAddress email = optEmail.orElseGet(() -> {
      final EmailAddress newEmail = new EmailAddress();
      // A remove button is added only when the list already has entries. For example, a new-field
      // click on a contact with one email sees size 1 and gets a button, while the single blank
      // row for an empty list sees size 0 and gets none.
      if (currentFullContact.getEmailAddresses().size() > 0) {
        addRemoveButton(emailLayout);
      }
      newEmail.setId(emailLayout.getEmailId());
      currentFullContact.getEmailAddresses().add(newEmail);
      return newEmail;
    });
    // The listeners capture the entry object itself, not its id, so later edits reach it even if
    // the list is reordered.
    emailLayout.getTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> email.seteAddress((String) event.getProperty().getValue()));
    emailLayout.getComboBox().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> email.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * An empty list gets a single blank row and no new-field button. Otherwise each stored email
   * gets a filled row with a remove button, followed by one new-field button at the end.
   */
  public void addEmailAddresses(final List<EmailAddress> emailList) {
    if (emailList.isEmpty()) {
      addEmailAddressField(contactDetailedView.getEmailAddressContainerVLayout(), --newFieldId);
    } else {
      emailList.forEach(e -> {
        // The row takes the stored id, so addEmailValueListeners binds it to this same entry
        // instead of creating one.
        final EmailLayout eLayout = addEmailAddressField(contactDetailedView.getEmailAddressContainerVLayout(), e.getId());
        eLayout.getTextField().setValue(e.geteAddress());
        final String label = e.getLabel();
        if (label != null && !label.equals("")) {
          final ComboBox cb = eLayout.getComboBox();
          // A stored label that is not among the combo box items is added first so it can be shown
          // as the selection.
          if (cb.getItem(label) == null) {
            cb.addItem(label);
          }
          cb.setValue(label);
        }
        addRemoveButton(eLayout);
      });
      addNewFieldButton(contactDetailedView.getEmailAddressContainerVLayout());
    }
  }

  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add Email to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add PhoneNumber to the right window
   * --------------------------------------------------------------
   */
  public PhoneNumberLayout addPhoneNumberField(final VerticalLayout parentLayout, final long id) {
    // Builds a phone row in the same order as the email row: container and layoutMap first, then
    // the value listeners.
    final PhoneNumberLayout phoneNumberLayout = contactDetailedView.new PhoneNumberLayout();
    phoneNumberLayout.setPhoneNumberId(id);
    final TextField textField = phoneNumberLayout.getPhoneNumberTextField();
    textField.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(phoneNumberLayout);
    addLayoutToMap(parentLayout, phoneNumberLayout);
    textField.focus();
    addPhoneValueListeners(phoneNumberLayout);
    return phoneNumberLayout;
  }

  /**
   * Same lookup-or-create binding as for emails, plus a call listener on the row's call button.
   */
  private void addPhoneValueListeners(final PhoneNumberLayout phoneLayout) {
    final Optional<PhoneNumber> optPhoneNumber = currentFullContact.getPhoneNumbers()
            .stream()
            .filter(e -> e.getId() == phoneLayout.getPhoneNumberId())
            .findFirst();
    final PhoneNumber phoneNumber = optPhoneNumber.orElseGet(() -> {
      final PhoneNumber newPhoneNumber = new PhoneNumber();
      if (currentFullContact.getPhoneNumbers().size() > 0) {
        addRemoveButton(phoneLayout);
      }
      newPhoneNumber.setId(phoneLayout.getPhoneNumberId());
      currentFullContact.getPhoneNumbers().add(newPhoneNumber);
      return newPhoneNumber;
    });
    // Each row gets its own listener instance; the number to dial is read from the clicked button
    // at click time.
    phoneLayout.getCallButton().addClickListener(new CallButtonClickListener());
    phoneLayout.getPhoneNumberTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> phoneNumber.setNumber((String) event.getProperty().getValue()));
    phoneLayout.getPhoneNumberTypeComboBox().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> phoneNumber.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * Same filling pattern as addEmailAddresses: one blank row for an empty list, otherwise stored
   * rows with remove buttons plus a new-field button.
   */
  public void addPhoneNumbers(final List<PhoneNumber> phoneNumberList) {
    if (phoneNumberList.isEmpty()) {
      addPhoneNumberField(contactDetailedView.getPhoneNumberContainerVLayout(), --newFieldId);
    } else {
      phoneNumberList.forEach(e -> {
        final PhoneNumberLayout pLayout = addPhoneNumberField(contactDetailedView.getPhoneNumberContainerVLayout(), e.getId());
        pLayout.getPhoneNumberTextField().setValue(e.getNumber());
        final String label = e.getLabel();
        if (label != null && !label.equals("")) {
          final ComboBox cb = pLayout.getPhoneNumberTypeComboBox();
          if (cb.getItem(label) == null) {
            cb.addItem(label);
          }
          cb.setValue(e.getLabel());
        }
        addRemoveButton(pLayout);
      });
      addNewFieldButton(contactDetailedView.getPhoneNumberContainerVLayout());
    }
  }

  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add PhoneNumber to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add Address to the right window
   * --------------------------------------------------------------
   */
  public AddressLayout addAddressField(final VerticalLayout parentLayout, final long id) {
    // Builds an address row with six text fields, each watched by AddressTextChangeListener, which
    // considers the whole address rather than one field.
    final AddressLayout addressLayout = contactDetailedView.new AddressLayout();
    addressLayout.setAddressId(id);
    final TextField textField = addressLayout.getAddressOneTextField();
    textField.addTextChangeListener(new AddressTextChangeListener());
    addressLayout.getAddressTwoTextField().addTextChangeListener(new AddressTextChangeListener());
    addressLayout.getCityTextField().addTextChangeListener(new AddressTextChangeListener());
    addressLayout.getStateProvinceTextField().addTextChangeListener(new AddressTextChangeListener());
    addressLayout.getPostalTextField().addTextChangeListener(new AddressTextChangeListener());
    addressLayout.getCountryTextField().addTextChangeListener(new AddressTextChangeListener());
    parentLayout.addComponent(addressLayout);
    addLayoutToMap(parentLayout, addressLayout);
    // Focus goes to the first address line.
    textField.focus();
    addAddressValueListeners(addressLayout);
    return addressLayout;
  }

  /**
   * Binds all six fields and the type combo box to one Address entry; a new entry uses the
   * address-specific remove button.
   */
  private void addAddressValueListeners(final AddressLayout addressLayout) {
    final Optional<Address> optAddress = currentFullContact.getAddresses()
            .stream()
            .filter(e -> e.getId() == addressLayout.getAddressId())
            .findFirst();
    final Address address = optAddress.orElseGet(() -> {
      final Address newAddress = new Address();
      if (currentFullContact.getAddresses().size() > 0) {
        addAddressRemoveButton(addressLayout);
      }
      newAddress.setId(addressLayout.getAddressId());
      currentFullContact.getAddresses().add(newAddress);
      return newAddress;
    });
    addressLayout.getAddressOneTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> address.setAddress1((String) event.getProperty().getValue()));
    addressLayout.getAddressTwoTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> address.setAddress2((String) event.getProperty().getValue()));
    addressLayout.getCityTextField()
            .addValueChangeListener((ValueChangeListener & Serializable) event -> address.setCity((String) event.getProperty()
            .getValue()));
    addressLayout.getStateProvinceTextField()
            .addValueChangeListener(
                    (ValueChangeListener & Serializable) event -> address.setState((String) event.getProperty().getValue()));
    addressLayout.getPostalTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> address.setPostalCode((String) event.getProperty().getValue()));
    addressLayout.getCountryTextField()
            .addValueChangeListener(
                    (ValueChangeListener & Serializable) event -> address.setCountry((String) event.getProperty().getValue()));
    addressLayout.getAddressTypeComboBox().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> address.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * Fills each row's six fields from the stored address and gives it the address remove button;
   * the new-field button follows the last row.
   */
  public void addAddresses(final List<Address> addressList) {
    if (addressList.isEmpty()) {
      addAddressField(contactDetailedView.getAddressContainerVLayout(), --newFieldId);
    } else {
      addressList.forEach(e -> {
        final AddressLayout addressLayout = addAddressField(contactDetailedView.getAddressContainerVLayout(), e.getId());
        addressLayout.getAddressOneTextField().setValue(e.getAddress1());
        addressLayout.getAddressTwoTextField().setValue(e.getAddress2());
        addressLayout.getCityTextField().setValue(e.getCity());
        addressLayout.getStateProvinceTextField().setValue(e.getState());
        addressLayout.getPostalTextField().setValue(e.getPostalCode());
        addressLayout.getCountryTextField().setValue(e.getCountry());
        final String label = e.getLabel();
        if (label != null && !label.equals("")) {
          final ComboBox cb = addressLayout.getAddressTypeComboBox();
          if (cb.getItem(label) == null) {
            cb.addItem(label);
          }
          cb.setValue(e.getLabel());
        }
        addAddressRemoveButton(addressLayout);
      });
      addNewFieldButton(contactDetailedView.getAddressContainerVLayout());
    }
  }

  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add Address to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add IM to the right window
   * --------------------------------------------------------------
   */
  public IMLayout addImAddressField(final VerticalLayout parentLayout, final long id) {
    // Builds an IM row with the same ordering rules as the email row.
    final IMLayout imLayout = contactDetailedView.new IMLayout();
    imLayout.setImId(id);
    final TextField textField = imLayout.getIMTextField();
    textField.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(imLayout);
    addLayoutToMap(parentLayout, imLayout);
    textField.focus();
    addIMValueListeners(imLayout);
    return imLayout;
  }

  /**
   * Binds the IM text to the entry's address and the type combo box to its label.
   */
  private void addIMValueListeners(final IMLayout imLayout) {
    final Optional<ImAddress> optImAddress = currentFullContact.getImAddresses()
            .stream()
            .filter(e -> e.getId() == imLayout.getImId())
            .findFirst();
    final ImAddress imAddress = optImAddress.orElseGet(() -> {
      final ImAddress newImAddress = new ImAddress();
      if (currentFullContact.getImAddresses().size() > 0) {
        addRemoveButton(imLayout);
      }
      newImAddress.setId(imLayout.getImId());
      currentFullContact.getImAddresses().add(newImAddress);
      return newImAddress;
    });
    imLayout.getIMTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> imAddress.setImAddress((String) event.getProperty().getValue()));
    imLayout.getIMTypeComboBox().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> imAddress.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * Same filling pattern as the other groups, selecting or adding the stored IM type label.
   */
  public void addIMAddresses(final List<ImAddress> imAddressList) {
    if (imAddressList.isEmpty()) {
      addImAddressField(contactDetailedView.getImContainerVLayout(), --newFieldId);
    } else {
      imAddressList.forEach(e -> {
        final IMLayout imLayout = addImAddressField(contactDetailedView.getImContainerVLayout(), e.getId());
        imLayout.getIMTextField().setValue(e.getImAddress());
        final String label = e.getLabel();
        if (label != null && !label.equals("")) {
          final ComboBox cb = imLayout.getIMTypeComboBox();
          if (cb.getItem(label) == null) {
            cb.addItem(label);
          }
          cb.setValue(e.getLabel());
        }
        addRemoveButton(imLayout);
      });
      addNewFieldButton(contactDetailedView.getImContainerVLayout());
    }
  }

  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add IM to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add Websites to the right window
   * --------------------------------------------------------------
   */
  public WebsiteLayout addWebsiteField(final VerticalLayout parentLayout, final long id) {
    // Builds a website row; only the URL field has the text change listener, not the label field.
    final WebsiteLayout websiteLayout = contactDetailedView.new WebsiteLayout();
    websiteLayout.setWebsiteId(id);
    final TextField textField = websiteLayout.getWebsiteTextField();
    textField.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(websiteLayout);
    addLayoutToMap(parentLayout, websiteLayout);
    textField.focus();
    addWebsiteValueListeners(websiteLayout);
    return websiteLayout;
  }

  /**
   * Binds the URL field to setURL and the label text field to setLabel on one Website entry.
   */
  private void addWebsiteValueListeners(final WebsiteLayout websiteLayout) {
    final Optional<Website> optWebsiteLayout = currentFullContact.getWebsites()
            .stream()
            .filter(e -> e.getId() == websiteLayout.getWebsiteId())
            .findFirst();
    final Website website = optWebsiteLayout.orElseGet(() -> {
      final Website newWebsite = new Website();
      if (currentFullContact.getWebsites().size() > 0) {
        addRemoveButton(websiteLayout);
      }
      newWebsite.setId(websiteLayout.getWebsiteId());
      currentFullContact.getWebsites().add(newWebsite);
      return newWebsite;
    });
    websiteLayout.getWebsiteTextField()
            .addValueChangeListener((ValueChangeListener & Serializable) event -> website.setURL((String) event.getProperty()
            .getValue()));
    websiteLayout.getWebsiteLabelTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> website.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * The label is written straight into a text field, so there is no combo box item handling here.
   */
  public void addWebsites(final List<Website> websiteList) {
    if (websiteList.isEmpty()) {
      addWebsiteField(contactDetailedView.getWebsiteContainerVLayout(), --newFieldId);
    } else {
      websiteList.forEach(e -> {
        final WebsiteLayout websiteLayout = addWebsiteField(contactDetailedView.getWebsiteContainerVLayout(), e.getId());
        websiteLayout.getWebsiteTextField().setValue(e.getURL());
        websiteLayout.getWebsiteLabelTextField().setValue(e.getLabel());
        addRemoveButton(websiteLayout);
      });
      addNewFieldButton(contactDetailedView.getWebsiteContainerVLayout());
    }
  }
  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add Websites to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add Notes to the right window
   * --------------------------------------------------------------
   */
  public NotesLayout addNotesField(final VerticalLayout parentLayout, final long id) {
    // Builds a notes row around a text area; the generic text listener handles it, since the text
    // area is the row's first component.
    final NotesLayout notesLayout = contactDetailedView.new NotesLayout();
    notesLayout.setNotesId(id);
    final TextArea textArea = notesLayout.getNotesTextArea();
    textArea.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(notesLayout);
    addLayoutToMap(parentLayout, notesLayout);
    textArea.focus();
    addNotesValueListeners(notesLayout);
    return notesLayout;
  }

  /**
   * Binds the text area to the note text and the label field to the note label.
   */
  private void addNotesValueListeners(final NotesLayout notesLayout) {
    final Optional<Note> optNotesLayout = currentFullContact.getNotes()
            .stream()
            .filter(e -> e.getId() == notesLayout.getNotesId())
            .findFirst();
    final Note note = optNotesLayout.orElseGet(() -> {
      final Note newNote = new Note();
      if (currentFullContact.getNotes().size() > 0) {
        addRemoveButton(notesLayout);
      }
      newNote.setId(notesLayout.getNotesId());
      currentFullContact.getNotes().add(newNote);
      return newNote;
    });
    notesLayout.getNotesTextArea().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> note.setText((String) event.getProperty().getValue()));
    notesLayout.getNotesLabelTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> note.setLabel((String) event.getProperty().getValue()));
  }

  /**
   * Same filling pattern; notes use a text field for the label.
   */
  public void addNotes(final List<Note> noteList) {
    if (noteList.isEmpty()) {
      addNotesField(contactDetailedView.getNotesContainerVLayout(), --newFieldId);
    } else {
      noteList.forEach(e -> {
        final NotesLayout noteLayout = addNotesField(contactDetailedView.getNotesContainerVLayout(), e.getId());
        noteLayout.getNotesTextArea().setValue(e.getText());
        noteLayout.getNotesLabelTextField().setValue(e.getLabel());
        addRemoveButton(noteLayout);
      });
      addNewFieldButton(contactDetailedView.getNotesContainerVLayout());
    }
  }
  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add Notes to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * -------------------------------------------------------------- Start section
   * to add Custom Fields to the right window
   * --------------------------------------------------------------
   */
  public CustomFieldLayout addCustomField(final VerticalLayout parentLayout, final long id) {
    // Builds a custom-field row; only the first text field has the text change listener.
    final CustomFieldLayout customFieldLayout = contactDetailedView.new CustomFieldLayout();
    customFieldLayout.setCustomFieldId(id);
    final TextField textField = customFieldLayout.getCustomTextField();
    textField.addTextChangeListener(new ContactTextChangeListener());
    parentLayout.addComponent(customFieldLayout);
    addLayoutToMap(parentLayout, customFieldLayout);
    textField.focus();
    addCustomFieldValueListeners(customFieldLayout);
    return customFieldLayout;
  }

  /**
   * The first text field sets the entry's key and the label text field sets its value.
   */
  private void addCustomFieldValueListeners(final CustomFieldLayout customFieldLayout) {
    final Optional<CustomField> optCustomField = currentFullContact.getCustomFields()
            .stream()
            .filter(e -> e.getId() == customFieldLayout.getCustomFieldId())
            .findFirst();
    final CustomField customField = optCustomField.orElseGet(() -> {
      final CustomField newCustomField = new CustomField();
      if (currentFullContact.getCustomFields().size() > 0) {
        addRemoveButton(customFieldLayout);
      }
      newCustomField.setId(customFieldLayout.getCustomFieldId());
      currentFullContact.getCustomFields().add(newCustomField);
      return newCustomField;
    });
    customFieldLayout.getCustomTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> customField.setKey((String) event.getProperty().getValue()));
    customFieldLayout.getCustomLabelTextField().addValueChangeListener(
            (ValueChangeListener & Serializable) event -> customField.setValue((String) event.getProperty().getValue()));
  }

  /**
   * Fills the key from getKey and the second field from getValue for each stored custom field.
   */
  public void addCustomFields(final List<CustomField> customFieldList) {
    if (customFieldList.isEmpty()) {
      addCustomField(contactDetailedView.getCustomFieldsContainerVLayout(), --newFieldId);
    } else {
      customFieldList.forEach(e -> {
        final CustomFieldLayout customFieldLayout =
                addCustomField(contactDetailedView.getCustomFieldsContainerVLayout(), e.getId());
        customFieldLayout.getCustomTextField().setValue(e.getKey());
        customFieldLayout.getCustomLabelTextField().setValue(e.getValue());
        addRemoveButton(customFieldLayout);
      });
      addNewFieldButton(contactDetailedView.getCustomFieldsContainerVLayout());
    }
  }
  /*
   * --------------------------------------------------------------
   * -------------------------------------------------------------- End section to
   * add Custom Fields to the right window
   * --------------------------------------------------------------
   * --------------------------------------------------------------
   */

  /*
   * This method will associate child AbstractOrderedLayouts with their parent
   * layout so that they can refer to their parent but also so that the parent can
   * refer to its children.
   */
  private void addLayoutToMap(final VerticalLayout parentLayout, final AbstractOrderedLayout layout) {
    // The set is created on first use for each container and is shared with the remove listeners
    // created for its rows.
    Set<AbstractOrderedLayout> layoutSet = layoutMap.get(parentLayout);
    if (layoutSet == null) {
      layoutSet = new HashSet<>();
      layoutMap.put(parentLayout, layoutSet);
    }
    layoutSet.add(layout);
  }

  /**
   * Prunes blank entries, then sends the contact under the list presenter's selected directory. A
   * returned contact is reselected with force, rebuilding the view in read-only mode. An empty
   * result changes nothing and the view stays in edit mode.
   */
  private void saveContact() {
    logger.debug("Saving the contact: {}", currentFullContact);
    // Pruning changes currentFullContact in place; the blank rows stay on screen until the
    // reselect rebuilds them.
    validateFullContact();
    try {
      final Optional<FullContact> optFullContact = phoneBookService.updateContact(currentUser.getConfigurationId(),
              contactListPresenter.getSelectedContactDirectoryId(), currentFullContact.getId(), currentFullContact);
      if (optFullContact.isPresent()) {
        selectContact(optFullContact.get(), true, false);
      }
    } catch (final PhonebookSecurityException e) {
      logger.debug("Failed to save contact: {}. User: {} did not have access.", currentFullContact, currentUser);
      rootUI.access(() -> {
        // After a permission failure the save button is made read-only and a tray notification is
        // shown.
        contactDetailedView.getSaveButton().setReadOnly(true);
        Notification.show(rootUI.__(SAVE_ERROR_TITLE), rootUI.__(SAVE_ERROR_BODY), Notification.Type.TRAY_NOTIFICATION);
      });
    }
  }

  /**
   * Drops entries the user left blank, using exact comparisons with "" so whitespace counts as
   * content. Emails, phones and IMs go when their main value is empty; an address only when all
   * six parts are empty; notes, websites and custom fields only when both of their values are
   * empty.
   */
  private void validateFullContact() {
    currentFullContact.getEmailAddresses().removeIf(e -> e.geteAddress().equals(""));
    currentFullContact.getPhoneNumbers().removeIf(e -> e.getNumber().equals(""));
    currentFullContact.getAddresses().removeIf(e -> e.getAddress1().equals("") && e.getAddress2().equals("")
            && e.getCity().equals("") && e.getState().equals("") && e.getCountry().equals("") && e.getPostalCode().equals(""));
    currentFullContact.getImAddresses().removeIf(e -> e.getImAddress().equals(""));
    currentFullContact.getNotes().removeIf(e -> e.getText().equals("") && e.getLabel().equals(""));
    currentFullContact.getWebsites().removeIf(e -> e.getURL().equals("") && e.getLabel().equals(""));
    currentFullContact.getCustomFields().removeIf(e -> e.getKey().equals("") && e.getValue().equals(""));
  }

  /**
   * Deletes the contact under the list presenter's selected directory and then shows the empty
   * placeholder whatever the outcome. A permission failure also makes the delete button read-only
   * and shows a notification; a contact that is already gone is only logged.
   */
  private void deleteContact() {
    logger.debug("Deleting Contact: {}", currentFullContact);
    try {
      phoneBookService.deleteContact(currentUser.getConfigurationId(), contactListPresenter.getSelectedContactDirectoryId(),
              currentFullContact.getId());
    } catch (final PhonebookSecurityException e) {
      logger.debug("Failed to delete contact: {}, user {} did not have permission.", currentFullContact, currentUser);
      rootUI.access(() -> {
        contactDetailedView.getDeleteButton().setReadOnly(true);
        Notification.show(rootUI.__(DELETE_ERROR_TITLE), rootUI.__(DELETE_ERROR_BODY), Notification.Type.TRAY_NOTIFICATION);
      });
    } catch (final PhonebookNotFoundException e) {
      logger.debug("Failed to delete contact: {}, was already deleted.", currentFullContact, currentUser);
      toggleEmptyLayout(true);
    }
    toggleEmptyLayout(true);
  }

  /**
   * Reacts to typing in the first field of a single-line row. Non-empty text gives the row a
   * remove button and, when no other row in the container is blank, a new-field button. Clearing
   * the text removes the container's new-field button.
   */
  private class ContactTextChangeListener implements TextChangeListener {
    private static final long serialVersionUID = -2597758310539530985L;

    @Override
    public void textChange(final TextChangeEvent event) {
      final AbstractTextField textField = (AbstractTextField) event.getSource();
      // Assumes the field sits directly in a HorizontalLayout row that sits directly in the
      // container.
      final HorizontalLayout parentLayout = (HorizontalLayout) textField.getParent();
      final VerticalLayout vLayout = (VerticalLayout) parentLayout.getParent();
      // event.getText() is the text being typed, which the field's value may not hold yet.
      if (!event.getText().equals("")) {
        rootUI.access(() -> addRemoveButton(parentLayout));
        if (newFieldButtonMap.get(vLayout) == null) {
          // Only offer a new field when no other field is still empty.
          for (final Component c : vLayout) {
            // The loop runs only when the container has no new-field button, so every child is a
            // row layout.
            final HorizontalLayout hLayout = (HorizontalLayout) c;
            final AbstractTextField tf = (AbstractTextField) hLayout.getComponent(0);
            // The field being typed in is skipped because its value may still hold the old text.
            // For example, with rows "a" and "" the blank second row stops the button from
            // appearing.
            if (textField != tf && tf.getValue().equals("")) {
              return;
            }
          }
          rootUI.access(() -> addNewFieldButton(vLayout));
        }
      } else {
        final Button newFieldButton = newFieldButtonMap.get(vLayout);
        if (newFieldButton != null) {
          removeNewFieldButton(vLayout, newFieldButton);
        }
      }
    }
  }

  /**
   * Address version of the text listener. A field may sit in a horizontal line of the address row
   * or directly in it, so the address row and its container are located first. Clearing a field
   * removes the new-field button only when every other field of that address is empty; typing adds
   * the remove and new-field buttons.
   */
  private class AddressTextChangeListener implements TextChangeListener {
    private static final long serialVersionUID = 1L;

    @Override
    public void textChange(final TextChangeEvent event) {
      final ShortcutBlockingTextField textField = (ShortcutBlockingTextField) event.getSource();
      final AbstractOrderedLayout parentLayout = (AbstractOrderedLayout) textField.getParent();
      final VerticalLayout vLayout;
      if (parentLayout instanceof HorizontalLayout) {
        vLayout = (VerticalLayout) parentLayout.getParent();
      } else {
        // A field placed directly in the address row uses that row as vLayout.
        vLayout = (VerticalLayout) parentLayout;
      }

      final VerticalLayout addressVLayout = (VerticalLayout) vLayout.getParent();
      if (event.getText().equals("")) {
        // Checks the row's fields at top level and one level down, skipping the field being typed
        // in.
        for (final Component component : vLayout) {
          if (component instanceof ShortcutBlockingTextField) {
            final ShortcutBlockingTextField tf = (ShortcutBlockingTextField) component;
            if (tf != textField && !tf.getValue().equals("")) {
              return;
            }
          } else if (component instanceof HorizontalLayout) {
            final HorizontalLayout hLayout = (HorizontalLayout) component;
            for (final Component innerComponent : hLayout) {
              if (innerComponent instanceof ShortcutBlockingTextField) {
                final ShortcutBlockingTextField tf = (ShortcutBlockingTextField) innerComponent;
                if (tf != textField && !tf.getValue().equals("")) {
                  return;
                }
              }
            }
          }
        }
        final Button newFieldButton = newFieldButtonMap.get(addressVLayout);
        if (newFieldButton != null) {
          removeNewFieldButton(addressVLayout, newFieldButton);
        }

      } else {
        // Unlike the generic listener, typing adds the new-field button without checking other
        // addresses for blanks.
        addAddressRemoveButton(vLayout);
        if (newFieldButtonMap.get(addressVLayout) == null) {
          rootUI.access(() -> addNewFieldButton(addressVLayout));
        }
      }
    }
  }

  /**
   * Remove listener for single-line rows. The parent and its layoutMap set are captured when the
   * button is created, which is why rows are mapped before their buttons.
   */
  private class RemoveButtonGenericClickListener implements ClickListener {
    private static final long serialVersionUID = -3434986008087909413L;
    private final AbstractOrderedLayout layout;
    private final VerticalLayout parentLayout;
    private final Set<AbstractOrderedLayout> layoutSet;

    public RemoveButtonGenericClickListener(final AbstractOrderedLayout layout) {
      this.layout = layout;
      parentLayout = (VerticalLayout) layout.getParent();
      layoutSet = layoutMap.get(parentLayout);
    }

    @Override
    public void buttonClick(final ClickEvent event) {
      // When this is the last row, it is kept but emptied: clearing the field fires its value
      // listener, which empties the bound entry so validateFullContact drops it. The flag goes
      // back to false so typing can add the button again, and the new-field button is removed.
      if (layoutSet.size() == 1) {
        rootUI.access(() -> {
          ((AbstractTextField) layout.getComponent(0)).setValue("");
          layout.removeComponent(event.getButton());
          removeButtonMap.put(layout, new Boolean(false));
          final Button newFieldButton = newFieldButtonMap.get(parentLayout);
          if (newFieldButton != null) {
            removeNewFieldButton(parentLayout, newFieldButton);
          }
        });
      } else {
        rootUI.access(() -> {
          // With more than one row, the row is removed from the screen, the tracking maps and the
          // contact's list.
          parentLayout.removeComponent(layout);
          layoutSet.remove(layout);
          removeButtonMap.remove(layout);

          // Remove it from the contact object as well.
          final ContactField type = (ContactField) parentLayout.getData();
          if (type == ContactField.EMAIL) {
            currentFullContact.getEmailAddresses().removeIf(email -> email.getId() == ((EmailLayout) layout).getEmailId());
          } else if (type == ContactField.PHONE) {
            currentFullContact.getPhoneNumbers()
                    .removeIf(phone -> phone.getId() == ((PhoneNumberLayout) layout).getPhoneNumberId());
          } else if (type == ContactField.IM) {
            currentFullContact.getImAddresses().removeIf(im -> im.getId() == ((IMLayout) layout).getImId());
          } else if (type == ContactField.WEBSITE) {
            currentFullContact.getWebsites().removeIf(web -> web.getId() == ((WebsiteLayout) layout).getWebsiteId());
          } else if (type == ContactField.NOTES) {
            currentFullContact.getNotes().removeIf(note -> note.getId() == ((NotesLayout) layout).getNotesId());
          } else if (type == ContactField.CUSTOM) {
            currentFullContact.getCustomFields().removeIf(cf -> cf.getId() == ((CustomFieldLayout) layout).getCustomFieldId());
          }
          // Focus moves to the first blank row, checking the first row first. If no row is blank
          // and no new-field button exists, one is added. For example, removing a blank third row
          // from "a", "b", "" adds the button.
          final Iterator<Component> i = parentLayout.iterator();
          final HorizontalLayout hLayout = (HorizontalLayout) i.next();
          final AbstractTextField textField = (AbstractTextField) hLayout.getComponent(0);
          if (textField.getValue().equals("")) {
            textField.focus();
            return;
          }
          if (newFieldButtonMap.get(parentLayout) == null) {
            while (i.hasNext()) {
              final HorizontalLayout hl = (HorizontalLayout) i.next();
              final AbstractTextField tf = (AbstractTextField) hl.getComponent(0);
              if (tf.getValue().equals("")) {
                tf.focus();
                return;
              }
            }
            addNewFieldButton(parentLayout);
          }
        });
      }
    }
  }

  /**
   * Remove listener for address rows, capturing the parent and its set like the generic listener.
   */
  private class RemoveButtonAddressClickListener implements ClickListener {
    private static final long serialVersionUID = 5560728492254677054L;
    private final AbstractOrderedLayout layout;
    private final VerticalLayout parentLayout;
    private final Set<AbstractOrderedLayout> layoutSet;

    public RemoveButtonAddressClickListener(final AbstractOrderedLayout layout) {
      this.layout = layout;
      parentLayout = (VerticalLayout) layout.getParent();
      layoutSet = layoutMap.get(parentLayout);
    }

    @Override
    public void buttonClick(final ClickEvent event) {
      // For the last address, every text field at top level and one level down is cleared, which
      // empties the bound Address through its listeners. The remove button is then taken out of
      // the first horizontal line.
      if (layoutSet.size() == 1) {
        rootUI.access(() -> {
          for (final Component component : layout) {
            if (component instanceof ShortcutBlockingTextField) {
              ((ShortcutBlockingTextField) component).setValue("");
            } else if (component instanceof HorizontalLayout) {
              for (final Component tf : ((HorizontalLayout) component)) {
                if (tf instanceof ShortcutBlockingTextField) {
                  ((ShortcutBlockingTextField) tf).setValue("");
                }
              }
            }
          }
          ((HorizontalLayout) layout.getComponent(0)).removeComponent(event.getButton());
          removeButtonMap.put(layout, new Boolean(false));
          final Button newFieldButton = newFieldButtonMap.get(parentLayout);
          if (newFieldButton != null) {
            removeNewFieldButton(parentLayout, newFieldButton);
          }
        });
      } else {
        rootUI.access(() -> {
          // With several addresses, the row is removed from the screen and from both maps, and its
          // Address is dropped from the contact at the end.
          parentLayout.removeComponent(layout);
          layoutSet.remove(layout);
          removeButtonMap.remove(layout);
          // The remaining row comes from a HashSet, whose iteration order is unspecified, so which
          // address gets focus does not follow screen order.
          final AbstractOrderedLayout aLayout = layoutSet.iterator().next();
          final ShortcutBlockingTextField textField =
                  (ShortcutBlockingTextField) ((AbstractOrderedLayout) aLayout.getComponent(0)).getComponent(0);
          textField.focus();
          // When that address has a filled first field in any of its horizontal lines, the field
          // is focused and a new-field button is added if there is none.
          if (newFieldButtonMap.get(parentLayout) == null) {
            for (final Component lComponent : aLayout) {
              if (lComponent instanceof HorizontalLayout) {
                final HorizontalLayout innerLayout = (HorizontalLayout) lComponent;
                // Only the first text field of each row is checked.
                for (final Component component : innerLayout) {
                  if (component instanceof ShortcutBlockingTextField) {
                    final ShortcutBlockingTextField tf = (ShortcutBlockingTextField) component;
                    if (!tf.getValue().equals("")) {
                      tf.focus();
                      if (newFieldButtonMap.get(parentLayout) == null) {
                        addNewFieldButton(parentLayout);
                      }
                    }
                    break;
                  }
                }
              }
            }
          }
          currentFullContact.getAddresses().removeIf(address -> address.getId() == ((AddressLayout) layout).getAddressId());
        });
      }
    }
  }

  /**
   * Starts a call from the user's default extension to the number on the clicked call button.
   */
  private final class CallButtonClickListener implements ClickListener {
    private static final String NO_DEFAULT_EXTENSION_NOTIFICATION =
            "com_evleren_panel_client_pbx_user_action_UserVoicemailAction_NoExtensionNotification";

    private static final long serialVersionUID = -5749610669486927896L;

    @Override
    public void buttonClick(final ClickEvent event) {
      final Extension srcExtension = ClientPbxUtilities.findDefaultExtension(currentUser);
      logger.debug("{}: Attempting to originate call from {} to {}", rootUI, srcExtension, srcExtension);

      // Check if they have a default extension
      if (srcExtension == null) {
        logger.debug(new StringBuilder("Failed to originate call user: ").append(currentUser)
                .append(" does not have an default extension").toString());
        // Without a default extension, the user is notified and no request is sent.
        rootUI.access(() -> rootUI.openNotification(rootUI.__(NO_DEFAULT_EXTENSION_NOTIFICATION)));
        return;
      }

      // The destination is read from the CallButton that fired the event.
      final Request r = new OriginateToNumberRequest(rootUI.getCurrentUser(), srcExtension,
              ((CallButton) event.getSource()).getPhoneNumber());

      // Wraps the request so no success message is shown and failures show a fixed English error
      // text.
      final UIRequest uiRequest = new UIRequest() {
        public boolean notifyOnSuccess() {
          return false;
        }

        public String getRequestId() {
          // The id is the fixed prefix followed by the current core server's id, so a server with
          // id 7 yields the prefix plus "7".
          return new StringBuilder("com.evleren.panel.server.core.pbx.action-")
                  .append(rootUI.getCurrentCoreServer().getId())
                  .toString();
        }

        public Request getRequest() {
          return r;
        }

        public String getSuccessMessage() {
          return null;
        }

        public String getErrorMessage() {
          return "There was a problem initiating your call";
        }

      };

      // Hands the request to CoreServerRequestClientModule.asyncRequest; this listener does
      // nothing with any result.
      rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(uiRequest);
    }
  }

  private void setPhoneBookService() {
    phoneBookService = rootUI.getModule(PhonebookService.class);
  }

  /**
   * Exactly one of the two layouts is visible: true shows the empty placeholder, false shows the
   * contact.
   */
  public void toggleEmptyLayout(final boolean enabled) {
    contactDetailedView.getMainLayout().setVisible(!enabled);
    contactDetailedView.getEmptyLayout().setVisible(enabled);
  }

  /**
   * The view component the parent places in its own layout.
   */
  public Component getComponent() {
    return contactDetailedView;
  }

  public long getCurrentlySelectedContactId() {
    return currentlySelectedContactId;
  }

  public FullContact getCurrentFullContact() {
    return currentFullContact;
  }

  /**
   * Replacing the contact redirects the name, company and job title listeners, but the row
   * listeners stay bound to entries of the previous contact until the next selectContact.
   */
  public void setCurrentFullContact(final FullContact currentFullContact) {
    this.currentFullContact = currentFullContact;
  }

  /**
   * Changing this value affects whether a later non-forced selectContact skips the reload.
   */
  public void setCurrentlySelectedContactId(final long currentlySelectedContactId) {
    this.currentlySelectedContactId = currentlySelectedContactId;
  }
}
