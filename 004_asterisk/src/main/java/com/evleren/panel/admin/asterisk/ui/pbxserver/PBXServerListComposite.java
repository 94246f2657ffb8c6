/*
 * Shows the configured Asterisk PBX server connections as a table with host, port and username
 * columns, a live enabled checkbox and edit/delete link buttons for each row. Add and edit open a
 * PBXServerPropertiesComposite in the main composite. Delete and enable/disable are sent as
 * requests through the CommunicationModule to the core server's asterisk config channel, and
 * replies and errors are shown through rootUI.access. A nested license watcher is started in
 * attach and stopped in detach. It tracks license info, the pbxServer collection and each server's
 * enabled flag, and pushes changes to every attached checkbox, so a disabled server can only be
 * switched on while a PBX license is free.
 */
package com.evleren.panel.admin.asterisk.ui.pbxserver;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.ui.MainComposite;
import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskPbxServerConfiguration;
import com.evleren.panel.lib.admin.asterisk.request.AsteriskPBXServerDeleteRequest;
import com.evleren.panel.lib.admin.asterisk.request.DisablePBXRequest;
import com.evleren.panel.lib.admin.asterisk.request.EnablePBXRequest;
import com.evleren.panel.lib.admin.model.LicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicenseInfo;
import com.evleren.panel.lib.admin.model.ModuleLicensePropertyInfo;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.GeneratedTableProperty;
import com.evleren.panel.lib.vaadin.ModelCollectionTable;
import com.evleren.panel.lib.vaadin.ModelCollectionTableProperty;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBXServerListComposite extends ModelCollectionTable<AsteriskPbxServerConfiguration> {
    private final AdministrationRootUI rootUI;
    private final AsteriskAdministrationSession session;

    /**
     * One watcher is shared by every EnabledCheckBox row; each checkbox registers with it in its
     * own attach and unregisters in detach.
     */
    private final PBXLicenseAvialableWatcher pbxLicenseAvialableWatcher = new PBXLicenseAvialableWatcher();

    private static final Logger logger = LoggerFactory.getLogger(PBXServerListComposite.class);

    private static final long serialVersionUID = 1L;

    public PBXServerListComposite(AsteriskAdministrationSession session) {
        // The bean container is filled from the current values of the configuration model's pbx
        // server collection, and the same collection is handed to the base table under the
        // "pbxServer" name with the configuration model as its parent.
        super(session.getRootUI(), session.getRootUI().getMainComposite(),
              new BeanItemContainer<AsteriskPbxServerConfiguration>(AsteriskPbxServerConfiguration.class,
                                                                    session.getConfigurationModel()
                                                                           .getPbxServers().values()),
              session.getConfigurationModel(), "pbxServer",
              session.getConfigurationModel().getPbxServers(), null);

        this.rootUI = session.getRootUI();
        this.session = session;
    }

    @Override
    protected ModelCollectionTableProperty[] generateVisibleProperies() {
        // The application is cast to AdministrationRootUI so column headers can be looked up as
        // localized strings through __.
        AdministrationRootUI app = (AdministrationRootUI)application;

        List<ModelCollectionTableProperty> visibleProperties =
            new ArrayList<ModelCollectionTableProperty>();

        visibleProperties.add(new ModelCollectionTableProperty("host",
                                                               app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_HostLabel"),
                                                               true,
                                                               ModelCollectionTableProperty.FilterType.STRING));
        visibleProperties.add(new ModelCollectionTableProperty("port",
                                                               app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_PortLabel"),
                                                               true,
                                                               ModelCollectionTableProperty.FilterType.STRING));
        visibleProperties.add(new ModelCollectionTableProperty("username",
                                                               app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_UserNameLabel"),
                                                               true,
                                                               ModelCollectionTableProperty.FilterType.STRING));
        // The last two columns are not bean properties; they are generated per row as components,
        // a checkbox and a button bar.
        visibleProperties.add(new EnabledColunmGenerator());
        visibleProperties.add(new ActionsColunmGenerator());

        return visibleProperties.toArray(new ModelCollectionTableProperty[visibleProperties.size()]);
    }

    @Override
    protected boolean allowAdd() {
        return true;
    }

    @Override
    protected boolean allowEdit() {
        return true;
    }

    @Override
    protected boolean allowDelete() {
        return true;
    }

    @Override
    protected void performAdd() {
        // Passing null as the server gives the properties composite no existing object, so it
        // opens for a new server.
        session.getRootUI().getMainComposite().openContentComposite(new PBXServerPropertiesComposite(rootUI, null));
    }

    @Override
    protected void performEdit(AsteriskPbxServerConfiguration server) {
        ((MainComposite)this.mainComposite).openContentComposite(new PBXServerPropertiesComposite(rootUI, server));
    }

    @Override
    protected void performDelete(Set<AsteriskPbxServerConfiguration> selectedObjects) {
        // send a delete request to the core server for each selected pbx
        for (final AsteriskPbxServerConfiguration pbx : selectedObjects) {
            AsteriskPBXServerDeleteRequest request = new AsteriskPBXServerDeleteRequest(pbx);

            // The channel name ends with the session's core server id, whereas the enable toggle
            // below uses the root UI's active core server id.
            rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-" + session.getCoreServer().getId(),
                                                             request, new RequestClient.Callback() {

                @Override
                public void onSuccess(final Reply reply) {
                    // Only a reply that carries a message produces output, shown as a warning; a
                    // reply with a null message shows nothing.
                    if (reply.getMessage() != null) {
                        // Vaadin UI changes from a request callback must run inside rootUI.access
                        // so they hold the UI session lock.
                        rootUI.access(new Runnable() {

                            @Override
                            public void run() {
                                Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
                            }
                        });
                    }
                }

                @Override
                public void onException(final Exception exception) {
                    rootUI.access(new Runnable() {

                        @Override
                        public void run() {
                            logger.error("Exception deleting asterisk server connection: ", exception);

                            rootUI.openErrorDialog("There was a problem deleting the PBX server connection: " + exception.getMessage(), exception);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void attach() {
        super.attach();

        // The watcher starts after the base attach and is shut down on detach, so its listeners on
        // the core server, the model and each server are removed when the table leaves the screen.
        this.pbxLicenseAvialableWatcher.startup();
    }

    @Override
    public void detach() {
        super.detach();

        this.pbxLicenseAvialableWatcher.shutdown();
    }

    private class EnabledColunmGenerator extends GeneratedTableProperty {
        public EnabledColunmGenerator() {
            super("enabled", ((AdministrationRootUI)application).__("com_evleren_panel_admin_asterisk_PBXServerListComposite_EnabledLabel"),
                  true, ModelCollectionTableProperty.FilterType.BOOLEAN);
        }

        @Override
        public Object build(Object buildFor) {
            // Each row gets its own checkbox bound to that row's server object.
            return new EnabledCheckBox((AsteriskPbxServerConfiguration)buildFor);
        }
    }

    private class EnabledCheckBox extends CheckBox implements PropertyChangeListener {
        private static final long serialVersionUID = 1L;

        private final AsteriskPbxServerConfiguration pbx;
        /**
         * A single listener instance is kept so updateValue can remove and re-add exactly this
         * listener around its programmatic setValue.
         */
        private final ChangedListener changedListener = new ChangedListener();

        public EnabledCheckBox(AsteriskPbxServerConfiguration pbx) {
            this.pbx = pbx;
        }

        @Override
        public void attach() {
            super.attach();

            // The value is synced before the change listener is added, so the initial setValue
            // does not send an enable or disable request.
            updateValue();

            addValueChangeListener(changedListener);
            // Both the server's own enabled flag and the watcher's license events end in
            // propertyChange, which reruns updateValue.
            this.pbx.addPropertyChangeListener("enabled", this);
            pbxLicenseAvialableWatcher.addListener(this);
        }

        @Override
        public void detach() {
            super.detach();

            pbx.removePropertyChangeListener("enabled", this);
            removeValueChangeListener(changedListener);
            pbxLicenseAvialableWatcher.removeListener(this);
        }

        private void updateValue() {
            // The box is locked only when the server is off and no license is free, so an enabled
            // server can always be switched off. Example: with 2 licenses and 2 enabled servers, a
            // disabled third server shows the no-licenses tooltip and is greyed out, while the two
            // enabled ones stay clickable.
            if (!pbx.isEnabled() && !pbxLicenseAvialableWatcher.hasAvailablePBXLicenses()) {
                setDescription(((AdministrationRootUI)application).__("com_evleren_panel_admin_asterisk_PBXServerListComposite_NoLicensesLabel"));

                setEnabled(false);
            }
            else {
                setDescription(((AdministrationRootUI)application).__("com_evleren_panel_admin_asterisk_PBXServerPropertiesWindow_EnabledDescriptionLabel"));

                setEnabled(true);
            }

            // The listener is detached around setValue so syncing from the model does not fire a
            // new enable or disable request back to the server.
            removeValueChangeListener(changedListener);
            setValue(pbx.isEnabled());
            addValueChangeListener(changedListener);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            ((AdministrationRootUI)application).access(new Runnable() {

                @Override
                public void run() {
                    updateValue();
                }
            });
        }

        private class ChangedListener implements Property.ValueChangeListener {
            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The request is chosen from the model's current state, not from the checkbox's
                // new value: if the model says enabled, a disable request is sent. The checkbox is
                // brought back in line with the model by updateValue when the server's enabled
                // property later changes.
                Request request = (pbx.isEnabled() ? new DisablePBXRequest(pbx) : new EnablePBXRequest(pbx));

                rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.asterisk.config.request-" + session.getRootUI().getActiveCoreServer().getId(),
                                                                 request, new RequestClient.Callback() {

                    @Override
                    public void onSuccess(final Reply reply) {
                        if (reply.getMessage() != null) {
                            rootUI.access(new Runnable() {

                                @Override
                                public void run() {
                                    Notification.show(reply.getMessage(), Notification.Type.WARNING_MESSAGE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(final Exception exception) {
                        rootUI.access(new Runnable() {

                            @Override
                            public void run() {
                                logger.error("Exception enabling or disabling pbx connection: ", exception);

                                rootUI.openErrorDialog("There was a problem toggling the enabled status of the PBX connection: " + exception.getMessage(),
                                                       exception);
                            }
                        });
                    }
                });
            }
        }
    }

    private class ActionsColunmGenerator extends GeneratedTableProperty {
        public ActionsColunmGenerator() {
            // "__actions" is not a bean property; the column is not sortable and has no filter
            // type.
            super("__actions", ((AdministrationRootUI)application).__("com_evleren_panel_admin_asterisk_PBXServerListComposite_ActionsLabel"),
                  false, null);
        }

        @Override
        public Object build(Object buildFor) {
            return new PBXActionButtonComposite((AsteriskPbxServerConfiguration)buildFor);
        }
    }

    private class PBXActionButtonComposite extends HorizontalLayout {
        private static final long serialVersionUID = 1L;

        public PBXActionButtonComposite(final AsteriskPbxServerConfiguration pbx) {
            final AdministrationRootUI app = (AdministrationRootUI)application;

            setSpacing(true);

            Button editButton = new Button(app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_EditLabel"));
            editButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -7026446473642261712L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // The edit link uses the same path as the table's own edit action.
                    performEdit(pbx);
                }
            });
            editButton.addStyleName("link");

            addComponent(editButton);

            Button deleteButton = new Button(app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_DeleteLabel"));
            deleteButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -7026446473642261712L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // The prompt is the localized message followed by the server's host and a
                    // question mark.
                    ConfirmationDialog dialog = new ConfirmationDialog(app, (app.__("com_evleren_panel_admin_asterisk_PBXServerListComposite_DeletePBXConnectionMessage") +
                                                                             pbx.getHost() + "?"
                                                                            ));

                    dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void accepted() {
                            // The single server is wrapped in a set so the table's bulk delete
                            // path can be reused; nothing is sent unless the dialog is accepted.
                            Set<AsteriskPbxServerConfiguration> selectedObjects = new HashSet<AsteriskPbxServerConfiguration>();
                            selectedObjects.add(pbx);

                            performDelete(selectedObjects);
                        }
                    });

                    session.getRootUI().addWindow(dialog);
                }
            });
            deleteButton.addStyleName("link");

            addComponent(deleteButton);
        }
    }

    @Override
    protected AsteriskPbxServerConfiguration getTopLevelObject(ModelObject object) {
        // Any model object that is not a PBX server configuration maps to null.
        if (object instanceof AsteriskPbxServerConfiguration) {
            return (AsteriskPbxServerConfiguration)object;
        }
        else {
            return null;
        }
    }

    private class PBXLicenseAvialableWatcher implements PropertyChangeListener, CollectionChangeListener {
        /**
         * A copy-on-write set lets checkboxes register or unregister while fireListeners is
         * iterating, and it ignores duplicate registrations.
         */
        private final Set<PropertyChangeListener> listeners = new CopyOnWriteArraySet<PropertyChangeListener>();

        @SuppressWarnings("synthetic-access")
        public void startup() {
            // Hooks the enabled flag of each server that exists at startup, so that switching a
            // server on or off recomputes availability.
            for (AsteriskPbxServerConfiguration pbx : session.getConfigurationModel().getPbxServers()) {
                addPBX(pbx);
            }

            // License info changes on the active core server and membership changes in the
            // pbxServer collection also trigger a recompute.
            session.getRootUI().getActiveCoreServer().addPropertyChangeListener("licenseInfo", this);
            session.getConfigurationModel().addCollectionChangeListener("pbxServer", this);
        }

        /**
         * Undoes startup in the same three parts: the license listener, the collection listener
         * and the per-server enabled listeners.
         */
        public void shutdown() {
            session.getRootUI().getActiveCoreServer().removePropertyChangeListener("licenseInfo", this);
            session.getConfigurationModel().removeCollectionChangeListener("pbxServer", this);

            for (AsteriskPbxServerConfiguration pbx : session.getConfigurationModel().getPbxServers()) {
                removePBX(pbx);
            }
        }

        private void addPBX(AsteriskPbxServerConfiguration pbx) {
            pbx.addPropertyChangeListener("enabled", this);
        }

        private void removePBX(AsteriskPbxServerConfiguration pbx) {
            pbx.removePropertyChangeListener("enabled", this);
        }

        public void addListener(PropertyChangeListener listener) {
            listeners.add(listener);
        }

        public void removeListener(PropertyChangeListener listener) {
            listeners.remove(listener);
        }

        private void fireListeners(boolean hasAvailablePBXLicenses) {
            for (PropertyChangeListener listener : listeners) {
                // The event always carries false as its old value; listeners ignore the values,
                // and EnabledCheckBox rereads the state through updateValue.
                listener.propertyChange(new PropertyChangeEvent(this, "hasAvailablePBXLicenses", false, hasAvailablePBXLicenses));
            }
        }

        public boolean hasAvailablePBXLicenses() {
            // The license count stays 0 when there is no license info, no "asterisk" module
            // license or no "pbx_connections" property, and with 0 no server can be switched on. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException.
            int pbxLicenses = 0;

            LicenseInfo licenseInfo = session.getRootUI().getActiveCoreServer().getLicenseInfo();

            if (licenseInfo != null) {
                ModuleLicenseInfo asteriskModuleLicense = (ModuleLicenseInfo)licenseInfo.getModuleLicenses().get("moduleId", "asterisk");

                if (asteriskModuleLicense != null) {
                    ModuleLicensePropertyInfo pbxLicenseProperty = (ModuleLicensePropertyInfo)asteriskModuleLicense.getProperties().get("key", "pbx_connections");

                    if (pbxLicenseProperty != null) {
                        pbxLicenses = Integer.parseInt(pbxLicenseProperty.getValue());
                    }
                }
            }

            // A count of -1 means no limit; otherwise a slot is free while fewer servers are
            // enabled than licensed. Example: the value "3" with 2 enabled servers gives 2 < 3,
            // true; with 3 enabled it gives false.
            return (pbxLicenses == -1 || session.getConfigurationModel().getPbxServers().getAll("enabled", Boolean.TRUE).size() < pbxLicenses);
        }

        @Override
        public void collectionChange(CollectionChangeEvent event) {
            fireListeners(hasAvailablePBXLicenses());
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireListeners(hasAvailablePBXLicenses());
        }
    }
}
