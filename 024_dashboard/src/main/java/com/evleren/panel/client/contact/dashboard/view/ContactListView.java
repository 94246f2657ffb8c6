/*
 * Builds the contact list screen: a search field above a selectable table of Contact beans,
 * wrapped in an OverlayWrapper whose overlay layer holds the empty-state messages. The constructor
 * assembles everything and fills only the first side of the split panel. It registers no listeners
 * and loads no data, so callers work through the getters to wire search and selection, fill the
 * container and switch the overlay and its two labels.
 */
package com.evleren.panel.client.contact.dashboard.view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.contact.database.Contact;
import com.evleren.panel.vaadin.ui.OverlayWrapper;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactListView extends HorizontalSplitPanel {

    private static final long serialVersionUID = -7232262154222522959L;

    /**
     * Localized strings.
     */
    private static final String NAME_HEADER = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.name";
    private static final String COMPANY_HEADER = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.company";
    private static final String JOB_TITLE_HEADER = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.jobTitle";
    private static final String EMPTY_DIRECTORY_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.emptyDirectory";
    private static final String SELECT_DIRECTORY_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.selectDirectory";
    private static final String CONTACT_SEARCH_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.searchLabel";
    private static final String CONTACT_SEARCH_DESCRIPTION_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.ContactListView.searchDescriptionLabel";
    private static final String FULL_SIZE = "100%";
    
    /**
     * List of all contacts. Either all contact for a particular address book
     * or all contact for a users, depending on which is being selected.
     */
    private final Table contactTable;

    /**
     * Container for {@link Contact} beans.
     */
    private final BeanItemContainer<Contact> contactContainer;

    /**
     * A box for indicating a searchable contact.
     * 
     * @see TextField
     */
    private final ShortcutBlockingTextField contactSearchField;

    /**
     * Wrapper for main view content.
     */
    private final OverlayWrapper overlay;
    
    /**
     * Package-private and non-final, unlike the other parts; it stacks the search field over the
     * table and becomes the overlay wrapper's content.
     */
    VerticalLayout mainVLayout;

    /**
     * Labels for handling empty screen when no directory has been selected
     * and when user has no contact available (but has directory selected).
     */
    private final Label notSelectedLabel;
    private final Label emptyLabel;

    private static Logger logger = LoggerFactory.getLogger(ContactListView.class);

    /**
     * Every visible text is the result of rootUI.__ called with one of the key constants, so
     * rootUI must not be null.
     */
    public ContactListView(ClientRootUI rootUI) {
        logger.debug("Constructing.");

        this.setSizeFull();

        this.overlay = new OverlayWrapper();
        overlay.setSizeFull();
        // Undefined size makes this layout take only the room of its labels, which the
        // MIDDLE_CENTER overlay alignment set below then positions.
        VerticalLayout emptyLayout = new VerticalLayout();
        emptyLayout.setSizeUndefined();
        overlay.setOverlay(emptyLayout);
        overlay.setAlign(Alignment.MIDDLE_CENTER);
        overlay.setOverlayAlign(Alignment.MIDDLE_CENTER);

        notSelectedLabel = new Label(rootUI.__(SELECT_DIRECTORY_LABEL));
        notSelectedLabel.setSizeUndefined();
        emptyLayout.addComponent(notSelectedLabel);
        emptyLayout.setComponentAlignment(notSelectedLabel, Alignment.TOP_CENTER);

        // Starts hidden, so only the not-selected message shows at construction; callers swap the
        // two labels through getNotSelectedLabel and getEmptyLabel.
        emptyLabel = new Label(rootUI.__(EMPTY_DIRECTORY_LABEL));
        emptyLabel.setSizeUndefined();
        emptyLabel.setVisible(false);
        emptyLayout.addComponent(emptyLabel);
        emptyLayout.setComponentAlignment(emptyLabel, Alignment.TOP_CENTER);

        mainVLayout = new VerticalLayout();
        mainVLayout.setSizeFull();
        mainVLayout.setMargin(true);

        contactSearchField = new ShortcutBlockingTextField();
        // We want to use shortcuts.
        contactSearchField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
        contactSearchField.addPropagationKey(ShortcutAction.KeyCode.ENTER);
        contactSearchField.setInputPrompt(rootUI.__(CONTACT_SEARCH_LABEL));
        contactSearchField.setDescription(rootUI.__(CONTACT_SEARCH_DESCRIPTION_LABEL));
        contactSearchField.setWidth(FULL_SIZE);
        contactSearchField.setHeightUndefined();
        // Immediate mode sends a value change to the server as soon as the field commits it, for
        // example on blur or Enter, instead of with some later request.
        contactSearchField.setImmediate(true);
        mainVLayout.addComponent(contactSearchField);

        contactTable = new Table();
        contactTable.setSizeFull();
        contactTable.setSelectable(true);
        contactTable.setImmediate(true);
        contactTable.setColumnReorderingAllowed(true);
        contactTable.setColumnCollapsingAllowed(true);
        contactTable.addStyleName("borderless");
        // The container derives item properties from Contact's bean getters, and each Contact
        // added becomes its own item id.
        contactContainer = new BeanItemContainer<Contact>(Contact.class);
        contactTable.setContainerDataSource(contactContainer);

        // Set visible columns.
        final Object[] columns = new Object[] {
                "name", "company", "jobTitle"
        };
        contactTable.setVisibleColumns(columns);
        // Headers pair with the column ids by position, so this array must keep the same order and
        // count: name, company, jobTitle.
        String[] headers = new String[] {
                rootUI.__(NAME_HEADER), rootUI.__(COMPANY_HEADER),
                rootUI.__(JOB_TITLE_HEADER),
        };
        contactTable.setColumnHeaders(headers);
        mainVLayout.addComponent(contactTable);
        // Ratio 1 gives the table all the height left over after the search field, whose height is
        // undefined.
        mainVLayout.setExpandRatio(contactTable, 1);

        overlay.setContent(mainVLayout);
        // The overlay is switched on last, matching the starting state in which no directory is
        // selected.
        overlay.setOverlayVisible(true);
        this.setFirstComponent(overlay);
    }

    public Table getContactTable() {
        return this.contactTable;
    }

    public BeanItemContainer<Contact> getContactContainer() {
        return contactContainer;
    }

    public OverlayWrapper getOverlay() {
        return this.overlay;
    }

    public VerticalLayout getMainVLayout() {
        return this.mainVLayout;
    }

    public ShortcutBlockingTextField getContactSearchField() {
        return contactSearchField;
    }

    public Label getNotSelectedLabel() {
        return this.notSelectedLabel;
    }

    public Label getEmptyLabel() {
        return this.emptyLabel;
    }

}
