/*
 * Runs the contact list side of a split panel whose other side holds the detail view of a
 * ContactDetailedViewPresenter created here. The constructor builds the views, init attaches
 * listeners to the table, split panel and search field and looks up the PhonebookService, and
 * destroy detaches the same listener objects. Table layout and split position changes are written
 * into the configuration map given to applyConfig and then persisted through
 * DashboardClientModule.save(), so applyConfig has to run before those listeners fire. Clicks and
 * searches query the phonebook service, and changes to the UI are made inside rootUI.access.
 */
package com.evleren.panel.client.contact.dashboard.controller;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.view.ContactDetailedView;
import com.evleren.panel.client.contact.dashboard.view.ContactListView;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.services.PhonebookService;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.contact.exception.PhonebookException;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.vaadin.Utilities;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactListPresenter extends ContactPresenter {
    /**
     * Message keys, not display text: they are passed through rootUI.__ to get the title and body
     * of the tray notification shown when contact creation is refused.
     */
    private static final String CANNOT_EDIT_CONTACT_TITLE = "com.evleren.panel.client.contact.dashboard.controller.cannotEditContactTitle";
    private static final String CANNOT_EDIT_CONTACT_BODY = "com.evleren.panel.client.contact.dashboard.controller.cannotEditContactBody";
    /**
     * Split position in pixels, used until a saved value is read in applyConfig or the user drags
     * the divider.
     */
    private static final float INITIAL_SPLIT_POSITION = 200f;
    /**
     * Keys under which this presenter reads and writes its state in the shared configuration map.
     */
    private static final String SPLIT_POSITION_KEY = "contactListSplitPosition";
    private static final String CONTACT_TABLE_KEY = "contactListTable";
    private final DashboardClientModule dashboardClientModule;
    private final ContactListView contactListView;
    private final ContactDetailedViewPresenter contactDetailedViewPresenter;
    private Table contactListViewTable;
    private final User currentUser;
    private PhonebookService phoneBookService;
    private final PhoneBookListPresenter phoneBookListPresenter;
    private ContactColumnResizeListener contactColumnResizeListener;
    private ContactColumnReorderListener contactColumnReorderListener;
    private ContactColumnCollapseListener contactColumnCollapseListener;
    private ContactSplitPositionChangeListener contactSplitPositionChangeListener;
    private ContactClickListener contactClickListener;
    private ContactSearchTextChangeListener contactSearchTextChangeListener;
    /**
     * Held by reference from applyConfig; the listeners put updated values into this same map
     * before calling dashboardClientModule.save().
     */
    private Map<String, String> configuration;
    private float lastSplitPosition = INITIAL_SPLIT_POSITION;

    private static Logger logger = LoggerFactory.getLogger(ContactListPresenter.class);

    public ContactListPresenter(final ClientRootUI rootUI, final ContactPresenter parent) {
        super(rootUI, parent);
        logger.debug("Constructing.");

        // The parent must be a PhoneBookListPresenter, otherwise the cast throws
        // ClassCastException; directory id and directory map lookups are delegated to it.
        phoneBookListPresenter = (PhoneBookListPresenter) parent;
        contactListView = new ContactListView(rootUI);
        dashboardClientModule = rootUI.getModule(DashboardClientModule.class);
        // The detail presenter gets this presenter as its parent, and its component becomes the
        // second half of the split view.
        contactDetailedViewPresenter = new ContactDetailedViewPresenter(rootUI, this);
        contactListView.setSecondComponent(contactDetailedViewPresenter.getComponent());
        currentUser = rootUI.getCurrentUser();
    }

    @Override
    public void init() {
        logger.debug("Initalizing.");

        // The detail presenter is initialised first, then the table is fetched so the same Table
        // instance gets the listeners here and loses them in destroy.
        contactDetailedViewPresenter.init();
        contactListViewTable = contactListView.getContactTable();

        contactColumnResizeListener = new ContactColumnResizeListener();
        contactColumnReorderListener = new ContactColumnReorderListener();
        contactColumnCollapseListener = new ContactColumnCollapseListener();
        contactSplitPositionChangeListener = new ContactSplitPositionChangeListener();
        contactClickListener = new ContactClickListener();
        contactSearchTextChangeListener = new ContactSearchTextChangeListener();

        contactListViewTable.addColumnResizeListener(contactColumnResizeListener);
        contactListViewTable.addColumnReorderListener(contactColumnReorderListener);
        contactListViewTable.addColumnCollapseListener(contactColumnCollapseListener);
        contactListView.addSplitPositionChangeListener(contactSplitPositionChangeListener);
        contactListView.getContactTable().addItemClickListener(contactClickListener);
        contactListView.getContactSearchField().addTextChangeListener(contactSearchTextChangeListener);

        // The service is looked up last; selection and search use phoneBookService, so they depend
        // on init having run.
        setPhoneBookService();

    }

    @Override
    public void destroy() {
        logger.debug("Destroying.");

        // Removes exactly the listener instances created in init, so destroy expects init to have
        // been called on this object.
        contactDetailedViewPresenter.destroy();
        contactListViewTable.removeColumnResizeListener(contactColumnResizeListener);
        contactListViewTable.removeColumnReorderListener(contactColumnReorderListener);
        contactListViewTable.removeColumnCollapseListener(contactColumnCollapseListener);
        contactListView.removeSplitPositionChangeListener(contactSplitPositionChangeListener);
        contactListView.getContactTable().removeItemClickListener(contactClickListener);
        contactListView.getContactSearchField().removeTextChangeListener(contactSearchTextChangeListener);
    }

    public ContactListView getView() {
        return contactListView;
    }

    public void applyConfig(final Map<String, String> configuration) {
        logger.trace("Applying config.");

        this.configuration = configuration;

        // The split position and table layout are changed inside rootUI.access so the UI is
        // modified under the session lock.
        rootUI.access(() -> {
            if (configuration.containsKey(SPLIT_POSITION_KEY)) {
                logger.trace("Setting split position to: {}.", configuration.get(SPLIT_POSITION_KEY));
                // The stored value is parsed as a float in pixels, for example "250.0" gives a 250
                // px split; a non-numeric value makes parseFloat throw NumberFormatException.
                lastSplitPosition = Float.parseFloat(configuration.get(SPLIT_POSITION_KEY));
                contactListView.setSplitPosition(lastSplitPosition, Sizeable.Unit.PIXELS);
            }
            if (configuration.containsKey(CONTACT_TABLE_KEY)) {
                logger.trace("Setting up contact table configuration.");
                Utilities.parseTableConfiguration(configuration.get(CONTACT_TABLE_KEY), contactListViewTable);
            }
        });

        // The detail presenter receives the same map, so both presenters read from and write to
        // one configuration.
        contactDetailedViewPresenter.applyConfig(configuration);
    }

    private void setPhoneBookService() {
        phoneBookService = rootUI.getModule(PhonebookService.class);
    }

    /**
     * Asks the service to create the contact and returns the same FullContact object with the
     * generated id set on it. If the user lacks permission, a tray notification is shown and null
     * is returned, so callers must handle null. Other exceptions from the service are not caught
     * here.
     */
    public FullContact createContact(final String requestingUserUUID,
                                     final long directoryId,
                                     final FullContact newContact) {
        logger.trace("Attempting to create full contact: {} for requesting user: {} for directoryId: {}",
            newContact, requestingUserUUID, directoryId);
        try {
            final long id = phoneBookService.createContact(requestingUserUUID, directoryId, newContact);
            newContact.setId(id);
            return newContact;
        } catch (PhonebookException.PhonebookSecurityException e) {
            logger.trace("Requesting user: {} unable to create new contact in directoryId: {} due to security exception.",
                requestingUserUUID, directoryId);
            rootUI.access(() ->
                Notification.show(
                    rootUI.__(CANNOT_EDIT_CONTACT_TITLE),
                    rootUI.__(CANNOT_EDIT_CONTACT_BODY),
                    Notification.Type.TRAY_NOTIFICATION));
        }
        return null;
    }

    /**
     * Adds the contact to the container, re-sorts the table and hides the empty-list overlay,
     * since the list now has at least one row.
     */
    public void addContact(Contact contact) {
        rootUI.access(() -> {
            logger.trace("Adding new contact: {}", contact);
            contactListView.getContactContainer().addItem(contact);
            contactListView.getContactTable().sort();
            toggleContactOverLay(false);
        });
    }

    /**
     * Removes a contact row; the detail view is cleared only when delete is true and the selected
     * row's "id" property equals the contact's id. For example, with row id 7 selected and contact
     * 7 removed with delete=true, the detail view is reset; with delete=false it is left as is.
     */
    public void removeContact(Contact contact, final boolean delete) {
        rootUI.access(() -> {
            logger.trace("Removing contact: {}.", contact);
            BeanItemContainer<Contact> container = contactListView.getContactContainer();
            Table table = contactListView.getContactTable();
            Object rowId = table.getValue();
            if (rowId != null
                && delete
                && table.getContainerProperty(rowId, "id") != null
                && table.getContainerProperty(rowId, "id").getValue().equals(contact.getId())) {
                deselectContact();
            }

            // Removal runs after the selection check because the check reads the selected row's
            // properties from the table.
            container.removeItem(contact);

            // When the last row is gone, the overlay is shown again.
            if (container.size() == 0) {
                toggleContactOverLay(true);
            }
        });
    }

    /**
     * Only resets the detail view and shows its empty layout; the table selection itself is not
     * changed. It does not use rootUI.access, and removeContact calls it from inside an access
     * block.
     */
    public void deselectContact() {
        logger.trace("Deselecting current contact.");
        contactDetailedViewPresenter.resetView();
        contactDetailedViewPresenter.toggleEmptyLayout(true);
    }

    /**
     * Clears every row, then sanitizeSelection drops a selection that points at a removed item,
     * and the detail view and overlay are switched to their empty state.
     */
    public void removeAllContacts() {
        logger.trace("Removing all contacts from the container.");
        rootUI.access(() -> {
            contactListView.getContactContainer().removeAllItems();
            contactListView.getContactTable().sanitizeSelection();
            contactDetailedViewPresenter.resetView();
            contactDetailedViewPresenter.toggleEmptyLayout(true);
            toggleContactOverLay(true);
        });
    }

    public long getSelectedContactDirectoryId() {
        return phoneBookListPresenter.getSelectedContactDirectoryId();
    }

    public Map<Long, ContactDirectory> getDirectoryMap() {
        return phoneBookListPresenter.getDirectoryMap();
    }

    /**
     * Looks up the directory by the parent's selected id; Map.get returns null if the id is not a
     * key.
     */
    public ContactDirectory getSelectedContactDirectory() {
        return getDirectoryMap().get(getSelectedContactDirectoryId());
    }

    public ContactDetailedViewPresenter getContactDetailedViewPresenter() {
        return contactDetailedViewPresenter;
    }

    public PhoneBookListPresenter getPhoneBookListPresenter() {
        return phoneBookListPresenter;
    }

    /**
     * This and the next two listeners all handle a layout change the same way: the whole table
     * layout is serialised under CONTACT_TABLE_KEY and the configuration is saved.
     */
    private class ContactColumnResizeListener implements Table.ColumnResizeListener {
        private static final long serialVersionUID = 4145876622411311130L;

        @Override
        public void columnResize(Table.ColumnResizeEvent event) {
            configuration.put(CONTACT_TABLE_KEY, Utilities.generateTableConfiguration(contactListViewTable));
            dashboardClientModule.save();
        }
    }

    private class ContactColumnReorderListener implements Table.ColumnReorderListener {

        private static final long serialVersionUID = -653130027823850367L;

        @Override
        public void columnReorder(Table.ColumnReorderEvent event) {
            configuration.put(CONTACT_TABLE_KEY, Utilities.generateTableConfiguration(contactListViewTable));
            dashboardClientModule.save();
        }

    }

    private class ContactColumnCollapseListener implements Table.ColumnCollapseListener {
        private static final long serialVersionUID = -4147412794792506205L;

        @Override
        public void columnCollapseStateChange(Table.ColumnCollapseEvent event) {
            configuration.put(CONTACT_TABLE_KEY, Utilities.generateTableConfiguration(contactListViewTable));
            dashboardClientModule.save();
        }

    }

    private class ContactSplitPositionChangeListener implements AbstractSplitPanel.SplitPositionChangeListener {

        private static final long serialVersionUID = 9207170305539045296L;

        @Override
        public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
            // The position is read back from the view rather than the event, then stored as a
            // float string such as "200.0".
            lastSplitPosition = contactListView.getSplitPosition();
            configuration.put(SPLIT_POSITION_KEY, Float.toString(lastSplitPosition));
            dashboardClientModule.save();
        }

    }

    private class ContactClickListener implements ItemClickEvent.ItemClickListener {
        private static final long serialVersionUID = 189236698059751716L;

        @Override
        public void itemClick(ItemClickEvent event) {
            // Only left clicks select a contact; other mouse buttons are ignored.
            if (event.getButton() == MouseEventDetails.MouseButton.LEFT) {
                // The item id is cast straight to Contact, so the container must hold Contact
                // beans as item ids.
                Contact contact = (Contact) event.getItemId();
                if (contact != null) {
                    selectContact(currentUser.getConfigurationId(), contact);
                }
            }
        }
    }

    /**
     * Loads the full record for a list row using the row's directory id and contact id. If the
     * service returns no record, the row is removed with delete=true, which also clears the detail
     * view if that row was selected. A security exception is only logged, and the view stays as it
     * was.
     */
    public void selectContact(final String requestingUserUUID, final Contact contact) {
        logger.trace("Attempting to select contactId");

        try {
            Optional<FullContact> optFullContact =
                phoneBookService.findContact(requestingUserUUID, contact.getDirectoryId(), contact.getId());
            if (optFullContact.isPresent()) {
                contactDetailedViewPresenter.selectContact(optFullContact.get(), false, false);
            } else {
                logger.trace("Attempted to select a contact, empty contact was returned from database "
                    +    "(likely deleted). Removed the contact from the container.");
                removeContact(contact, true);
            }
        } catch (PhonebookException.PhonebookSecurityException e) {
            logger.trace("Cannot select the contact, user: {} does not have permission.", requestingUserUUID);
        }
    }

    /**
     * Selects the row matching fullContact.toContact() in the table, shows the contact in the
     * detail view, and clicks that view's edit button in code, all in a single access block.
     */
    public void selectContact(final String requestingUserUUID, final FullContact fullContact) {
        logger.trace("Attempting to select contactId");

        rootUI.access(() -> {
            contactListView.getContactTable().select(fullContact.toContact());
            contactDetailedViewPresenter.selectContact(fullContact, true, true);
            ContactDetailedView view = (ContactDetailedView) contactDetailedViewPresenter.getComponent();
            view.getEditButton().click();
        });
    }

    /**
     * true shows the overlay that covers an empty list, and false hides it.
     */
    public void toggleContactOverLay(final boolean enabled) {
        logger.trace("Toggling contact overlay to: {}", enabled);
        rootUI.access(() -> contactListView.getOverlay().setOverlayVisible(enabled));
    }

    /**
     * Each text change replaces the list with the search results for the currently selected
     * directory.
     */
    public class ContactSearchTextChangeListener implements FieldEvents.TextChangeListener {
        private static final long serialVersionUID = 4165312792330326861L;

        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            String searchQuery = event.getText();

            try {
                // The search runs before anything is cleared, so a security exception leaves the
                // current rows in place.
                Optional<Set<Contact>> results =
                    phoneBookService.searchContacts(currentUser.getConfigurationId(),
                        phoneBookListPresenter.getSelectedContactDirectoryId(), searchQuery);
                removeAllContacts();
                // Each result goes through addContact, which queues its own access block and
                // re-sorts the table. If the Optional is empty, the list stays cleared with the
                // overlay shown.
                results.ifPresent(contacts -> contacts.forEach(ContactListPresenter.this::addContact));
            } catch (PhonebookException.PhonebookSecurityException e) {
                logger.debug("User: {} did not have permission to search directory: {}",
                    currentUser, phoneBookListPresenter.getSelectedContactDirectoryId());
            }
        }
    }
}
