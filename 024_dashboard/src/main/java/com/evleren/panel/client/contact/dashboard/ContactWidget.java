/*
 * Dashboard widget that shows a phone book and contact browser, or a translated notice in its
 * place, depending on two live permissions of the current user. startup gets the permission
 * module, builds a ContactLayoutPresenter and reads both permissions. permissionModified later
 * updates the cached flags and the widget content when those permissions change. The header
 * buttons for adding a phone book or a contact delegate to the presenter's PhoneBookListPresenter.
 * attach and detach start and stop the presenter unless the widget is only being moved, and
 * shutdown removes both permission listeners that startup registered.
 */
package com.evleren.panel.client.contact.dashboard;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.contact.dashboard.controller.ContactLayoutPresenter;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.contact.database.model.FullContact;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactWidget extends DashboardWidget implements PermissionService.PermissionListener {
    private static final long serialVersionUID = 4048314191183001344L;
    
    /**
     * Identifier returned by getName.
     */
    public static final String FACTORY_NAME  = "com.evleren.panel.client.contact.dashboard.ContactWidget";
    
    private static final String I18N_KEY_CONTACT_WIDGET_TITLE = "com.evleren.panel.client.contact.ContactWidget.title";
    private static final String I18N_KEY_ADD_PHONEBOOK_BUTTON = "com.evleren.panel.client.contact.ContactWidget.phonebook";
    private static final String I18N_KEY_ADD_CONTACT_BUTTON = "com.evleren.panel.client.contact.ContactWidget.addContact";
    private static final String I18N_KEY_DIR_TOOLTIP = "com.evleren.panel.client.contact.ContactWidget.dirTooltip";
    private static final String I18N_KEY_CONTACT_TOOLTIP = "com.evleren.panel.client.contact.ContactWidget.contactTooltip";
    private static final String I18N_KEY_VIEW_LABEL = "com.evleren.panel.client.contact.ContactWidget.viewLabel";
    
    /**
     * Key whose translation becomes the default name of each contact created from the header
     * button.
     */
    public static final String I18N_KEY_NEW_CONTACT = "com.evleren.panel.client.contact.ContactWidget.newContact";

    private ContactLayoutPresenter contactLayoutPresenter;
    private EventSubscriber eventSubscriber;
    private PermissionsClientModule permissionModule;

    private Button addDirectoryButton, addContactButton;
    
    /**
     * Cached results of the accessContactWidget and createPhoneBook checks, set in startup and
     * overwritten by permissionModified.
     */
    private boolean canView, canCreate;
    
    private static Logger logger = LoggerFactory.getLogger(ContactWidget.class);
    
    /**
     * Must be called before startup, because startup hands this subscriber to the new
     * ContactLayoutPresenter, which keeps it in a final field.
     */
    public void setEventSubscriber(EventSubscriber eventSubscriber) {
        this.eventSubscriber = eventSubscriber;
    }
    
    @Override
    public void startup(Map<String, Object> properties) {
        super.startup(properties);
        logger.debug("Starting up.");
        
        permissionModule = rootUI.getModule(PermissionsClientModule.class);
        contactLayoutPresenter = new ContactLayoutPresenter(rootUI, null, eventSubscriber, this);
        
        User user = rootUI.getCurrentUser();
        // Each key is first registered with a listener and then read once, so the flag starts at
        // the current value and later changes arrive through permissionModified.
        permissionModule.addPermissionListener(user, "accessContactWidget", this);
        canView = permissionModule.can(user, "accessContactWidget");
        
        permissionModule.addPermissionListener(user, "createPhoneBook", this);
        canCreate = permissionModule.can(user, "createPhoneBook");
        
        // updateViewableState touches addDirectoryButton and addContactButton, which are built in
        // getHeaderComponent.
        updateViewableState();
        
        this.addStyleName("phone-book-list");
        updateCaption();
        // Runs once contactLayoutPresenter exists, so the configuration also reaches the
        // presenter.
        applyConfig();
    }

    public void shutdown() {
        logger.debug("Shutting down.");

        // Unregisters the same two keys registered in startup, looking up the current user again.
        permissionModule.removePermissionListener(rootUI.getCurrentUser(), "accessContactWidget", this);
        permissionModule.removePermissionListener(rootUI.getCurrentUser(), "createPhoneBook", this);
    }

    @Override
    public void attach() {
        super.attach();

        // The presenter is initialised only when the user may view the widget; while the widget is
        // being moved, init is skipped so the running presenter is not rebuilt.
        if (canView && !moving) {
            logger.debug("Attaching.");
            contactLayoutPresenter.init();
        }
    }

    @Override
    public void detach() {
        super.detach();

        // Runs even when canView is false, because ContactLayoutPresenter.destroy does nothing
        // unless its init ran.
        if (!moving) {
            logger.debug("Detatching.");
            contactLayoutPresenter.destroy();
        }
    }

    @Override
    public void applyConfig() {
        super.applyConfig();

        logger.trace("Applying config.");
        // The presenter is created only in startup, so configuration applied before then is not
        // forwarded.
        if (contactLayoutPresenter != null) {
            contactLayoutPresenter.applyConfig(configuration);
        }
    }
    
    public Component getHeaderComponent() {
        logger.trace("Setting the header.");

        HorizontalLayout headerComponent = new HorizontalLayout();
        headerComponent.addStyleName("v-portlet-header-clickable");
        headerComponent.setWidthUndefined();
        
        headerComponent.setHeight("28px");
        headerComponent.setSpacing(true);

        // addDirectoryButton's enabled state comes from canCreate, and both buttons are hidden
        // while canView is false; updateViewableState and permissionModified change them later.
        addDirectoryButton = new Button(rootUI.__(I18N_KEY_ADD_PHONEBOOK_BUTTON));
        addDirectoryButton.addStyleName("link");
        // The listener is cast to an intersection with Serializable so the lambda can be
        // serialized along with the component.
        addDirectoryButton.addClickListener((Button.ClickListener & Serializable)(e) -> createNewPhoneBook());
        
        refreshAddPhoneBookButton(canCreate);
        
        headerComponent.addComponent(addDirectoryButton);
        headerComponent.setComponentAlignment(addDirectoryButton, Alignment.TOP_RIGHT);

        addContactButton = new Button(rootUI.__(I18N_KEY_ADD_CONTACT_BUTTON));
        addContactButton.addStyleName("link");
        addContactButton.addClickListener((Button.ClickListener & Serializable)(e) -> createNewContact(rootUI.getCurrentUser().getConfigurationId()));

        headerComponent.addComponent(addContactButton);
        headerComponent.setComponentAlignment(addContactButton, Alignment.TOP_RIGHT);
        
        if (!canView) {
            addDirectoryButton.setVisible(false);
            addContactButton.setVisible(false);
        }

        return headerComponent;
    }
    
    private Component buildErrorView() {
        VerticalLayout errorComponent = new VerticalLayout();
        errorComponent.setSizeFull();
        
        Label errorLabel = new Label(rootUI.__(I18N_KEY_VIEW_LABEL));
        errorLabel.setSizeUndefined();
        errorComponent.addComponent(errorLabel);
        errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);
        
        return errorComponent;
    }
    
    private void updateViewableState() {
        // Runs with the UI session locked through rootUI.access, whether the call comes from
        // startup or a permission callback; it replaces the whole widget content with either the
        // presenter's view or the notice.
        rootUI.access(() -> {
            if (canView) {
                removeAllComponents();
                refreshAddPhoneBookButton(canCreate);
                addDirectoryButton.setVisible(true);
                addContactButton.setVisible(true);
                addComponent(contactLayoutPresenter.getView());
            } else {
                removeAllComponents();
                addDirectoryButton.setVisible(false);
                addContactButton.setVisible(false);
                addComponent(buildErrorView());
            }
        });
    }
    
    /**
     * A disabled button gets the I18N_KEY_DIR_TOOLTIP text as its tooltip; enabling the button
     * clears the tooltip to an empty string.
     */
    public void refreshAddPhoneBookButton(boolean canCreate) {
        if (canCreate) {
            addDirectoryButton.setEnabled(true);
            addDirectoryButton.setDescription("");
        } else {
            addDirectoryButton.setEnabled(false);
            addDirectoryButton.setDescription(rootUI.__(I18N_KEY_DIR_TOOLTIP));
        }
    }
    
    /**
     * Uses the same enable and tooltip pattern as refreshAddPhoneBookButton, with
     * I18N_KEY_CONTACT_TOOLTIP.
     */
    public void refreshAddContactButton(boolean canAdd) {
        if (canAdd) {
            addContactButton.setEnabled(true);
            addContactButton.setDescription("");
        } else {
            addContactButton.setEnabled(false);
            addContactButton.setDescription(rootUI.__(I18N_KEY_CONTACT_TOOLTIP));
        }
    }

    private void createNewPhoneBook() {
        logger.trace("Creating a new phone book.");

        contactLayoutPresenter.getPhoneBookListPresenter().addPhoneBookWindow(-1L);
    }

    private void createNewContact(String requestingUserUUID) {
        logger.trace("Creating a new contact.");

        // The contact starts with a translated placeholder name. If createContact returns an empty
        // Optional, nothing is selected; otherwise the new contact is selected for the current
        // user's configuration id.
        FullContact fullContact = new FullContact();
        fullContact.setName(rootUI.__(I18N_KEY_NEW_CONTACT));
        
        Optional<FullContact> optFC = contactLayoutPresenter.getPhoneBookListPresenter().createContact(requestingUserUUID, fullContact);
        optFC.ifPresent((fc) -> {
            contactLayoutPresenter.getPhoneBookListPresenter().getContactListPresenter().selectContact(rootUI.getCurrentUser().getConfigurationId(), fc);
        });
    }

    private void updateCaption() {
        setCaption(getTitle());
    }

    public String getName() {
        return FACTORY_NAME;
    }

    public String getTitle() {
        return rootUI.__(I18N_KEY_CONTACT_WIDGET_TITLE);
    }
    
    public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target) {
        // Only these two keys are handled, and other keys are ignored. A view change rebuilds the
        // content through updateViewableState. A create change only refreshes the phone book
        // button, and does so inside rootUI.access because it touches the component.
        if (key.equals("accessContactWidget")) {
            canView = allowed;
            updateViewableState();
        } else if (key.equals("createPhoneBook")) {
            canCreate = allowed;
            rootUI.access(() -> refreshAddPhoneBookButton(canCreate));
        }
    }
}
