/*
 * Shows the desktop configuration model's additional server connections in a multi-select table
 * and lets the user add, edit and delete them. startup builds the layout and hands this section to
 * DesktopModelAdminModule; modelAvailable then fills the BeanItemContainer from the model's
 * servers and starts listening for "server" collection changes and for property changes on each
 * config. Every container change is wrapped in rootUI.access. Deleting never edits the table
 * directly: it sends one remove request per config to the active core server, and rows only leave
 * through removeDesktopServerConfig, which collectionChange and modelUnavailable reach.
 */
package com.evleren.panel.admin.desktop.ui.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.desktop.module.DesktopModelAdminModule;
import com.evleren.panel.admin.desktop.ui.service.DesktopFormSection;
import com.evleren.panel.branding.Branding;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.mtl.api.Model;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.desktop.model.DesktopConfigModel;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;
import com.evleren.panel.lib.desktop.request.DesktopServerConfigRemoveRequest;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.vaadin.ui.KeyAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServersDesktopFormSection extends DesktopFormSection implements FieldGroup.CommitHandler, ModelClient.ModelListener, CollectionChangeListener, PropertyChangeListener, KeyAction.KeyActionListener {

    private static final long serialVersionUID = -26915078766448840L;

    private static final Logger logger = LoggerFactory.getLogger(ServersDesktopFormSection.class);

    private static final String I18N_KEY_DELETE_CONFIRM = "com.evleren.panel.admin.desktop.delete.confirm";
    private static final String I18N_KEY_ACTIONS = "com.evleren.panel.admin.desktop.actions";
    private static final String I18N_KEY_ADDITIONAL_CONNECTION_URL = "com.evleren.panel.admin.desktop.additional_connection.url";
    private static final String I18N_KEY_ADDITIONAL_CONNECTION_NAME = "com.evleren.panel.admin.desktop.additional_connection.name";
    private static final String I18N_KEY_DELETE_SELECTED = "com.evleren.panel.admin.desktop.delete_selected";
    private static final String I18N_KEY_ADD = "com.evleren.panel.admin.desktop.add";
    private static final String I18N_KEY_ADDITIONAL_CONNECTIONS = "com.evleren.panel.admin.desktop.additional_connections";
    private static final String I18N_KEY_ADDITIONAL_CONNECTIONS_DESCRIPTION = "com.evleren.panel.admin.desktop.additional_connections.description";
    private static final String I18N_KEY_DELETE = "com.evleren.panel.admin.desktop.delete";
    private static final String I18N_KEY_EDIT = "com.evleren.panel.admin.desktop.edit";

    /**
     * Looked up in startup and reused by shutdown; if rootUI has no such module it stays null, and
     * the model is then neither loaded nor unloaded.
     */
    private DesktopModelAdminModule module;

    /**
     * Multi-select is enabled in startup, so getValue returns a Set of item ids, which the delete
     * paths cast to Set<DesktopServerConfig>.
     */
    final Table serverTable = new Table();
    /**
     * Item ids are the DesktopServerConfig objects themselves. propertyChange can therefore find a
     * row by the event source, and removeItem can drop a row by the same object.
     */
    private final BeanItemContainer<DesktopServerConfig> data = new BeanItemContainer<DesktopServerConfig>(DesktopServerConfig.class);

    /**
     * Null until modelAvailable runs; the add button does nothing while it is null.
     */
    private DesktopConfigModel model;

    @Override
    public void startup(ComponentContext context) {
        super.startup(context);

        final Label additionalConnectionsLable = new Label(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTIONS));
        additionalConnectionsLable.addStyleName("h2");
        components.add(additionalConnectionsLable);

        VerticalLayout tableLayout = new VerticalLayout();
        tableLayout.setSizeUndefined();
        tableLayout.setWidth("100%");
        tableLayout.setSpacing(false);
        tableLayout.setMargin(false);
        components.add(tableLayout);

        HorizontalLayout actionLayout = new HorizontalLayout();
        actionLayout.setSizeUndefined();
        actionLayout.setSpacing(true);
        tableLayout.addComponent(actionLayout);
        tableLayout.setComponentAlignment(actionLayout, Alignment.MIDDLE_RIGHT);

        Button addButton = new Button(rootUI.__(I18N_KEY_ADD));
        addButton.addStyleName("link");
        addButton.setSizeUndefined();
        actionLayout.addComponent(addButton);
        actionLayout.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);
        addButton.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = -8342777796152417079L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (model != null) {
                    // A new config gets a random UUID string as its id and an empty name and url,
                    // and is opened with the flag true, unlike the edit paths. It is not put into
                    // the container here.
                    final DesktopServerConfig config = new DesktopServerConfig(UUID.randomUUID().toString());
                    config.setName("");
                    config.setUrl("");
                    rootUI.addWindow(new DesktopServerEditWindow(rootUI, model, config, true));
                }
            }

        });

        Label separatorLabel = new Label("|");
        separatorLabel.setSizeUndefined();
        actionLayout.addComponent(separatorLabel);
        actionLayout.setComponentAlignment(separatorLabel, Alignment.MIDDLE_CENTER);

        Button deleteButton = new Button(rootUI.__(I18N_KEY_DELETE_SELECTED));
        deleteButton.setSizeUndefined();
        deleteButton.addStyleName("link");
        actionLayout.addComponent(deleteButton);
        actionLayout.setComponentAlignment(deleteButton, Alignment.MIDDLE_LEFT);
        deleteButton.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = -8342777796152417079L;

            @SuppressWarnings("unchecked")
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // An empty selection gives an empty set, and delete returns without opening a
                // dialog.
                delete((Set<DesktopServerConfig>) serverTable.getValue());
            }
        });

        // The "[%brand%]" placeholder in the translated tooltip is replaced with
        // Branding.getName().
        serverTable.setDescription(rootUI.__(I18N_KEY_ADDITIONAL_CONNECTIONS_DESCRIPTION).replace("[%brand%]", Branding.getName()));
        serverTable.setWidth("100%");
        serverTable.setHeight("200px");
        serverTable.setSelectable(true);
        serverTable.setImmediate(true);
        serverTable.setMultiSelect(true);
        serverTable.setContainerDataSource(data);
        // The generated column is registered before setVisibleColumns, so "actions" can be listed
        // there although it is not a bean property.
        serverTable.addGeneratedColumn("actions", new ActionColumnGenerator());
        serverTable.setVisibleColumns(new Object[] {"name", "url", "actions"});
        serverTable.setColumnHeaders(new String[] {rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_NAME), rootUI.__(I18N_KEY_ADDITIONAL_CONNECTION_URL), rootUI.__(I18N_KEY_ACTIONS)});
        serverTable.setColumnWidth("actions", 60);
        tableLayout.addComponent(serverTable);
        tableLayout.setExpandRatio(serverTable, 1);

        serverTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void itemClick(ItemClickEvent event) {
                if (event.isDoubleClick()) {
                    // Double-click opens the editor on the result of copy() rather than on the
                    // row's own object, with the flag false to mark an existing entry.
                    DesktopServerConfig configCopy = (DesktopServerConfig) ((ModelObject) event.getItemId()).copy();
                    rootUI.addWindow(new DesktopServerEditWindow(rootUI, model, configCopy, false));
                }
            }
        });

        // The Delete key on the table calls keyPressed on this section, which takes the same path
        // as the "delete selected" button. Stopping propagation and preventing the default keep
        // the key from also acting outside the table.
        KeyAction deleteKeyAction = new KeyAction(KeyCode.DELETE);
        deleteKeyAction.addKeypressListener(this);
        deleteKeyAction.extend(serverTable);
        deleteKeyAction.setStopPropagation(true);
        deleteKeyAction.setPreventDefault(true);

        // This section registers as the model listener; modelAvailable and modelUnavailable are
        // the callbacks that fill and clear the table.
        module = rootUI.getModule(DesktopModelAdminModule.class);
        if (module != null) {
            module.loadDesktopkModel(this);
        }
    }

    @Override
    public void shutdown(ComponentContext context) {
        // Mirrors startup: unload only happens when the module was found there.
        if (module != null) {
            module.unloadDesktopModel(this);
        }
    }

    @Override
    public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
    }

    @Override
    public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {

    }

    @Override
    public int getSortOrder() {
        return 10;
    }

    @Override
    public void modelAvailable(String key, Model model) {
        // The key is ignored. Existing servers are added before the collection listener is
        // attached, so the listener only reports later changes.
        this.model = (DesktopConfigModel)model;
        for (DesktopServerConfig config: this.model.getServers()) {
            addDesktopServerConfig(config);
        }
        this.model.addCollectionChangeListener("server", this);
    }

    @Override
    public void modelUnavailable(String key, Model model) {
        // The listener is detached first, so no collection event can add a row while the passed
        // model's servers are being removed.
        this.model.removeCollectionChangeListener("server", this);

        for (DesktopServerConfig config: ((DesktopConfigModel)model).getServers()) {
            removeDesktopServerConfig(config);
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // The event source is the config, which is also the item id. Setting the container
                // property with the event's name to the new value refreshes that cell, e.g. a
                // "name" change updates the name column of that row.
                data.getContainerProperty(event.getSource(), event.getPropertyName()).setValue(event.getNewValue());
            }
        });
    }

    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Only ADD adds a row; every other event type is treated as a removal.
        DesktopServerConfig config = (DesktopServerConfig) event.getValue();
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            addDesktopServerConfig(config);
        }
        else {
            removeDesktopServerConfig(config);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void keyPressed(KeyAction.KeyActionEvent keyPressEvent) {
        delete((Set<DesktopServerConfig>)serverTable.getValue());
    }

    /**
     * The container insert is deferred through rootUI.access, while the property listener is
     * attached right away on the calling thread.
     */
    private void addDesktopServerConfig(final DesktopServerConfig config) {

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                data.addItem(config);
            }
        });

        config.addPropertyChangeListener(this);
    }

    private void removeDesktopServerConfig(final DesktopServerConfig config) {
        // The listener is removed before the row, so later changes to a removed config no longer
        // reach propertyChange.
        config.removePropertyChangeListener(this);

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                data.removeItem(config);
            }
        });
    }

    private void delete(final Set<DesktopServerConfig> configs) {
        if (configs.isEmpty()) {
            return;
        }

        // The dialog is built here but shown through rootUI.access. Requests are only sent if the
        // user accepts.
        final ConfirmationDialog confDialog = new ConfirmationDialog(rootUI, rootUI.__(I18N_KEY_DELETE_CONFIRM));
        confDialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {

            @Override
            public void accepted() {
                // One remove request per config, carrying only its id. The topic is the fixed
                // prefix plus the active core server's id, e.g. id "abc" gives
                // "com.evleren.panel.desktop.config.request-abc".
                for (DesktopServerConfig config: configs) {
                    DesktopServerConfigRemoveRequest request = new DesktopServerConfigRemoveRequest(config.getId());

                    // Looked up again for each config inside the loop.
                    CommunicationModule communicationModule = rootUI.getModule(CommunicationModule.class);
                    communicationModule.send("com.evleren.panel.desktop.config.request-" + rootUI.getActiveCoreServer().getId(),
                            request, new RequestClient.Callback() {

                                // Success is deliberately left empty: the table is not touched on
                                // this path.
                                @Override
                                public void onSuccess(Reply reply) {

                                }

                                @Override
                                public void onException(final Exception e) {
                                    // Each failed request logs the error and opens its own error
                                    // dialog, so deleting several configs can produce several
                                    // dialogs.
                                    rootUI.access(new Runnable() {
                                        @Override
                                        public void run() {
                                            logger.error("Exception deleting desktop client server", e);
                                            rootUI.openErrorDialog("There was a problem deleting the additional connection", e);
                                        }
                                    });
                                }
                            });
                }
            }
        });

        rootUI.access(new Runnable() {
            @Override
            public void run() {
                rootUI.addWindow(confDialog);
            }
        });

    }

    /**
     * Builds the "actions" cell for each row: an Edit link and a Delete link, both bound to that
     * row's itemId, which is the config object.
     */
    private class ActionColumnGenerator implements Table.ColumnGenerator {

        private static final long serialVersionUID = 7142286985453229976L;

        @Override
        public Object generateCell(Table source, final Object itemId, Object columnId) {

            HorizontalLayout actionLayout = new HorizontalLayout();
            actionLayout.setSizeUndefined();
            actionLayout.setSpacing(true);

            Button editButton = new Button(rootUI.__(I18N_KEY_EDIT));
            editButton.setSizeUndefined();
            editButton.addStyleName("link");
            actionLayout.addComponent(editButton);
            editButton.addClickListener(new Button.ClickListener() {

                private static final long serialVersionUID = -5955448356059321810L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Same as the double-click path: the editor gets the result of copy(), with
                    // the flag false.
                    DesktopServerConfig configCopy = (DesktopServerConfig) ((ModelObject) itemId).copy();
                    rootUI.addWindow(new DesktopServerEditWindow(rootUI, model, configCopy, false));
                }
            });

            Button deleteButton = new Button(rootUI.__(I18N_KEY_DELETE));
            deleteButton.setSizeUndefined();
            deleteButton.addStyleName("link");
            actionLayout.addComponent(deleteButton);
            deleteButton.addClickListener(new Button.ClickListener() {

                private static final long serialVersionUID = 895235914256632585L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Wraps the single row's config in a one-element set, so it goes through the
                    // same confirmation and remove-request path as a multi-row delete.
                    delete(new HashSet<DesktopServerConfig>() {{
                        add((DesktopServerConfig) itemId);
                    }});
                }
            });

            return actionLayout;
        }
    }
}
