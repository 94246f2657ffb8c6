/*
 * Builds the directory navigation panel: a search field over a Tree backed by a
 * HierarchicalContainer, seeded with two fixed root nodes, one for the user's own phone books and
 * one for shared ones. Every node's caption comes from a single String property whose id
 * PhoneBookListPresenter supplies, so the view and the presenter share that id. The constructor
 * only lays out the panel and adds the roots. Filling in directories, handling search and reacting
 * to selection happen outside, through the getters and the static root-id accessors.
 */
package com.evleren.panel.client.contact.dashboard.view;

import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.controller.PhoneBookListPresenter;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneBookListView extends HorizontalSplitPanel implements Serializable {

    private static final long serialVersionUID = -2255598088992896168L;

    /**
     * Localized strings.
     */
    private final static String PHONE_BOOK_TREE_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.PhoneBookListView.treeLabel";
    private final static String PHONE_BOOK_TREE_MY_CONTACT_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.PhoneBookListView.myPhoneBooks";
    private final static String PHONE_BOOK_TREE_SHARED_CONTACT_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.PhoneBookListView.sharedContacts";
    private static final String PHONEBOOK_SEARCH_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.PhoneBookListView.phoneBookSearchLabel";
    private static final String PHONEBOOK_SEARCH_DESCRIPTION_LABEL = "com.evleren.panel.client."
            + "contact.dashboard.view.PhoneBookListView.phoneBookDescriptionLabel";

    // Item IDs of the two root nodes of the tree.
    private static final long MY_PHONE_BOOKS_ID = Long.MAX_VALUE;
    /**
     * Both ids sit at the very top of the long range. A directory item added with either value as
     * its id would clash with a root, and lookups must use Long, since the ids are autoboxed to
     * Long when added.
     */
    private static final long SHARED_PHONE_BOOKS_ID = Long.MAX_VALUE - 1;

    private static final String FULL_SIZE = "100%";

    /**
     * Main layout.
     */
    private final VerticalLayout vLayout;

    /**
     * This is the view for contact directories (otherwise known as phone
     * books).
     */
    private final Tree phoneBookTree;

    /**
     * Data source of the phone book tree.
     */
    private final HierarchicalContainer container;

    /**
     * A box for searching phone books.
     * 
     * @see TextField
     */
    private final ShortcutBlockingTextField phoneBookSearchField;

    @SuppressWarnings("unused")
    private final ClientRootUI rootUI;

    private static Logger logger = LoggerFactory.getLogger(PhoneBookListView.class);

    /**
     * rootUI supplies every caption and prompt through rootUI.__, so it must not be null.
     */
    public PhoneBookListView(ClientRootUI rootUI) {
        logger.debug("Constructing.");

        this.rootUI = rootUI;

        this.setSizeFull();

        vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.setMargin(true);
        // Only the first side of the split gets content here.
        this.setFirstComponent(vLayout);

        phoneBookSearchField = new ShortcutBlockingTextField();
        // The same two keys that the contact list's search field registers.
        phoneBookSearchField.addPropagationKey(KeyCode.ESCAPE);
        phoneBookSearchField.addPropagationKey(KeyCode.ENTER);
        phoneBookSearchField.setInputPrompt(rootUI.__(PHONEBOOK_SEARCH_LABEL));
        phoneBookSearchField.setDescription(rootUI.__(PHONEBOOK_SEARCH_DESCRIPTION_LABEL));
        phoneBookSearchField.setWidth(FULL_SIZE);
        phoneBookSearchField.setHeightUndefined();
        phoneBookSearchField.setImmediate(true);
        vLayout.addComponent(phoneBookSearchField);

        phoneBookTree = new Tree();
        phoneBookTree.setSizeFull();
        container = new HierarchicalContainer();
        phoneBookTree.setContainerDataSource(container);
        // The caption property has to exist before the roots are added; otherwise getItemProperty
        // below returns null and setValue throws. Its default value is what any later item shows
        // until its caption is set.
        container.addContainerProperty(PhoneBookListPresenter.getCaptionProperty(),
                String.class, "");
        // PROPERTY mode makes each node show the value of that property instead of its item id.
        phoneBookTree.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        phoneBookTree.setItemCaptionPropertyId(PhoneBookListPresenter.getCaptionProperty());

        // "My Phone Books" and "Shared Contacts" are always present.
        phoneBookTree.addItem(MY_PHONE_BOOKS_ID);
        // The caption is written into the root's property after the item exists; the tree shows it
        // because of the caption mode set above.
        phoneBookTree.getItem(MY_PHONE_BOOKS_ID)
        .getItemProperty(PhoneBookListPresenter.getCaptionProperty())
        .setValue(rootUI.__(PHONE_BOOK_TREE_MY_CONTACT_LABEL));
        // Allowing children explicitly lets directory items be attached under this root with
        // setParent.
        phoneBookTree.setChildrenAllowed(MY_PHONE_BOOKS_ID, true);
        phoneBookTree.addItem(SHARED_PHONE_BOOKS_ID);
        phoneBookTree.getItem(SHARED_PHONE_BOOKS_ID)
        .getItemProperty(PhoneBookListPresenter.getCaptionProperty())
        .setValue(rootUI.__(PHONE_BOOK_TREE_SHARED_CONTACT_LABEL));
        phoneBookTree.setChildrenAllowed(SHARED_PHONE_BOOKS_ID, true);

        // Expansion is recorded per item id even before children exist, so directories added later
        // show up under open roots.
        phoneBookTree.expandItem(MY_PHONE_BOOKS_ID);
        phoneBookTree.expandItem(SHARED_PHONE_BOOKS_ID);
        vLayout.addComponent(phoneBookTree);
        // Ratio 1 gives the tree all the height left after the search field.
        vLayout.setExpandRatio(phoneBookTree, 1);

    }

    public VerticalLayout getvLayout() {
        return vLayout;
    }

    public ShortcutBlockingTextField getPhoneBookSearchField() {
        return phoneBookSearchField;
    }

    public Tree getPhoneBookTree() {
        return phoneBookTree;
    }

    /**
     * Static access lets other classes tell the roots apart from directory items without holding a
     * view instance.
     */
    public static long getMyContactsId() {
        return MY_PHONE_BOOKS_ID;
    }

    public static long getSharedContactsId() {
        return SHARED_PHONE_BOOKS_ID;
    }

    /**
     * Returns the key constant itself, not the text that rootUI.__ produces for it.
     */
    public static String getPhoneBookTreeLabel() {
        return PHONE_BOOK_TREE_LABEL;
    }

    public static String getPhoneBookTreeMyContactLabel() {
        return PHONE_BOOK_TREE_MY_CONTACT_LABEL;
    }

    public static String getPhoneBookTreeSharedContactLabel() {
        return PHONE_BOOK_TREE_SHARED_CONTACT_LABEL;
    }

}
