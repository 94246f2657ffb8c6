/*
 * Dialog body for editing who may view or edit a contact directory. It holds a row with a name
 * field, a public link button and the owner's name, then a permission filter field, then a table
 * with generated viewer and editor checkbox columns, and finally delete, cancel and save buttons.
 * Checkbox changes write straight into the map that ContactPermissionPresenter returns from
 * getContactDirectoryPermissionMap, so that map holds the edited permission state. Buttons and
 * fields get no listeners here and are exposed through getters. close and setTitle assume the view
 * is the direct content of a Window.
 */
package com.evleren.panel.client.contact.dashboard.view;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.contact.dashboard.controller.ContactPermissionPresenter;
import com.evleren.panel.lib.contact.database.ContactDirectory;
import com.evleren.panel.lib.contact.database.ContactDirectoryPermission;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

public class ContactPermissionView  extends VerticalLayout {
    
    private static final long serialVersionUID = 3024304047097631085L;

    
    /**
     * Localized strings.
     */
    private static final String TITLE_PHONE_BOOK_OWNER = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.createdBy";
    private static final String NAME_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.name";
    private static final String PUBLIC_BUTTON_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.publicButton";
    private static final String PERMISSION_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.permission";
    private static final String CANCEL_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.cancel";
    private static final String DELETE_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.delete";
    private static final String SAVE_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.save";
    private static final String VIEWER_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.viewer";
    private static final String EDITOR_LABEL = "com.evleren."
            + "panel.client.contact.dashboard.controller.ContactPermissionView.editor";
    
    private static final String DEFAULT_FIELD_WIDTH = "150px";
    private static final String DEFAULT_SHORT_FIELD_WIDTH = "100px";
    
    /**
     * Controller for socializing transfer data and callback.
     */
    private final ContactPermissionPresenter controller;
    
    private Panel permissionPanel;
    private TextField phoneBookNameTextField;
    private TextField permissionFilterTextField;
    private Label phoneBookOwnerNameLabel;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private Table permissionTable;
    private BeanItemContainer<ContactDirectory> phoneBookContainer;
    private Button publicButton;
    private VerticalLayout vLayout;
    /**
     * Holds the name and owner row built in constructPermissionView; the button row uses a local
     * variable of the same name, so gethLayout returns the first row.
     */
    private HorizontalLayout hLayout;
    /**
     * Copied from the controller in constructPermissionView and read by every builder that runs
     * after it.
     */
    private ClientRootUI rootUI;
    

    /**
     * The two builders must run in this order: constructPermissionView sets rootUI, which
     * buildPermissionTable and constructControlButtonsView read. Swapped, the first rootUI.__ call
     * would throw a NullPointerException.
     */
    public ContactPermissionView(ContactPermissionPresenter controller) {
        this.controller = controller;
        
        this.setSizeFull();
        this.setMargin(true);
        
        constructPermissionView();
        constructControlButtonsView();
        
    }
    
    /**
     * Builds the upper content: the name and owner row, the filter field and the permission table,
     * all inside vLayout, which then takes the spare height of this view.
     */
    private void constructPermissionView() {
        rootUI = controller.getRootUI();

        permissionPanel = new Panel();
        permissionPanel.setSizeFull();
        vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.setSpacing(true);
        vLayout.setMargin(true);
        hLayout = new HorizontalLayout();
        hLayout.setSpacing(true);
        hLayout.setWidth("100%");
        permissionPanel.setContent(vLayout);
        
        // phone book info.
        phoneBookNameTextField = new TextField();
        phoneBookNameTextField.setCaption(rootUI.__(NAME_LABEL));
        phoneBookNameTextField.setWidth(DEFAULT_FIELD_WIDTH);
        phoneBookNameTextField.setHeightUndefined();
        hLayout.addComponent(phoneBookNameTextField);
        
        publicButton = new Button(rootUI.__(PUBLIC_BUTTON_LABEL));
        publicButton.setHeightUndefined();
        publicButton.addStyleName("link");
        hLayout.addComponent(publicButton);
        // Ratio 1 gives the button's slot all spare width; with the button aligned left inside it,
        // the owner title and name are pushed to the right end of the row.
        hLayout.setExpandRatio(publicButton, 1);
        hLayout.setComponentAlignment(publicButton, Alignment.BOTTOM_LEFT);
        
        // phone book info.
        final Label phoneBookOwnerNameBoldLabel = new Label(controller.getRootUI().__(TITLE_PHONE_BOOK_OWNER));
        phoneBookOwnerNameBoldLabel.setStyleName("client-contact-created-by-title");
        phoneBookOwnerNameBoldLabel.setWidthUndefined();
        hLayout.addComponent(phoneBookOwnerNameBoldLabel);

        // Created without text; its text is set through getPhoneBookOwnerNameLabel.
        phoneBookOwnerNameLabel = new Label();
        phoneBookOwnerNameLabel.setWidthUndefined();
        hLayout.addComponent(phoneBookOwnerNameLabel);
        
        vLayout.addComponent(hLayout);
        
        // permission filter
        permissionFilterTextField = new TextField();
        permissionFilterTextField.setWidth(DEFAULT_SHORT_FIELD_WIDTH);
        permissionFilterTextField.setInputPrompt(rootUI.__(PERMISSION_LABEL));
        permissionFilterTextField.setHeightUndefined();
        vLayout.addComponent(permissionFilterTextField);
        // The short filter field sits at the right edge, above the table.
        vLayout.setComponentAlignment(permissionFilterTextField, Alignment.TOP_RIGHT);
        
        // Build UI.
        buildPermissionTable();
        vLayout.addComponent(permissionTable);
        // The table takes all height in vLayout not used by the row and the filter field.
        vLayout.setExpandRatio(permissionTable, 1);
        
        addComponent(vLayout);
        // vLayout gets the height not used by the button row that constructControlButtonsView adds
        // after it.
        setExpandRatio(vLayout, 1);
    }
    
    private void constructControlButtonsView() {
        
        // A local variable, so the hLayout field still points at the name row.
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setWidth("100%");
        hLayout.setSpacing(true);
        // MarginInfo takes top, right, bottom and left in that order, so only a top margin
        // separates the buttons from the table.
        hLayout.setMargin(new MarginInfo(true, false, false, false));
        
        deleteButton = new Button(rootUI.__(DELETE_LABEL));
        hLayout.addComponent(deleteButton);
        hLayout.setComponentAlignment(deleteButton, Alignment.TOP_LEFT);
        
        cancelButton = new Button(rootUI.__(CANCEL_LABEL));
        hLayout.addComponent(cancelButton);
        hLayout.setComponentAlignment(cancelButton, Alignment.TOP_RIGHT);
        
        saveButton = new Button(rootUI.__(SAVE_LABEL));
        hLayout.addComponent(saveButton);
        hLayout.setComponentAlignment(saveButton, Alignment.TOP_RIGHT);

        // Ratio 1 on delete's slot takes the spare width: delete stays at the left while cancel
        // and save sit together at the right.
        hLayout.setExpandRatio(deleteButton, 1);
        // Pressing Enter clicks save, so save's click listeners also run from the keyboard.
        saveButton.setClickShortcut(KeyCode.ENTER);
        
        this.addComponent(hLayout);
    }
    
    /**
     * Rows carry two String properties, name and user name. The viewer and editor columns are
     * generated for each row rather than stored in the container, and their column ids are the
     * texts rootUI.__ returns for the two label keys. Each generator fetches the controller's map
     * when it runs, so a checkbox reflects the map's state at the time it is rendered.
     */
    private void buildPermissionTable() {
        permissionTable = new Table();
        permissionTable.setSizeFull();
        permissionTable.addContainerProperty("name",  String.class,  null);
        permissionTable.addContainerProperty("user name",  String.class,  null);
        
        permissionTable.addGeneratedColumn(rootUI.__(VIEWER_LABEL),
                (ColumnGenerator & Serializable) (source, itemId, columnId) -> {
                    final Map<String, ContactDirectoryPermission> permissionMap = controller.getContactDirectoryPermissionMap();
                    // A row whose item id has no map entry gets a checkbox built from a
                    // default-constructed permission; nothing goes into the map until the box
                    // changes.
                    final ContactDirectoryPermission p = Optional.ofNullable(permissionMap.get(itemId)).orElse(new ContactDirectoryPermission());
                    final CheckBox checkBox = new CheckBox("", p.isViewer());
                    // On change, the row's existing entry is reused, or else a new one is made for
                    // the controller's directory id with both flags false; only the viewer flag is
                    // then set, so an editor flag already present stays as it is. Example: row
                    // "u1" has no entry and the box is ticked, so a new permission for directory
                    // and "u1" is created, its viewer flag is set to true, and it is put under
                    // "u1".
                    checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
                        // The row's item id serves as the user id and as the map key.
                        final String userId = itemId.toString();
                        final long directory = controller.getInitDirectoryId();
                        final ContactDirectoryPermission permission = 
                                Optional.ofNullable(permissionMap.get(itemId))
                                .orElse(new ContactDirectoryPermission(directory, userId, false, false));
                        // Boolean.TRUE.equals turns a null checkbox value into false instead of
                        // throwing.
                        permission.setViewer(Boolean.TRUE.equals(checkBox.getValue()));
                        permissionMap.put(userId, permission);
                    });
                    return checkBox;
        });
        
        permissionTable.addGeneratedColumn(rootUI.__(EDITOR_LABEL),
                (ColumnGenerator & Serializable) (source, itemId, columnId) -> {
                    final Map<String, ContactDirectoryPermission> permissionMap = controller.getContactDirectoryPermissionMap();
                    final ContactDirectoryPermission p = Optional.ofNullable(permissionMap.get(itemId)).orElse(new ContactDirectoryPermission());
                    final CheckBox checkBox = new CheckBox("", p.isEditor());
                    checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
                        final String userId = itemId.toString();
                        final long directory = controller.getInitDirectoryId();
                        final ContactDirectoryPermission permission = 
                                Optional.ofNullable(permissionMap.get(itemId))
                                .orElse(new ContactDirectoryPermission(directory, userId, false, false));
                        permission.setEditor(Boolean.TRUE.equals(checkBox.getValue()));
                        permissionMap.put(userId, permission);
                    });
                    return checkBox;
        });
        
    }

    public VerticalLayout getvLayout() {
        return vLayout;
    }

    public HorizontalLayout gethLayout() {
        return hLayout;
    }

    public Panel getPermissionPanel() {
        return permissionPanel;
    }

    public TextField getPhoneBookNameTextField() {
        return phoneBookNameTextField;
    }

    public TextField getPermissionFilterTextField() {
        return permissionFilterTextField;
    }

    public Table getPermissionTable() {
        return permissionTable;
    }

    public Button getPublicButton() {
        return publicButton;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public Button getDeleteButton() {
        return deleteButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public BeanItemContainer<ContactDirectory> getPhoneBookContainer() {
        return phoneBookContainer;
    }

    public Label getPhoneBookOwnerNameLabel() {
        return phoneBookOwnerNameLabel;
    }
    
    /**
     * Precondition: the parent must be a Window. Any other parent makes the cast throw
     * ClassCastException, and with no parent dialog.close() throws a NullPointerException.
     */
    public void close() {
        final Window dialog = (Window) this.getParent();
        dialog.close();
    }
    
    /**
     * Use this function to set the title of the dialog.
     * @param value
     */
    public void setTitle(final String value) {
        // Same parent-must-be-Window precondition as close; the value becomes the window's
        // caption.
        final Window dialog = (Window) this.getParent();
        dialog.setCaption(value);
    }
    
}
