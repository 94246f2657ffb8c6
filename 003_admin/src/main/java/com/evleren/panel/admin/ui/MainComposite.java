/*
 * Builds the main administration screen: a header with the brand logo, a maintenance-expiry
 * notice, a recent-server combo box and global-configuration/logout links, then the administration
 * menu and a content area that fills the remaining height. The combo box is backed by the current
 * user's recently accessed server collection plus two sentinel entries, a separator and "show all
 * servers", which are kept at the bottom. Inner listener classes are created in the constructor,
 * registered in attach and unregistered in detach. They keep the combo box, logout caption and
 * active server in step with changes to the user and the configuration model. Content is swapped
 * through openContentComposite or openPresenter, which both dispose the previously created OSGi
 * presenter instance first.
 */
package com.evleren.panel.admin.ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.MethodProperty;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.service.ui.AdministrationPresenter;
import com.evleren.panel.admin.ui.menu.AdministrationMenu;
import com.evleren.panel.admin.ui.server.CoreServerListComposite;
import com.evleren.panel.admin.ui.server.CoreServerPropertiesComposite;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.branding.BrandingObject;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.request.admin.AddAdminRecentCoreServerRequest;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedReply;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationAllowedRequest;
import com.evleren.panel.lib.admin.request.license.LicenseNotificationDismissalRequest;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw types are suppressed for the OSGi ServiceReference array and ComponentFactory, and unchecked
 * for the MethodProperty cast in CoreServerPropertyChangeListener.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MainComposite extends CustomComponent implements Property.ValueChangeListener {
    private final AdministrationMenu menu;
    private final AdministrationRootUI rootUI;
    private final ContentComposite contentComposite;
    // Holds the OSGi DS component created by openPresenter, so that the next content switch can
    // dispose it; null when the current content was opened directly as a component.
    private ComponentInstance lastPresenter;
    private final ComboBox serverComboBox;
    // Holds the user's recent servers in list order, followed by the two sentinel entries while
    // attached; every reorder first removes the sentinels so that they stay last.
    private final BeanItemContainer<CoreServerInstance> recentCoreServerInstanceData;
    private final Button logoutButton;
    private final MaintenanceNotification maintenanceNotification;

    // Sentinel combo entry with only a name; valueChange never activates it and puts the combo
    // back on the active server when it is picked.
    private final CoreServerInstance fauxSeperatorCoreServerInstance;
    // Sentinel combo entry that opens the full server list when picked, instead of activating a
    // server.
    private final CoreServerInstance fauxShowAllServersCoreServerInstance;

    private final RecentCoreServerCollectionChangedListener recentCoreServerCollectionChangedListener;
    private final CurrentAdministratorPropertyChangeListener currentAdministratorPropertyChangeListener;
    private final CoreServerPropertyChangeListener coreServerPropertyChangeListener;
    private final CoreServerCollectionChangeListener coreServerCollectionChangeListener;
    private final AdministratorSuperUserListener administratorSuperUserListener;
    private final AdministratorManagedServerCollectionChangeListener administratorManagedServerCollectionChangeListener;

    private static Logger logger = LoggerFactory.getLogger(MainComposite.class);

    // Mirrors additions and removals in the user's recently accessed server collection into the
    // combo container, and applies a selection armed by activateCoreServerInstance once such a
    // change arrives.
    private class RecentCoreServerCollectionChangedListener implements CollectionChangeListener {
        /**
         * Armed by activateCoreServerInstance and cleared after it has been applied, so it is
         * applied on at most one collection change.
         */
        private CoreServerInstance forceSelectCoreInstance;

        /**
         * The method is synchronized on the listener, but the actual work runs later inside
         * rootUI.access, where container and combo changes are made in the UI's session context.
         */
        public synchronized void collectionChange(final CollectionChangeEvent event) {
            rootUI.access(new Runnable() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    switch (event.getType()) {
                    case ADD:
                        // The sentinels are taken out first so that the size check below counts
                        // only real servers and the last index is a real server rather than a
                        // sentinel.
                        recentCoreServerInstanceData.removeItem(fauxSeperatorCoreServerInstance);
                        recentCoreServerInstanceData.removeItem(fauxShowAllServersCoreServerInstance);
                        // An instance already in the list is moved rather than duplicated: it is
                        // removed here and reinserted at the top.
                        if (recentCoreServerInstanceData.containsId(event.getValue())) {
                            recentCoreServerInstanceData.removeItem(event.getValue());
                        }
                        // Newest access goes to index 0; its name listener is attached so that a
                        // later rename updates the caption.
                        recentCoreServerInstanceData.addItemAt(0, event.getValue());
                        ((CoreServerInstance) event.getValue()).addPropertyChangeListener("name", coreServerPropertyChangeListener);
                        // Trims the list to the user's configured maximum. Example: with a maximum
                        // of 5 and five servers listed, adding a sixth gives size 6, so the server
                        // at index 5 loses its name listener and is removed.
                        if (recentCoreServerInstanceData.size() > rootUI.getCurrentUser().getRecentlyAcessedCoreServerInstances().getMaxSize())
                        {
                            recentCoreServerInstanceData.getIdByIndex(recentCoreServerInstanceData.size() - 1)
                                    .removePropertyChangeListener("name", coreServerPropertyChangeListener);
                            recentCoreServerInstanceData.removeItem(recentCoreServerInstanceData.getIdByIndex(recentCoreServerInstanceData
                                    .size() - 1));
                        }
                        // The sentinels are appended again after the real servers, restoring the
                        // separator and "show all" at the bottom of the combo.
                        recentCoreServerInstanceData.addItem(fauxSeperatorCoreServerInstance);
                        recentCoreServerInstanceData.addItem(fauxShowAllServersCoreServerInstance);
                        break;

                    // A removal only drops the entry and its name listener; the sentinels stay
                    // where they are because removing an item does not move the ones after it.
                    case REMOVE:
                        ((CoreServerInstance) event.getValue()).removePropertyChangeListener("name", coreServerPropertyChangeListener);
                        recentCoreServerInstanceData.removeItem(event.getValue());
                        break;
                    }

                    // The value change listener is detached around setValue so that selecting the
                    // armed instance does not reach valueChange and activate the server a second
                    // time.
                    if (forceSelectCoreInstance != null) {
                        serverComboBox.removeValueChangeListener(MainComposite.this);
                        serverComboBox.setValue(forceSelectCoreInstance);
                        serverComboBox.addValueChangeListener(MainComposite.this);
                        forceSelectCoreInstance = null;
                    }
                }
            });
        }

        public void setForceSelectCoreInstance(CoreServerInstance forceSelectCoreInstance) {
            this.forceSelectCoreInstance = forceSelectCoreInstance;
        }
    }

    // Rebuilds the logout caption, a localized prefix followed by the user name, whenever the
    // user's userName property changes.
    private class CurrentAdministratorPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            rootUI.access(new Runnable() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    logoutButton.setCaption(rootUI.__("com_evleren_panel_admin_ui_MainComposite_LogoutButton")
                            + rootUI.getCurrentUser().getUserName());
                }
            });
        }
    }

    // Registered on the name property of each recent server; pushes the rename through the bean
    // item so that the combo caption follows.
    private class CoreServerPropertyChangeListener implements PropertyChangeListener {
        @SuppressWarnings("synthetic-access")
        public void propertyChange(final PropertyChangeEvent event) {
            rootUI.access(new Runnable() {
                public void run() {
                    @SuppressWarnings("unchecked")
                    MethodProperty<Object> prop = (MethodProperty) recentCoreServerInstanceData.getItem(event.getSource()).getItemProperty(
                            event.getPropertyName());
                    // The bean item's MethodProperty is told to fire a value change, because a
                    // change on the bean itself does not notify the container's property
                    // listeners.
                    prop.fireValueChange();
                    // Re-assigns the combo its own current value after the caption property has
                    // signalled the change.
                    serverComboBox.setValue(serverComboBox.getValue());
                }
            });
        }
    }

    // Listens to the configuration model's server collection; only the removal of the server being
    // administered matters, which sends the user back to the server list.
    private class CoreServerCollectionChangeListener implements CollectionChangeListener {
        @SuppressWarnings("synthetic-access")
        public void collectionChange(CollectionChangeEvent event) {
            // The active server is read before entering rootUI.access, so the comparison uses the
            // value at the time of the event.
            final CoreServerInstance currentCoreServerInstance = getRootUI().getActiveCoreServer();
            if (event.getType() == CollectionChangeEvent.Type.REMOVE && currentCoreServerInstance != null
                    && currentCoreServerInstance.equals(event.getValue())) {
                rootUI.access(new Runnable() {
                    public void run() {
                        getRootUI().openNotification(
                                rootUI.__("com_evleren_panel_admin_ui_MainComposite_AdministeringServerRemovedNotification"));
                        activateCoreServerInstance(null, false);
                    }
                });
            }
        }
    }

    // Reacts to the user's superUser flag; losing super-user rights while administering a server
    // that is not in the user's managed set sends the user back to the server list with a notice.
    private class AdministratorSuperUserListener implements PropertyChangeListener {
        @SuppressWarnings("synthetic-access")
        public void propertyChange(PropertyChangeEvent evt) {
            final CoreServerInstance currentCoreServerInstance = getRootUI().getActiveCoreServer();
            // The new value is unboxed as a Boolean, so only a change to false can trigger the
            // fallback; gaining rights changes nothing here.
            if (!(Boolean) evt.getNewValue() && currentCoreServerInstance != null
                    && !rootUI.getCurrentUser().getManagedCoreServerInstances().contains(currentCoreServerInstance)) {
                rootUI.access(new Runnable() {
                    public void run() {
                        getRootUI().openNotification(
                                rootUI.__("com_evleren_panel_admin_ui_MainComposite_AdministeringServerNoAccessNotification"));
                        activateCoreServerInstance(null, false);
                    }
                });
            }
        }
    }

    // For non-super-users, removing the active server from their managed set sends them back to
    // the server list; super-users keep access regardless of that set.
    private class AdministratorManagedServerCollectionChangeListener implements CollectionChangeListener {
        @SuppressWarnings("synthetic-access")
        public void collectionChange(CollectionChangeEvent event) {
            final CoreServerInstance currentCoreServerInstance = getRootUI().getActiveCoreServer();
            if (!rootUI.getCurrentUser().isSuperUser() && event.getType() == CollectionChangeEvent.Type.REMOVE
                    && event.getValue().equals(currentCoreServerInstance)) {
                rootUI.access(new Runnable() {
                    public void run() {
                        getRootUI().openNotification(
                                rootUI.__("com_evleren_panel_admin_ui_MainComposite_AdministeringServerNoAccessNotification"));
                        activateCoreServerInstance(null, false);
                    }
                });
            }
        }
    }

    // Builds the whole component tree and the listener objects, but registers no listeners; that
    // is left to attach so that detach can undo it.
    public MainComposite(AdministrationRootUI rootUI) {
        this.rootUI = rootUI;

        addStyleName("main-composite");

        // The sentinels carry only a display name; the other constructor arguments are null, so
        // they stand for no real server.
        fauxSeperatorCoreServerInstance = new CoreServerInstance(null, "------", null, null);
        fauxShowAllServersCoreServerInstance = new CoreServerInstance(null, rootUI
                .__("com_evleren_panel_admin_ui_MainComposite_ShowAllServersLable"), null, null);

        coreServerPropertyChangeListener = new CoreServerPropertyChangeListener();
        coreServerCollectionChangeListener = new CoreServerCollectionChangeListener();

        // The container is filled from the user's recent-server collection at construction time;
        // attach later appends the sentinels after these entries.
        recentCoreServerInstanceData = new BeanItemContainer<CoreServerInstance>(CoreServerInstance.class, rootUI.getCurrentUser()
                .getRecentlyAcessedCoreServerInstances());

        recentCoreServerCollectionChangedListener = new RecentCoreServerCollectionChangedListener();
        administratorManagedServerCollectionChangeListener = new AdministratorManagedServerCollectionChangeListener();
        administratorSuperUserListener = new AdministratorSuperUserListener();
        currentAdministratorPropertyChangeListener = new CurrentAdministratorPropertyChangeListener();

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setImmediate(false);

        // top-level component properties
        setWidth("100%");
        setHeight("100%");

        setCompositionRoot(mainLayout);
        mainLayout.setMargin(false);
        mainLayout.setWidth("100%");
        mainLayout.setHeight("100%");

        // An invisible zero-size label whose value is changed on a timer while it is attached; see
        // HeartBeatLabel.
        mainLayout.addComponent(new HeartBeatLabel());

        // header
        HorizontalLayout header = new HorizontalLayout();
        header.setWidth("100%");
        header.setStyleName("header");
        mainLayout.addComponent(header);

        // The stream is opened only to test whether a header logo exists and is closed by
        // try-with-resources; the image itself reads a fresh stream through LogoImageStreamSource
        // whenever the resource is requested.
        try (InputStream is = Branding.getHeaderLogoImageInputStream()) {
            if (is != null) {
                LogoImageStreamSource logoImageStreamSource = new LogoImageStreamSource();
                Image logoImage = new Image(null, new StreamResource(logoImageStreamSource, "header_logo.png"));
                logoImage.setWidth("185px");
                logoImage.setHeight("36px");
                header.addComponent(logoImage);
                header.setComponentAlignment(logoImage, Alignment.MIDDLE_LEFT);
            }
        } catch (IOException e) {
            // Only closing the stream can throw here, so a failure is logged and the header is
            // built without further handling.
            logger.error("Failed to automatically close the header logo input stream", e);
        }

        maintenanceNotification = new MaintenanceNotification();
        header.addComponent(maintenanceNotification);
        // The expand ratio of 1 gives the notification all spare header width, which pushes the
        // server selector to the right edge.
        header.setExpandRatio(maintenanceNotification, 1.0f);
        header.setComponentAlignment(maintenanceNotification, Alignment.MIDDLE_CENTER);

        VerticalLayout serverSelector = new VerticalLayout();
        serverSelector.setSizeUndefined();
        header.addComponent(serverSelector);
        header.setComponentAlignment(serverSelector, Alignment.MIDDLE_RIGHT);

        HorizontalLayout serverSelectorTop = new HorizontalLayout();
        serverSelectorTop.setSizeUndefined();
        serverSelectorTop.setSpacing(true);
        serverSelector.addComponent(serverSelectorTop);
        serverSelector.setComponentAlignment(serverSelectorTop, Alignment.MIDDLE_RIGHT);

        Label currentServerLabel = new Label(rootUI.__("com_evleren_panel_admin_ui_MainComposite_CurrentServerLable"));
        currentServerLabel.setStyleName("server-selector");
        serverSelectorTop.addComponent(currentServerLabel);
        serverSelectorTop.setComponentAlignment(currentServerLabel, Alignment.MIDDLE_RIGHT);

        serverComboBox = new ComboBox();
        serverComboBox.setWidth("100px");
        // Null selection and text input are disabled, so the user can only pick one of the
        // container's entries; valueChange still guards against null because code sets the value
        // to null.
        serverComboBox.setNullSelectionAllowed(false);
        serverComboBox.setTextInputAllowed(false);
        serverComboBox.addValueChangeListener(this);
        serverComboBox.setImmediate(true);
        // Items are shown by their name bean property, which is why renames are routed through
        // CoreServerPropertyChangeListener.
        serverComboBox.setItemCaptionPropertyId("name");
        serverComboBox.setContainerDataSource(recentCoreServerInstanceData);
        serverSelectorTop.addComponent(serverComboBox);
        serverSelectorTop.setComponentAlignment(serverComboBox, Alignment.MIDDLE_RIGHT);

        HorizontalLayout serverSelectorBottom = new HorizontalLayout();
        serverSelectorBottom.setSizeUndefined();
        serverSelectorBottom.setSpacing(true);
        serverSelector.addComponent(serverSelectorBottom);

        // The global configuration link and its separator are added only if the user is a
        // super-user when the screen is built; a later change of the flag does not add or remove
        // them.
        if (rootUI.getCurrentUser().isSuperUser()) {
            Button globalConfigurationButton = new Button();
            globalConfigurationButton.setStyleName("link");
            globalConfigurationButton.setCaption(rootUI.__("com_evleren_panel_admin_ui_MainComposite_GlobalConfigurationButton"));
            serverSelectorBottom.addComponent(globalConfigurationButton);
            globalConfigurationButton.addClickListener(new Button.ClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    openContentComposite(new GlobalConfigurationComposite(MainComposite.this));
                }
            });

            Label spacerLabel = new Label("|");
            spacerLabel.setSizeUndefined();
            serverSelectorBottom.addComponent(spacerLabel);
        }

        // Caption is the localized logout prefix followed by the user name;
        // CurrentAdministratorPropertyChangeListener rebuilds it in the same way when the name
        // changes.
        logoutButton = new Button();
        logoutButton.setStyleName("link");
        logoutButton.setCaption(rootUI.__("com_evleren_panel_admin_ui_MainComposite_LogoutButton") + rootUI.getCurrentUser().getUserName());

        serverSelectorBottom.addComponent(logoutButton);
        logoutButton.addClickListener(new Button.ClickListener() {
            @SuppressWarnings("synthetic-access")
            public void buttonClick(Button.ClickEvent event) {
                MainComposite.this.rootUI.logout(true);
            }
        });

        menu = new AdministrationMenu(rootUI);
        mainLayout.addComponent(menu);

        // content
        contentComposite = new ContentComposite();
        // The content area expands to take all vertical space left below the header and the menu.
        contentComposite.setImmediate(false);
        contentComposite.setWidth("100%");
        contentComposite.setHeight("100%");
        mainLayout.addComponent(contentComposite);
        mainLayout.setExpandRatio(contentComposite, 1.0f);
    }

    // Registers every listener and appends the sentinels when the component enters the UI; each
    // registration here has a matching removal in detach.
    @Override
    public void attach() {
        super.attach();

        rootUI.getConfigurationModel().addCollectionChangeListener("coreServerInstance", coreServerCollectionChangeListener);

        // Sentinels are added after the recent servers already in the container, so they end up as
        // the last two combo entries.
        recentCoreServerInstanceData.addItem(fauxSeperatorCoreServerInstance);
        recentCoreServerInstanceData.addItem(fauxShowAllServersCoreServerInstance);
        // Each recent server gets the shared name listener; servers added later get it in
        // RecentCoreServerCollectionChangedListener.
        for (CoreServerInstance coreServerInstance : rootUI.getCurrentUser().getRecentlyAcessedCoreServerInstances()) {
            coreServerInstance.addPropertyChangeListener("name", coreServerPropertyChangeListener);
        }
        rootUI.getCurrentUser().addCollectionChangeListener("recentlyAcessedCoreServerInstance", recentCoreServerCollectionChangedListener);
        rootUI.getCurrentUser().addCollectionChangeListener("managedCoreServerInstance",
                administratorManagedServerCollectionChangeListener);
        rootUI.getCurrentUser().addPropertyChangeListener("superUser", administratorSuperUserListener);
        rootUI.getCurrentUser().addPropertyChangeListener("userName", currentAdministratorPropertyChangeListener);
    }

    // Undoes attach so that the user and model objects no longer hold references to this
    // component's listeners.
    @Override
    public void detach() {
        super.detach();

        rootUI.getConfigurationModel().removeCollectionChangeListener("coreServerInstance", coreServerCollectionChangeListener);

        // Clearing the container drops the sentinels and the recent servers alike.
        recentCoreServerInstanceData.removeAllItems();
        // The current user may already be null here, for example after logout; the user-level
        // listeners are then left alone and only the model listener and container are handled.
        if (rootUI.getCurrentUser() != null) {
            rootUI.getCurrentUser().removeCollectionChangeListener("recentlyAcessedCoreServerInstance",
                    recentCoreServerCollectionChangedListener);
            rootUI.getCurrentUser().removePropertyChangeListener("userName", currentAdministratorPropertyChangeListener);
            rootUI.getCurrentUser().removeCollectionChangeListener("managedCoreServerInstance",
                    administratorManagedServerCollectionChangeListener);
            rootUI.getCurrentUser().removePropertyChangeListener("superUser", administratorSuperUserListener);
            for (CoreServerInstance coreServerInstance : rootUI.getCurrentUser().getRecentlyAcessedCoreServerInstances()) {
                coreServerInstance.removePropertyChangeListener("name", coreServerPropertyChangeListener);
            }
        }
    }

    // Open a content composite
    public void openContentComposite(Component component) {
        // Shows a component that is not backed by an OSGi presenter; any presenter left by
        // openPresenter is disposed first, so at most one presenter instance is alive at a time.
        logger.debug("Opening content composite: {} ", component.getClass());

        // Dispose the current presenter
        if (lastPresenter != null) {
            lastPresenter.dispose();
            lastPresenter = null;
        }

        // Open the new component in the content composite
        contentComposite.openComponent(component);
    }

    // Open a presenter from an OSGi DS component factory
    public void openPresenter(String factoryName) {
        // Search for matching presenter factories
        String filter = "(component.factory=" + factoryName + ")";

        // Get the bundle context of this bundle
        BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

        // Dispose the current presenter
        if (lastPresenter != null) {
            // Looks up a DS component factory whose component.factory property equals factoryName,
            // creates a presenter with rootUI as its configuration and shows that presenter's
            // view; the previous presenter is disposed before the lookup, so it is gone even if
            // creation fails.
            lastPresenter.dispose();
            lastPresenter = null;
        }

        // Create the presenter instance
        try {
            // The filter may match several factories; only the first reference returned is used.
            ServiceReference[] serviceReferences = context.getServiceReferences(ComponentFactory.class.getName(), filter);
            // No matching factory yields null rather than an empty array, which is turned into an
            // IllegalStateException and then handled by the RuntimeException branch below.
            if (serviceReferences == null) {
                throw new IllegalStateException("The specified UI component could not be found.");
            }

            ComponentFactory factory = (ComponentFactory) context.getService(serviceReferences[0]);
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put("rootUI", rootUI);
            // The new instance is stored before its view is opened, so a later switch disposes it
            // even if opening the view throws.
            lastPresenter = factory.newInstance(props);
            // The factory service is released right after use; the created component instance
            // stays alive until disposed.
            context.ungetService(serviceReferences[0]);
            AdministrationPresenter presenter = (AdministrationPresenter) lastPresenter.getInstance();
            contentComposite.openComponent(presenter.getView());
        } catch (RuntimeException e) {
            // On a runtime failure the content area is emptied, and any error from that cleanup is
            // swallowed so that the original exception is the one rethrown.
            try {
                contentComposite.removeAllComponents();
            } catch (Throwable t) {
            }

            throw e;
        } catch (Exception e) {
            // Checked exceptions, such as an invalid filter syntax from getServiceReferences, are
            // wrapped in a RuntimeException after the content area is cleared.
            contentComposite.removeAllComponents();
            throw new RuntimeException(e);
        }
    }

    public AdministrationRootUI getRootUI() {
        return rootUI;
    }

    // Handles user picks in the server combo. Null is ignored, the two sentinels put the combo
    // back on the active server, and any real server is activated.
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = serverComboBox.getValue();
        // Null occurs when activateCoreServerInstance clears the combo with setValue(null) and
        // that change reaches this listener.
        if (value == null) {
            return;
        }

        CoreServerInstance currentCoreServerInstance = getRootUI().getActiveCoreServer();

        // Picking "show all servers" opens the server list but does not change the active server,
        // so the combo is set back to it with the listener detached to avoid re-entering this
        // method.
        if (value.equals(fauxShowAllServersCoreServerInstance)) {
            openContentComposite(new CoreServerListComposite(getRootUI()));
            serverComboBox.removeValueChangeListener(this);
            serverComboBox.setValue(currentCoreServerInstance);
            serverComboBox.addValueChangeListener(this);
        } else if (value.equals(fauxSeperatorCoreServerInstance)) {
            // The separator is not selectable in effect: the previous selection is restored
            // silently.
            serverComboBox.removeValueChangeListener(this);
            serverComboBox.setValue(currentCoreServerInstance);
            serverComboBox.addValueChangeListener(this);
        } else if (!value.equals(fauxSeperatorCoreServerInstance) && (value instanceof CoreServerInstance)) {
            activateCoreServerInstance((CoreServerInstance) value, false);
        }
    }

    // Makes a server the active one and opens its properties view, or with null falls back to the
    // server list with the menu hidden. With forceSelectedInstance false, the recent list is
    // updated by sending a request, and selecting the instance in the combo is left to
    // RecentCoreServerCollectionChangedListener; with true, the instance is inserted and selected
    // locally.
    public void activateCoreServerInstance(CoreServerInstance coreServerInstance, boolean forceSelectedInstance) {
        // Check to see if a null instance was passed
        if (coreServerInstance == null) {
            // The null case clears the combo selection, which calls valueChange and returns at its
            // null check, and hides the menu because no server is active.
            openContentComposite(new CoreServerListComposite(getRootUI()));
            serverComboBox.setValue(null);
            menu.setVisible(false);
            return;
        }

        // Make the instance the active core server
        getRootUI().setActiveCoreServer(coreServerInstance);

        // Armed in both branches: the next change to the recent collection selects this instance
        // in the combo without triggering activation again.
        recentCoreServerCollectionChangedListener.setForceSelectCoreInstance(coreServerInstance);
        if (!forceSelectedInstance) {
            // The callback does nothing on success; on failure it logs the error and shows an
            // error dialog through rootUI.access, since the callback is not run inside the UI's
            // access context by this code.
            rootUI.getCommunicationService().getRequestConnection().send("com.evleren.panel.server", new AddAdminRecentCoreServerRequest(rootUI.getCurrentUser(),
                    coreServerInstance), new RequestClient.Callback() {
                public void onSuccess(Reply reply) {
                }

                public void onException(final Exception e) {
                    logger.error("Failed to update administrator's recent core server list", e);
                    rootUI.access(new Runnable() {
                        public void run() {
                            rootUI.openErrorDialog("Failed to update administrator's recent core server list", e);
                        }
                    });
                }
            });
        } else {
            // Local insertion follows the same order as the ADD handler: strip the sentinels, add
            // the real server, then append the sentinels again. Here the bean is appended after
            // the existing entries rather than placed at index 0, and no trimming to the maximum
            // size is done.
            recentCoreServerInstanceData.removeItem(fauxSeperatorCoreServerInstance);
            recentCoreServerInstanceData.removeItem(fauxShowAllServersCoreServerInstance);
            serverComboBox.removeValueChangeListener(this);
            // The listener was detached just before this addBean so that adding the bean and
            // selecting it below cannot start a second activation.
            recentCoreServerInstanceData.addBean(coreServerInstance);
            serverComboBox.setValue(coreServerInstance);
            serverComboBox.addValueChangeListener(this);
            recentCoreServerInstanceData.addItem(fauxSeperatorCoreServerInstance);
            recentCoreServerInstanceData.addItem(fauxShowAllServersCoreServerInstance);
        }

        // The menu is refreshed for the newly active server before it is shown.
        menu.refresh();
        menu.setVisible(true);

        // Opening the properties view goes through openContentComposite, which also disposes any
        // presenter opened earlier.
        openContentComposite(new CoreServerPropertiesComposite(getRootUI()));
        // Runs last, after setActiveCoreServer, because update reads the active server to decide
        // which license to watch.
        maintenanceNotification.update();
    }

    // Supplies the header logo image; each request opens a new stream from the branding, and the
    // StreamResource consumer receives that stream.
    private class LogoImageStreamSource implements StreamResource.StreamSource {
        private static final long serialVersionUID = 1L;

        @Override
        public InputStream getStream() {
            return Branding.getHeaderLogoImageInputStream();
        }
    }

    // A zero-size label that a scheduled task updates with the current time in milliseconds while
    // the label is attached, so the UI receives a change every INTERVAL milliseconds.
    private class HeartBeatLabel extends Label {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the running schedule so that detach can cancel it; it is replaced on every attach.
         */
        private ScheduledFuture<?> future;
        /**
         * Runs on the executor; the label change itself is made inside rootUI.access.
         */
        private final Runnable thumpRunnable =  new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        HeartBeatLabel.this.setValue(String.valueOf(System.currentTimeMillis()));
                    }
                });
            }
        };
        /**
         * Tick interval in milliseconds: 10000 ms is 10 seconds, passed as both time arguments to
         * the schedule call.
         */
        private static final long INTERVAL = 10000;

        public HeartBeatLabel() {
            setWidth("0px");
            setHeight("0px");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void attach() {
            super.attach();
            // Each attach starts a new schedule, and the matching detach cancels it, so the label
            // ticks only while it is on screen.
            future = rootUI.getExecutorService().schedule(thumpRunnable, INTERVAL, INTERVAL, TimeUnit.MILLISECONDS);
        }

        @Override
        public void detach() {
            super.detach();
            if (future != null) {
                // cancel(false) stops further ticks without interrupting a tick that is already
                // running.
                future.cancel(false);
            }
        }
    }

    // Header banner that warns about expired or soon-to-expire maintenance on the active server's
    // license. update decides whether it is shown and what it says; Dismiss and Remind me send a
    // dismissal request and hide the banner.
    private class MaintenanceNotification extends HorizontalLayout implements PropertyChangeListener {
        private static final String I18N_KEY_RENEW_LABEL = "com.evleren.panel.admin.ui.MainComposite.MaintenanceNotification.RenewLabel";
        private static final String I18N_KEY_MAINTENANCE_EXPIRING_LABEL = "com.evleren.panel.admin.ui.MainComposite.MaintenanceNotification.MaintenanceExpiringLabel";
        private static final String I18N_KEY_MAINTENANCE_EXPIRED_LABEL = "com.evleren.panel.admin.ui.MainComposite.MaintenanceNotification.MaintenanceExpiredLabel";
        private static final String I18N_KEY_REMIND_ME_LABEL = "com.evleren.panel.admin.ui.MainComposite.MaintenanceNotification.RemindMeLabel";
        private static final String I18N_KEY_DISMISS_LABEL = "com.evleren.panel.admin.ui.MainComposite.MaintenanceNotification.DismissLabel";

        private final Label notificationLabel;
        /**
         * The server whose licenseInfo property this banner listens to; update swaps the listener
         * when the active server changes, and dismiss sends to this server's address.
         */
        private CoreServerInstance currentCoreServerInstance;

        /**
         * Expiry warning window in days. Because this constant is a long, the millisecond product
         * 86,400,000 × 30 = 2,592,000,000 is computed in long and does not overflow int.
         */
        private static final long MAINTENANCE_EXPIRATION_WARNING_DAYS = 30;

        public MaintenanceNotification() {
            setSpacing(true);
            setSizeUndefined();
            addStyleName("maintenance-notification");

            // Starts hidden; only a successful reply in update makes it visible.
            setVisible(false);

            // The label uses HTML content mode, so the localized messages may contain markup.
            notificationLabel = new Label("", ContentMode.HTML);
            notificationLabel.setSizeUndefined();
            addComponent(notificationLabel);
            setComponentAlignment(notificationLabel,  Alignment.MIDDLE_LEFT);
            setExpandRatio(notificationLabel,  1.0f);

            // Dismiss sends a permanent dismissal (true), while Remind me below sends a
            // non-permanent one (false); both go to the same server address.
            Button dismissButton = new Button(rootUI.getLanguage().get(I18N_KEY_DISMISS_LABEL));
            dismissButton.addStyleName("dismiss-button");
            dismissButton.addStyleName("link");
            dismissButton.setSizeUndefined();
            addComponent(dismissButton);
            setComponentAlignment(dismissButton, Alignment.MIDDLE_LEFT);
            dismissButton.addClickListener(new Button.ClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    dismiss(true);
                }
            });

            Button remindMeButton = new Button(rootUI.getLanguage().get(I18N_KEY_REMIND_ME_LABEL));
            remindMeButton.addStyleName("remindme-button");
            remindMeButton.addStyleName("link");
            remindMeButton.setSizeUndefined();
            addComponent(remindMeButton);
            setComponentAlignment(remindMeButton, Alignment.MIDDLE_LEFT);
            remindMeButton.addClickListener(new Button.ClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    dismiss(false);
                }
            });

            BrandingObject brandingObject = Branding.getInstance();
            // A renew link is added only when the branding supplies a non-empty renew URL; it
            // opens in a new browser window.
            if (brandingObject.getMaintenanceRenewURL() != null && !brandingObject.getMaintenanceRenewURL().isEmpty()) {
                Link renewLink = new Link(rootUI.getLanguage().get(I18N_KEY_RENEW_LABEL), new ExternalResource(brandingObject.getMaintenanceRenewURL()));
                renewLink.setTargetName("_blank");
                renewLink.addStyleName("renew-link");
                renewLink.setSizeUndefined();
                addComponent(renewLink);
                setComponentAlignment(renewLink, Alignment.MIDDLE_LEFT);
            }
        }

        /**
         * Recomputes the banner for the currently active server: hide it, move the licenseInfo
         * listener to the current server, stop if there is no license or expiry date, then ask the
         * server whether notifications are allowed for this user and choose the message from its
         * reply.
         */
        public void update() {
            // With brand id 2 the method returns before doing anything, so the banner stays hidden
            // and no licenseInfo listener is registered.
            if (Branding.getBrandId() == 2L) {
                return;
            }

            // Hiding and removing both severity styles first means a stale warning never outlives
            // a server switch or a license change, even if the later reply says nothing should be
            // shown.
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    setVisible(false);
                    removeStyleName("warn");
                    removeStyleName("critical");
                }
            });

            // The listener is removed from the previous server before switching, so licenseInfo
            // changes on a server that is no longer active do not reach this banner.
            if (currentCoreServerInstance != null) {
                currentCoreServerInstance.removePropertyChangeListener("licenseInfo", this);
            }
            currentCoreServerInstance = getRootUI().getActiveCoreServer();
            if (currentCoreServerInstance == null) {
                return;
            }
            // Registered before the null checks below, so a license that arrives later still
            // triggers update through propertyChange.
            currentCoreServerInstance.addPropertyChangeListener("licenseInfo", this);

            final LicenseInfo licenseInfo = currentCoreServerInstance.getLicenseInfo();
            if (licenseInfo == null) {
                return;
            }
            if (licenseInfo.getMaintenanceExpirationDate() == null) {
                return;
            }

            // The request carries the current user's id, and its address is built from a fixed
            // prefix followed by the active server's id, so each server answers for its own
            // license.
            LicenseNotificationAllowedRequest request = new LicenseNotificationAllowedRequest(rootUI.getCurrentUser().getId());
            CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
            communicationModule.send("com.evleren.panel.server.core.license.notifications.dismiss.action-" + currentCoreServerInstance.getId(),
                    request, new RequestClient.Callback() {
                        @Override
                        public void onSuccess(Reply reply) {
                            final LicenseNotificationAllowedReply r = LicenseNotificationAllowedReply.class.cast(reply);
                            // If the server disallows notifications, for example after a
                            // dismissal, the banner stays hidden.
                            if (!r.isAllowed()) {
                                return;
                            }

                            Date now = new Date(System.currentTimeMillis());
                            // Warning starts 30 days before expiry. Example: with expiry 12 days
                            // from now, warningDate lies 18 days in the past, so the warning
                            // branch runs; with expiry 40 days away, warningDate is 10 days ahead
                            // and nothing is shown.
                            Date warningDate = new Date(licenseInfo.getMaintenanceExpirationDate().getTime()
                                    - (1000 * 60 * 60 * 24 * MAINTENANCE_EXPIRATION_WARNING_DAYS));

                            // The expired case is checked first, so a past expiry date always
                            // shows the critical message and never the days-left warning.
                            if (licenseInfo.getMaintenanceExpirationDate().before(now)) {
                                rootUI.access(new Runnable() {
                                    @Override
                                    public void run() {
                                        addStyleName("critical");
                                        notificationLabel.setValue(rootUI.getLanguage().get(I18N_KEY_MAINTENANCE_EXPIRED_LABEL));
                                        setVisible(true);
                                    }
                                });
                            } else if (warningDate.before(now)) {
                                long deltaTime = licenseInfo.getMaintenanceExpirationDate().getTime() - now.getTime();
                                // Integer division truncates: 10.5 days left gives deltaTime
                                // 907,200,000 ms, divided by 86,400,000 gives 10.
                                long days = deltaTime / (1000 * 60 * 60 * 24);
                                // The localized message carries a [%days%] placeholder that is
                                // replaced with the whole number of days left.
                                final String notification = rootUI.getLanguage().get(I18N_KEY_MAINTENANCE_EXPIRING_LABEL).replace("[%days%]",
                                        String.valueOf(days));
                                rootUI.access(new Runnable() {
                                    @Override
                                    public void run() {
                                        addStyleName("warn");
                                        notificationLabel.setValue(notification);
                                        setVisible(true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            logger.error("Exception checking whether license will expire soon: ", e);
                        }

                    }
            );
        }

        /**
         * Sends the dismissal for the server the banner was last updated for and hides the banner
         * at once, without waiting for the reply; errors are logged and shown in an error dialog.
         */
        private void dismiss(final boolean permanent) {
            LicenseNotificationDismissalRequest request = new LicenseNotificationDismissalRequest(permanent, rootUI.getCurrentUser().getId());
            CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
            // Uses currentCoreServerInstance, which is set by update; the buttons are reachable
            // only after update has shown the banner for a server.
            communicationModule.send("com.evleren.panel.server.core.license.notifications.dismiss.action-" + currentCoreServerInstance.getId(),
                    request, new RequestClient.Callback() {
                        @Override
                        public void onSuccess(Reply reply) {
                        }

                        @Override
                        public void onException(final Exception e) {
                            logger.error("Exception dismissing license renewal reminder.", e);
                            rootUI.access(new Runnable() {
                                @Override
                                public void run() {
                                    rootUI.openErrorDialog("There was a problem dismissing the license renewal reminder.", e);
                                }
                            });
                        }

                    }
            );

            // Hiding is done through rootUI.access, like the other visibility changes of this
            // banner.
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    setVisible(false);
                }
            });
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any licenseInfo change on the watched server reruns the whole update, including a
            // new request asking whether notifications are allowed.
            update();
        }
    }
}
