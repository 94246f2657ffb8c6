/*
 * Shows a dashboard panel with the voicemails of the current user's extensions: a folder tree on
 * the left, and on the right a sortable multi-select table, an overlay for empty folders and an
 * action bar. Model events arrive through collectionChange and propertyChange. Extensions yield
 * voicemail boxes, boxes yield folders and folders yield voicemails, and each level registers a
 * listener on the next before its items go into the tree or the bean container. Selecting a tree
 * node swaps the container filter, and selecting one table row rebuilds the action bar once a
 * token URL reply arrives. Actions are sent as asynchronous requests to the current core server,
 * and attach and detach pair every listener registration except while the widget is moving.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.dashboard.ui.VoiceMailForwardWindow;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailBox;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.pbx.request.originate.VoiceMailListenRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailDeleteRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailForwardRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMarkRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoiceMailMoveRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLRequest;
import com.evleren.panel.lib.util.execute.TaskExecutorService;
import com.evleren.panel.lib.vaadin.ConfirmationDialog;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.evleren.panel.lib.vaadin.request.PermissibleUIRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.KeyAction;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.contextmenu.ContextMenu;

/**
 * The voice mail dashboard widget.
 */
public class VoiceMailDashboardWidget extends DashboardWidget implements
        CollectionChangeListener, PropertyChangeListener,
        Property.ValueChangeListener, Table.ColumnReorderListener,
        Table.ColumnResizeListener, KeyAction.KeyActionListener {
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 2626101175282119537L;
    /**
     * The logger instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(VoiceMailDashboardWidget.class);
    // I18n keys
    private static final String I18N_KEY_CALL_BACK_DESCRIPTION = "com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_CallBackDescriptionLabel";
    private static final String I18N_KEY_MOVE_DESCRIPTION = "com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_MoveDescriptionLabel";
    private static final String I18N_KEY_FORWARD_DESCRIPTION = "com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_ForwardDescriptionLabel";
    private static final String I18N_KEY_DELETE_DESCRIPTION = "com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_DeleteDescriptionLabel";
    /**
     * Unlike the other keys, this message is filled by replacing "[%num%]" with the number of
     * voicemails to delete, so a translation must keep that placeholder for the count to appear.
     */
    private static final String I18N_KEY_DELETE_CONFIRMATION = "com.evleren.panel.client.pbx.voicemail.delete.confirmation";
    private static final String I18N_KEY_LISTEN_DESCRIPTION = "com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_ListenDescriptionLabel";
    /**
     * This message is filled by replacing "[%number%]" rather than "[%num%]", with the size of the
     * current table selection.
     */
    private static final String I18N_KEY_SELECTED = "com.evleren.panel.client.pbx.dashboard.voicemail.selected";
    private static final String I18N_KEY_ALL_VOICEMAILS = "com.evleren.panel.client.pbx.dashboard.voicemail.all_voicemails";
    private static final String I18N_KEY_VOICEMAIL_FOLDER_EMPTY
            = "com.evleren.panel.client.pbx.dashboard.voicemail.voicemail_folder_empty";
    private static final String I18N_KEY_DELETE_GENERAL_ERROR
            = "com.evleren.panel.client.pbx.dashboard.voicemail.delete_error";
    private static final String I18N_KEY_DELETE_PERMISSION_DENIED
            = "com.evleren.panel.client.pbx.dashboard.voicemail.delete_permission_denied";
    /**
     * The name of the dashboard widget.
     */
    public static final String NAME = "com.evleren.panel.client.pbx.dashboard.VoiceMailDashboardWidget";
    /**
     * The current user.
     */
    private User currentUser;
    /**
     * The permissions module.
     */
    private PermissionsClientModule permissions;
    /**
     * The overlay wrapper.
     */
    private final OverlayWrapper overlay = new OverlayWrapper();
    /**
     * The root layout.
     */
    private final HorizontalLayout rootLayout = new HorizontalLayout();
    /**
     * The right hand size layout.
     */
    private final VerticalLayout rightLayout = new VerticalLayout();
    /**
     * The folder tree.
     */
    private final Tree folderTree = new Tree();
    /**
     * The title label.
     */
    private Label title = new Label();
    /**
     * The voice mailbox table.
     */
    private Table table;
    /**
     * The voice mail container.
     */
    private BeanItemContainer<VoiceMail> voicemailContainer;
    /**
     * The voice mail folders represented in the tree.
     */
    private final Map<String, Set<VoiceMailFolder>> voicemailFolders = new HashMap<>();
    /**
     * The "all voice mail" tree item.
     */
    private Object allVoicemailsItem;
    /**
     * Map of the displayed names of VoiceMailFolders to their item id in the tree
     */
    private final Map<String, Object> allVoicemailFolderItems = new HashMap<>();
    /**
     * Label explaining that the selected folder is empty.
     */
    private Label emptyLabel;
    /**
     * The control layout.
     */
    private HorizontalLayout controlLayout;
    /**
     * The time formatter.
     */
    private final TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * The name formatter.
     */
    private static final NameAndNumberFormatter nameFormatter = new NameAndNumberFormatter();
    /**
     * The permissions listener.
     */
    private final ButtonPermissionListener buttonPermissionListener = new ButtonPermissionListener();
    /**
     * The table click listener.
     */
    private TableClickListener tableClickListener;
    /**
     * The voice mail selection listener.
     */
    private VoicemailSelectionListener voicemailSelectionListener;
    /**
     * Task executor service.
     */
    private TaskExecutorService taskExecutorService;
    /**
     * Set of voicemails that have been scheduled to be deleted.
     */
    private final Set<VoiceMail> toBeDeletedVoicemails = new CopyOnWriteArraySet<>();

    /**
     * Builds the whole component tree. The order matters: the container and table exist before the
     * folder tree gets its first value, because that value change runs valueChange, which filters
     * the container and sanitizes the table selection.
     */
    @Override
    public void startup(Map<String, Object> properties) {
        super.startup(properties);
        this.currentUser = rootUI.getCurrentUser();
        this.permissions = rootUI.getModule(PermissionsClientModule.class);
        setCaption(rootUI.__("com_evleren_panel_client_pbx_dashboard_VoiceMailDashboardWidget_VoiceMailLabel"));
        setSizeFull();
        addStyleName("voicemail-widget");
        //
        // Setup the voicemail container
        //
        this.voicemailContainer = new BeanItemContainer<>(VoiceMail.class);
        // Registers "callerId.name" as a container property. Without it the table could not list
        // that column in setVisibleColumns, and setVoiceMailRead could not look the property up on
        // an item.
        this.voicemailContainer.addNestedContainerProperty("callerId.name");
        //
        // Setup the root layout
        //
        this.rootLayout.setSizeFull();
        this.rootLayout.setSpacing(false);
        this.rootLayout.setMargin(false);
        addComponent(this.rootLayout);
        //
        // Setup the table
        //
        table = new VoicemailTable();
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);
        // With multi-select on, table.getValue() returns a Set of VoiceMail items, which
        // updateControlLayout and keyPressed cast to directly.
        table.setMultiSelect(true);
        table.setColumnReorderingAllowed(true);
        table.setColumnCollapsingAllowed(true);
        table.setContainerDataSource(this.voicemailContainer);
        table.addStyleName("borderless");
        // "mark" is a generated column and not a bean property, so every rendered row gets its own
        // MarkButton from MarkColumnGenerator.
        table.addGeneratedColumn("mark", new MarkColumnGenerator());
        table.setVisibleColumns(new Object[]{"mark", "callerId.name", "timeStamp"});
        // Headers pair with the visible columns by position, so the mark column gets an empty
        // header and the other two get translated labels; both arrays must keep three entries in
        // the same order.
        table.setColumnHeaders(new String[]{
                    "",
                    rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_NameLabel"),
                    rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_VoiceMailFolderTable_TimeLabel")
                });
        table.setCellStyleGenerator(new MarkCellStyleGenerator());
        // Sorts newest first. Adding items does not reposition them, so updateOverlayAndResort
        // calls table.sort() again whenever the container changes.
        table.setSortContainerPropertyId("timeStamp");
        table.setSortAscending(false);
        // The 20 pixel column matches the 20 by 20 pixel MarkButton placed in each cell.
        table.setColumnWidth("mark", 20);
        this.overlay.setContent(table);
        //
        // Setup the folder tree
        //
        this.folderTree.setWidth(null);
        this.folderTree.setHeight("100%");
        this.folderTree.addStyleName("voicemail-folder-tree");
        this.folderTree.setImmediate(true);
        this.folderTree.addValueChangeListener(this);
        // addItem() with no argument generates an opaque item id. valueChange compares against it
        // by identity to recognise the "all voicemails" root.
        this.allVoicemailsItem = this.folderTree.addItem();
        this.folderTree.setItemCaption(this.allVoicemailsItem, rootUI.__(I18N_KEY_ALL_VOICEMAILS));
        // The value change listener is already registered, so this selection goes through
        // valueChange like a user click does, clearing filters and updating the overlay.
        this.folderTree.setValue(this.allVoicemailsItem);
        this.rootLayout.addComponent(this.folderTree);
        //
        // Setup the right layout
        //
        this.rightLayout.setSizeFull();
        this.rightLayout.setSpacing(false);
        this.rightLayout.setMargin(false);
        this.rootLayout.addComponent(this.rightLayout);
        this.rootLayout.setExpandRatio(this.rightLayout, 1.0f);
        //
        // Setup the title
        //
        this.title = new Label();
        this.title.setSizeUndefined();
        this.title.setValue(rootUI.__(I18N_KEY_ALL_VOICEMAILS));
        this.title.addStyleName("h2");
        this.title.addStyleName("title");
        this.rightLayout.addComponent(this.title);
        //
        // Setup the overlay wrapper
        //
        this.overlay.setSizeFull();
        this.rightLayout.addComponent(this.overlay);
        this.rightLayout.setExpandRatio(this.overlay, 1.0f);
        //
        // Key actions
        //
        final KeyAction keyAction = new KeyAction(KeyCode.DELETE);
        keyAction.addKeypressListener(this);
        keyAction.extend(table);
        // Stopping propagation and preventing the default keep the Delete key from also reaching
        // enclosing handlers or the browser.
        keyAction.setStopPropagation(true);
        keyAction.setPreventDefault(true);
        //
        // Setup the control layout
        //
        this.controlLayout = new HorizontalLayout();
        this.controlLayout.addStyleName("control-layout");
        this.controlLayout.setWidth("100%");
        this.controlLayout.setHeight(null);
        this.controlLayout.setMargin(new MarginInfo(true, true, false, true));
        this.controlLayout.setSpacing(true);
        // The bar stays hidden until updateControlLayout finds exactly one selected voicemail and
        // the token URL reply has arrived.
        this.controlLayout.setVisible(false);
        this.rightLayout.addComponent(this.controlLayout);
        //
        // Setup the empty layout
        //
        final VerticalLayout emptyLayout = new VerticalLayout();
        emptyLayout.setSizeFull();
        // The overlay layer sits on top of the table and is shown by updateOverlayAndResort
        // whenever the filtered container is empty.
        this.overlay.setOverlay(emptyLayout);
        this.overlay.setOverlayAlign(Alignment.MIDDLE_CENTER);
        this.overlay.setAlign(Alignment.MIDDLE_CENTER);
        this.emptyLabel = new Label(rootUI.__(I18N_KEY_VOICEMAIL_FOLDER_EMPTY));
        this.emptyLabel.addStyleName("empty-layout");
        this.emptyLabel.setIcon(new ThemeResource("images/voicemail_empty.png"));
        this.emptyLabel.setSizeUndefined();
        emptyLayout.addComponent(this.emptyLabel);
        emptyLayout.setComponentAlignment(this.emptyLabel, Alignment.MIDDLE_CENTER);
        //
        // Apply table configuration (stored in dashboard configuration)
        //
        applyConfig();
    }

    /**
     * Restores the column layout stored under "tableConfig". The null check makes this a no-op
     * until startup has created the table, and the parse runs inside rootUI.access because it
     * changes the table.
     */
    @Override
    protected void applyConfig() {
        super.applyConfig();
        if (this.table != null) {
            if (this.configuration.containsKey("tableConfig")) {
                rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.parseTableConfiguration(configuration.get("tableConfig"),
                                table);
                    }
                });
            }
        }
    }

    @Override
    public String getTitle() {
        return rootUI.__("com_evleren_panel_client_pbx_dashboard_VoiceMailDashboardWidget_VoiceMailLabel");
    }

    /**
     * Listener cleanup is done in detach, so nothing is released here.
     */
    public void shutdown(Map<String, Object> properties) {
    }

    /**
     * Registers every listener the widget needs. While moving is true the widget is only being
     * repositioned, so registration is skipped and the existing listeners stay in place.
     */
    @Override
    public void attach() {
        super.attach();
        if (!moving) {
            //
            // Add collection events from the model
            //
            ClientPbxUtilities.listenForExtensions(this.currentUser, this);
            //
            // Add value events
            //
            this.table.addItemClickListener(getTableClickListener());
            this.table.addValueChangeListener(getVoicemailSelectionListener());
            this.table.addColumnReorderListener(getColumnReorderListener());
            this.table.addColumnResizeListener(getColumnResizeListener());
            // Syncs the overlay and sort order with whatever the container already holds when the
            // widget is attached again.
            updateOverlayAndResort();
            //
            // Add permission listeners
            //
            this.permissions.addPermissionListener(this.currentUser, "voicemailListen", this.buttonPermissionListener);
            this.permissions.addPermissionListener(this.currentUser, "voicemailDelete", this.buttonPermissionListener);
            this.permissions.addPermissionListener(this.currentUser, "voicemailMove", this.buttonPermissionListener);
            this.permissions.addPermissionListener(this.currentUser, "voicemailForwardFrom", this.buttonPermissionListener);
        }
    }

    /**
     * Mirrors attach step by step; each listener added there is removed here under the same moving
     * guard, so the two stay balanced.
     */
    @Override
    public void detach() {
        super.detach();
        if (!moving) {
            //
            // Remove value events
            //
            this.table.removeItemClickListener(getTableClickListener());
            this.table.removeValueChangeListener(getVoicemailSelectionListener());
            this.table.removeColumnReorderListener(getColumnReorderListener());
            this.table.removeColumnResizeListener(getColumnResizeListener());
            //
            // Remove permission listeners
            //
            this.permissions.removePermissionListener(this.currentUser, "voicemailListen", this.buttonPermissionListener);
            this.permissions.removePermissionListener(this.currentUser, "voicemailDelete", this.buttonPermissionListener);
            this.permissions.removePermissionListener(this.currentUser, "voicemailMove", this.buttonPermissionListener);
            this.permissions.removePermissionListener(this.currentUser, "voicemailForwardFrom", this.buttonPermissionListener);
            //
            // Remove extension collection events
            //
            ClientPbxUtilities.unlistenForExtensions(this.currentUser, this);
        }
    }

    /**
     * Set the task executor service.
     *
     * @param taskExecutorService a TaskExecutorService instance.
     */
    public void setTaskExecutorService(TaskExecutorService taskExecutorService) {
        // Must be set before any permission change arrives, because ButtonPermissionListener hands
        // all of its work to this executor.
        this.taskExecutorService = taskExecutorService;
    }

    /**
     * Add an extension to the widget.
     *
     * @param extension the extension.
     */
    private void addExtension(final Extension extension) {
        // The mailbox may still be null. The "voiceMailBox" listener is added in either case, so a
        // box assigned later arrives through propertyChange.
        logger.debug("Adding extension {}", extension);
        if (extension.getVoiceMailBox() != null) {
            addVoiceMailBox(extension.getVoiceMailBox());
        }
        extension.addPropertyChangeListener("voiceMailBox", this);
    }

    /**
     * Remove an extension from the widget.
     *
     * @param extension the extension.
     */
    private void removeExtension(Extension extension) {
        logger.debug("Removing extension {}", extension);
        // The listener is removed first so that no box change events come in while the box is
        // being torn down.
        extension.removePropertyChangeListener("voiceMailBox", this);
        if (extension.getVoiceMailBox() != null) {
            removeVoiceMailBox(extension.getVoiceMailBox());
        }
    }

    /**
     * Add a voicemail box.
     *
     * @param voiceMailBox the voicemail box.
     */
    private void addVoiceMailBox(final VoiceMailBox voiceMailBox) {
        logger.debug("Adding voicemail box {}", voiceMailBox);
        // The box object itself is the tree item id and becomes the parent of its folder nodes;
        // the caption is the box name.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                folderTree.addItem(voiceMailBox);
                folderTree.setItemCaption(voiceMailBox, voiceMailBox.getName());
            }
        });
        //
        // Iterate over existing folders to set things up
        //
        for (final VoiceMailFolder folder : voiceMailBox.getVoiceMailFolders()) {
            addVoiceMailFolder(folder);
        }
        //
        // Add a voice mail folders change listener
        //
        voiceMailBox.addCollectionChangeListener("voiceMailFolder", this);
    }

    /**
     * Removes a voicemail box.
     *
     * @param voiceMailBox the voicemail box.
     */
    private void removeVoiceMailBox(final VoiceMailBox voiceMailBox) {
        logger.debug("Removing voicemail box {}", voiceMailBox);
        //
        // Remove collection lister for voicemail folders
        //
        voiceMailBox.removeCollectionChangeListener("voiceMailFolder", this);
        //
        // Iteractively remove voicemail folders
        //
        for (final VoiceMailFolder folder : voiceMailBox.getVoiceMailFolders()) {
            removeVoiceMailFolder(folder);
        }
        //
        // Remove the box from the tree
        //
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                folderTree.removeItem(voiceMailBox);
            }
        });
    }

    /**
     * Add a voicemail folder to the widget.
     *
     * @param voiceMailFolder the voicemail folder
     */
    private void addVoiceMailFolder(final VoiceMailFolder voiceMailFolder) {
        logger.debug("Adding voicemail folder {}", voiceMailFolder);
        // The display name is the key that groups folders across boxes. Two boxes whose folders
        // share an i18n key share one entry and one node under "all voicemails".
        final String name = getTabDisplayName(voiceMailFolder);
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // Example: box A's folder named X is added first, so its set is empty and a node
                // with item id "X" and the translated caption is created under the root. Box B's
                // folder X then finds a non-empty set and only gets its own node under box B.
                if (!voicemailFolders.containsKey(name)) {
                    voicemailFolders.put(name, new HashSet<VoiceMailFolder>());
                }
                if (voicemailFolders.get(name).isEmpty()) {
                    folderTree.addItem(voiceMailFolder.getName());
                    folderTree.setParent(voiceMailFolder.getName(), allVoicemailsItem);
                    folderTree.setItemCaption(voiceMailFolder.getName(), name);
                    // Folder and group nodes are leaves, so the tree draws no expand arrow for
                    // them.
                    folderTree.setChildrenAllowed(voiceMailFolder.getName(), false);
                    allVoicemailFolderItems.put(name, voiceMailFolder.getName());
                }
                // The folder object is the item id of the per-box node; valueChange recognises it
                // by type and filters on that exact folder.
                folderTree.addItem(voiceMailFolder);
                folderTree.setParent(voiceMailFolder, voiceMailFolder.getVoiceMailBox());
                folderTree.setItemCaption(voiceMailFolder, name);
                folderTree.setChildrenAllowed(voiceMailFolder, false);
                voicemailFolders.get(name).add(voiceMailFolder);
            }
        });
        //
        // Listen for new voicemails for the specific folder
        //
        voiceMailFolder.addCollectionChangeListener("voiceMail", this);
        //
        // Iterate over existing voicemails
        //
        for (final VoiceMail vm : voiceMailFolder.getVoiceMails()) {
            addVoicemail(vm);
        }
    }

    /**
     * Removes a voicemail folder from the widget.
     *
     * @param voiceMailFolder the voicemail folder
     */
    private void removeVoiceMailFolder(final VoiceMailFolder voiceMailFolder) {
        logger.debug("Removing voicemail folder {}", voiceMailFolder);
        // Stop listening before removing the voicemails, so events for this folder stop during
        // teardown.
        voiceMailFolder.removeCollectionChangeListener("voiceMail", this);
        //
        // Iterate over existing voicemails
        //
        for (final VoiceMail vm : voiceMailFolder.getVoiceMails()) {
            removeVoicemail(vm);
        }
        //
        // Remove the folder from the tree
        //
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                final String name = getTabDisplayName(voiceMailFolder);
                // The folder leaves its display-name group; the shared node under "all voicemails"
                // is removed only when the last folder with that display name is gone.
                final Set<VoiceMailFolder> namedFolders = voicemailFolders.get(name);
                namedFolders.remove(voiceMailFolder);
                if (namedFolders.isEmpty()) {
                    folderTree.removeItem(voiceMailFolder.getName());
                }
                folderTree.removeItem(voiceMailFolder);
            }
        });
    }

    /**
     * Add a voice mail to the local container.
     *
     * @param voicemail the voicemail.
     */
    private void addVoicemail(final VoiceMail voicemail) {
        logger.debug("Adding voicemail {}", voicemail);
        // Read changes are observed only for folders that allow read/unread; removeVoicemail
        // removes the listener without that check.
        if (voicemail.getVoiceMailFolder().isAllowReadUnread()) {
            voicemail.addPropertyChangeListener("read", this);
        }
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // The VoiceMail itself is the container item id, which is why filters, formatters
                // and the style generator cast itemId to VoiceMail.
                voicemailContainer.addItem(voicemail);
            }
        });
        updateOverlayAndResort();
    }

    /**
     * Remove a voicemail from the local container.
     *
     * @param voicemail the voicemail.
     */
    private void removeVoicemail(final VoiceMail voicemail) {
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                voicemailContainer.removeItem(voicemail);
                // The removed row may still be selected, so the selection is pruned. The voicemail
                // also leaves the pending-delete set, because the model dropping it ends its
                // pending deletion.
                table.sanitizeSelection();
                toBeDeletedVoicemails.remove(voicemail);
            }
        });
        voicemail.removePropertyChangeListener("read", this);
        updateOverlayAndResort();
    }

    /**
     * Gets the table click listener. Lazy loads the instance.
     *
     * @return the table click listener.
     */
    private TableClickListener getTableClickListener() {
        // Created once and reused, so detach passes the same instance that attach registered.
        if (this.tableClickListener == null) {
            this.tableClickListener = new TableClickListener();
        }
        return this.tableClickListener;
    }

    /**
     * Gets the voice mail selection listener. Lazy loads the instance.
     *
     * @return the voice mail selection listener.
     */
    private VoicemailSelectionListener getVoicemailSelectionListener() {
        if (this.voicemailSelectionListener == null) {
            this.voicemailSelectionListener = new VoicemailSelectionListener();
        }
        return this.voicemailSelectionListener;
    }

    /**
     * Gets the column reorder listener. Required for table configuration.
     *
     * @return the column reorder listener.
     */
    private Table.ColumnReorderListener getColumnReorderListener() {
        // The widget handles column reordering itself. The getter keeps attach and detach
        // symmetrical with the other listeners.
        return this;
    }

    /**
     * Gets the column resize listener. Required for table configuration.
     *
     * @return the column resize listener.
     */
    private Table.ColumnResizeListener getColumnResizeListener() {
        return this;
    }

    /**
     * Handles selection in the folder tree. The node's type decides the view: the generated root
     * shows everything, a VoiceMailBox or a VoiceMailFolder filters on that object, and a String
     * group node filters on folder name.
     */
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final Object value = event.getProperty().getValue();
        rootUI.access(new Runnable() {

            @Override
            public void run() {
                // Filters are cleared first, so that at most one filter from the branches below is
                // active at a time.
                voicemailContainer.removeAllContainerFilters();
            }
        });
        if (value == this.allVoicemailsItem) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    title.setValue(rootUI.__(I18N_KEY_ALL_VOICEMAILS));
                }
            });
            updateOverlayAndResort();
        } else if (value instanceof VoiceMailBox) {
            // Box view: only voicemails whose folder belongs to this box pass, and the title is
            // the box name.
            final VoiceMailBox box = (VoiceMailBox) value;
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    title.setValue(box.getName());
                    voicemailContainer.addContainerFilter(new VoicemailBoxFilter(box));
                }
            });
            updateOverlayAndResort();
        } else if (value instanceof VoiceMailFolder) {
            final VoiceMailFolder folder = (VoiceMailFolder) value;
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    // Example: a box named "Office" and a folder shown as "Inbox" give the title
                    // "Office / Inbox".
                    title.setValue(folder.getVoiceMailBox().getName()
                            + " / " + getTabDisplayName(folder));
                    //
                    // Filter on the folder
                    //
                    voicemailContainer.addContainerFilter(new VoicemailFolderFilter(folder));
                }
            });
            updateOverlayAndResort();
        } else if (value instanceof String) {
            // Group nodes have the raw folder name as their id, so the title shows that raw name
            // and the filter matches each folder's getName(), not its translated caption.
            final String name = value.toString();
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    title.setValue(rootUI.__(I18N_KEY_ALL_VOICEMAILS) + " / " + name);
                    //
                    // Filter on the folder
                    //
                    voicemailContainer.addContainerFilter(new VoicemailFolderNameFilter(name));
                }
            });
            updateOverlayAndResort();
        }
        // After the filter changes, rows that are now hidden are dropped from the selection, which
        // also fires the selection listener.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                table.sanitizeSelection();
            }
        });
    }

    /**
     * Update the overlay and sort the table.
     */
    private void updateOverlayAndResort() {
        // container.size() counts only the items that pass the current filter, so an empty folder
        // view shows the overlay even when other folders hold voicemails.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                // Sorting is skipped when there is nothing to show.
                if (voicemailContainer.size() == 0) {
                    overlay.setOverlayVisible(true);
                } else {
                    overlay.setOverlayVisible(false);
                    table.sort();
                }
            }
        });
    }

    /**
     * Return the displayed name for a voicemail folder: the translation of its
     * i18n key if it has one, otherwise its name.
     * @param folder VoiceMailFolder name
     * @return name
     */
    private String getTabDisplayName(final VoiceMailFolder folder) {
        // A folder with an i18n key shows its translation in the tree, the titles and the move
        // menu; a folder without one shows its raw name.
        return folder.getI18nKey() != null ? rootUI.__(folder.getI18nKey()) : folder.getName();
    }

    /**
     * Update the control layout whenever a selection change or modification to
     * permissions occurs.
     */
    private void updateControlLayout() {
        // Multi-select makes the table value a Set of selected VoiceMail items.
        final Set<VoiceMail> voiceMails = (Set<VoiceMail>) table.getValue();
        // Controls are offered only for a single selection: one selected item becomes
        // playbackVoicemail, while zero or several give null.
        VoiceMail playbackVoicemail = voiceMails.size() == 1
                ? voiceMails.iterator().next() : null;
        // With no single selection the bar is cleared and hidden right away, and no token request
        // is sent.
        if (playbackVoicemail == null) {
            controlLayout.setVisible(false);
            controlLayout.removeAllComponents();
            return;
        }
        boolean showListenAction = playbackVoicemail != null
                && rootUI
                .getModule(PermissionsClientModule.class)
                .can("voicemailListen");
        final VoiceMail selectedVoicemail = playbackVoicemail;
        // Without listen permission playbackVoicemail is nulled; selectedVoicemail keeps the row
        // so that the token request below is still made.
        playbackVoicemail = showListenAction ? playbackVoicemail : null;
        final boolean showDeleteAction = rootUI
                .getModule(PermissionsClientModule.class).can("voicemailDelete");
        final boolean showForwardAction = rootUI
                .getModule(PermissionsClientModule.class).can("voicemailForwardFrom");
        final boolean showMoveAction = rootUI
                .getModule(PermissionsClientModule.class).can("voicemailMove");
        // The control layout is rebuilt inside the reply callback, so until the reply arrives it
        // keeps whatever the previous selection left in it. When no request is sent, it is
        // cleared and hidden.
        if (selectedVoicemail != null) {
            // The token is requested only while the model still indexes this voicemail id and no
            // delete is pending for it, which keeps voicemails that are being removed out of the
            // action bar.
            if (rootUI.getModule(PbxModelClientModule.class).getPbxModel()
                    .getVoiceMail().containsIndex("id", selectedVoicemail.getId())
                    && !toBeDeletedVoicemails.contains(selectedVoicemail)) {
                logger.debug("Checking playback for {}", selectedVoicemail.getId());
                //
                // Log the voicemails that are scheduled for deletion.
                //
                logger.debug("Deletes are pending for the following voicemails: ");
                for (VoiceMail vm : toBeDeletedVoicemails) {
                    logger.debug("\t{}", vm.getId());
                }
                // Asks the core server for a token URL that the Audio widget can load as its
                // source.
                Request request = new VoicemailTokenURLRequest(currentUser, selectedVoicemail);
                // Final copies are needed so that the anonymous callback can read these values.
                final boolean fshowListenAction = showListenAction;
                final VoiceMail fplaybackVoicemail = playbackVoicemail;
                // Every request in this widget goes to the same action channel, whose name is
                // suffixed with the current core server id.
                rootUI.getModule(CommunicationModule.class)
                        .send("com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId(),
                                request,
                                new RequestClient.Callback() {
                            @Override
                            public void onSuccess(Reply response) {
                                final String tokenUrl
                                = ((VoicemailTokenURLReply) response).getTokenURL();
                                // The URL is discarded when listening is not permitted, which
                                // switches the bar from the audio player to the selection count
                                // label.
                                final String ftokenUrl = fshowListenAction ? tokenUrl : null;
                                rootUI.access(new Runnable() {
                                    @Override
                                    public void run() {
                                        controlLayout.removeAllComponents();
                                        // The bar is shown only if at least one of the four
                                        // permissions is granted. The call-back button below is
                                        // still built whenever one voicemail is selected, but it
                                        // stays hidden when none of the permissions is granted.
                                        controlLayout.setVisible(!voiceMails.isEmpty()
                                                && (showDeleteAction
                                                || fshowListenAction || showForwardAction
                                                || showMoveAction));
                                        // The first component added gets expand ratio 1 and fills
                                        // the spare width, pushing the later buttons to the right.
                                        // The flag makes sure only that first component gets it.
                                        boolean expandComponentAdded = false;
                                        // With a token URL the audio player comes first and takes
                                        // the expanding slot.
                                        if (ftokenUrl != null) {
                                            final Audio playbackWidget = new Audio();
                                            playbackWidget.setWidth("100%");
                                            playbackWidget.setHeight(null);
                                            playbackWidget.addStyleName("voicemail-audio");
                                            playbackWidget.setSource(new ExternalResource(ftokenUrl));
                                            controlLayout.addComponent(playbackWidget);
                                            controlLayout.setComponentAlignment(playbackWidget, Alignment.MIDDLE_LEFT);
                                            controlLayout.setExpandRatio(playbackWidget, 1.0f);
                                            expandComponentAdded = true;
                                        }
                                        // Without a token URL a count label takes the expanding
                                        // slot. Since requests are sent only for a single
                                        // selection, the placeholder "[%number%]" is replaced with
                                        // "1" here.
                                        if (ftokenUrl == null) {
                                            final Label selectedLabel = new Label(rootUI.__(I18N_KEY_SELECTED)
                                                    .replace("[%number%]", String.valueOf(voiceMails.size())));
                                            selectedLabel.addStyleName("selected-label");
                                            selectedLabel.setSizeUndefined();
                                            controlLayout.addComponent(selectedLabel);
                                            controlLayout.setComponentAlignment(selectedLabel, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(selectedLabel, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                        // The listen button sends a listen request for the
                                        // voicemail captured when the bar was built, the same
                                        // action as double-clicking a row.
                                        if (fplaybackVoicemail != null && fshowListenAction) {
                                            final Button listenButton = new Button();
                                            listenButton.setWidth("20px");
                                            listenButton.setHeight("20px");
                                            listenButton.addStyleName("action-button");
                                            listenButton.setDescription(rootUI.__(I18N_KEY_LISTEN_DESCRIPTION));
                                            listenButton.setIcon(new ThemeResource("images/voicemail_listen.png"));
                                            listenButton.addClickListener(new Button.ClickListener() {
                                                /**
                                                 * Generated serial version UID.
                                                 */
                                                private static final long serialVersionUID = -7026446473642265712L;

                                                @Override
                                                public void buttonClick(Button.ClickEvent event) {
                                                    listen(fplaybackVoicemail);
                                                }
                                            });
                                            listenButton.addStyleName("link");
                                            controlLayout.addComponent(listenButton);
                                            controlLayout.setComponentAlignment(listenButton, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(listenButton, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                        // Delete passes the whole selection set captured for this
                                        // bar to the confirmation dialog.
                                        if (showDeleteAction) {
                                            final Button deleteButton = new Button();
                                            deleteButton.setWidth("20px");
                                            deleteButton.setHeight("20px");
                                            deleteButton.addStyleName("action-button");
                                            deleteButton.setDescription(rootUI.__(I18N_KEY_DELETE_DESCRIPTION));
                                            deleteButton.setIcon(new ThemeResource("images/delete.png"));
                                            deleteButton.addClickListener(new Button.ClickListener() {
                                                /**
                                                 * Generated serial version UID.
                                                 */
                                                private static final long serialVersionUID = -7026446473642265712L;

                                                @Override
                                                public void buttonClick(Button.ClickEvent event) {
                                                    delete(voiceMails);
                                                }
                                            });
                                            deleteButton.addStyleName("link");
                                            controlLayout.addComponent(deleteButton);
                                            controlLayout.setComponentAlignment(deleteButton, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(deleteButton, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                        // Call back dials the caller's number, with the digits
                                        // extracted in callBack.
                                        if (voiceMails.size() == 1) {
                                            final Button callBackButton = new Button();
                                            callBackButton.setWidth("20px");
                                            callBackButton.setHeight("20px");
                                            callBackButton.addStyleName("action-button");
                                            callBackButton.setDescription(rootUI.__(I18N_KEY_CALL_BACK_DESCRIPTION));
                                            callBackButton.setIcon(new ThemeResource("images/call_back.png"));
                                            callBackButton.addClickListener(new Button.ClickListener() {
                                                /**
                                                 * Generated serial version UID.
                                                 */
                                                private static final long serialVersionUID = -7026446473642265712L;

                                                @Override
                                                public void buttonClick(Button.ClickEvent event) {
                                                    callBack(voiceMails.iterator().next());
                                                }
                                            });
                                            callBackButton.addStyleName("link");
                                            controlLayout.addComponent(callBackButton);
                                            controlLayout.setComponentAlignment(callBackButton, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(callBackButton, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                        // Forward opens the user picker window for the single
                                        // selected voicemail.
                                        if (voiceMails.size() == 1 && showForwardAction) {
                                            final Button forwardButton = new Button();
                                            forwardButton.setWidth("20px");
                                            forwardButton.setHeight("20px");
                                            forwardButton.addStyleName("action-button");
                                            forwardButton.setDescription(rootUI.__(I18N_KEY_FORWARD_DESCRIPTION));
                                            forwardButton.setIcon(new ThemeResource("images/forward.png"));
                                            forwardButton.addClickListener(new Button.ClickListener() {
                                                /**
                                                 * Generated serial version UID.
                                                 */
                                                private static final long serialVersionUID = -7026446473642265712L;

                                                @Override
                                                public void buttonClick(Button.ClickEvent event) {
                                                    forward(voiceMails.iterator().next());
                                                }
                                            });
                                            forwardButton.addStyleName("link");
                                            controlLayout.addComponent(forwardButton);
                                            controlLayout.setComponentAlignment(forwardButton, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(forwardButton, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                        // Move offers the other folders of the same box in a
                                        // context menu.
                                        if (voiceMails.size() == 1 && showMoveAction) {
                                            final Button moveButton = new Button();
                                            moveButton.setWidth("20px");
                                            moveButton.setHeight("20px");
                                            moveButton.addStyleName("action-button");
                                            moveButton.setDescription(rootUI.__(I18N_KEY_MOVE_DESCRIPTION));
                                            moveButton.setIcon(new ThemeResource("images/move.png"));
                                            moveButton.addClickListener(new Button.ClickListener() {
                                                /**
                                                 * Generated serial version UID.
                                                 */
                                                private static final long serialVersionUID = -7026446473642265712L;

                                                @Override
                                                public void buttonClick(final Button.ClickEvent event) {
                                                    final VoiceMail voiceMail = voiceMails.iterator().next();
                                                    // The menu is built on every click, so it lists the
                                                    // box's folders as they are at that moment.
                                                    final ContextMenu menu = new ContextMenu();
                                                    final List<VoiceMailFolder> folders
                                                    = new ArrayList<>(voiceMail.getVoiceMailFolder().getVoiceMailBox()
                                                            .getVoiceMailFolders().values());
                                                    // Folders are listed in VoiceMailFolder's natural
                                                    // order.
                                                    Collections.sort(folders);
                                                    for (final VoiceMailFolder voiceMailFolder : folders) {
                                                        // The voicemail's current folder is left out, since
                                                        // moving a voicemail into its own folder has no
                                                        // effect.
                                                        if (!voiceMailFolder.equals(voiceMail.getVoiceMailFolder())) {
                                                            final ContextMenu.ContextMenuItem item
                                                            = menu.addItem(getTabDisplayName(voiceMailFolder));
                                                            item.setData(voiceMailFolder);
                                                            item.addItemClickListener(new ContextMenu.ContextMenuItemClickListener() {
                                                                @Override
                                                                public void contextMenuItemClicked(ContextMenu.ContextMenuItemClickEvent event) {
                                                                    // The target folder is captured per menu item; the
                                                                    // voicemail is read from the captured selection when
                                                                    // the item is clicked.
                                                                    move(voiceMails.iterator().next(), voiceMailFolder);
                                                                }
                                                            });
                                                        }
                                                    }
                                                    // The menu is attached to the move button and opened
                                                    // at the click's browser coordinates.
                                                    menu.setAsContextMenuOf(moveButton);
                                                    menu.open(event.getClientX(),
                                                            event.getClientY());
                                                }
                                            });
                                            moveButton.addStyleName("link");
                                            controlLayout.addComponent(moveButton);
                                            controlLayout.setComponentAlignment(moveButton, Alignment.MIDDLE_RIGHT);
                                            if (!expandComponentAdded) {
                                                controlLayout.setExpandRatio(moveButton, 1.0f);
                                                expandComponentAdded = true;
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onException(Exception e) {
                                // On failure the error dialog is shown, and the bar keeps whatever
                                // the previous selection left in it.
                                rootUI.openErrorDialog("There was a problem playing your voicemail", e);
                            }
                        });
            } else {
                // A voicemail that has left the model or is pending deletion gets an empty, hidden
                // bar.
                controlLayout.setVisible(false);
                controlLayout.removeAllComponents();
            }
        }

    }

    @Override
    public boolean isMoving() {
        return this.moving;
    }

    /**
     * Only logs the change; the moving flag that attach and detach test is kept by the superclass.
     */
    @Override
    public void setMoving(boolean moving) {
        logger.debug("Setting moving to: {}", moving);
        super.setMoving(moving);
    }

    /* (non-Javadoc)
     * @see com.evleren.panel.client.dashboard.DashboardWidget#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * "voiceMailBox" changes come from extensions and are mapped to box add, remove or replace by
     * whether the old and new values are null; "read" changes come from voicemails and refresh
     * their row.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("voiceMailBox")) {
            if (event.getOldValue() == null
                    && event.getNewValue() != null) {
                addVoiceMailBox((VoiceMailBox) event.getNewValue());
            } else if (event.getOldValue() != null
                    && event.getNewValue() == null) {
                removeVoiceMailBox((VoiceMailBox) event.getOldValue());
            } else if (event.getOldValue() != null
                    && event.getNewValue() != null) {
                // Replacing a box removes the old box with all its folders and voicemails before
                // the new box is added, so nothing from the old box stays in the tree.
                removeVoiceMailBox((VoiceMailBox) event.getOldValue());
                addVoiceMailBox((VoiceMailBox) event.getNewValue());
            }
        } else if (event.getPropertyName().equals("read")) {
            // The event source is the VoiceMail whose read flag changed.
            setVoiceMailRead((VoiceMail) event.getSource());
        }
    }

    /**
     * Dispatches on the value's runtime type. ADD events go to the add methods, and any other
     * event type goes to the matching remove method.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        logger.debug("Collection change event: {}", event);
        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            if (event.getValue() instanceof VoiceMailBox) {
                addVoiceMailBox((VoiceMailBox) event.getValue());
            } else if (event.getValue() instanceof VoiceMailFolder) {
                addVoiceMailFolder((VoiceMailFolder) event.getValue());
            } else if (event.getValue() instanceof Extension) {
                addExtension((Extension) event.getValue());
            } else if (event.getValue() instanceof VoiceMail) {
                addVoicemail((VoiceMail) event.getValue());
            }
        } else if (event.getValue() instanceof VoiceMailBox) {
            removeVoiceMailBox((VoiceMailBox) event.getValue());
        } else if (event.getValue() instanceof VoiceMailFolder) {
            removeVoiceMailFolder((VoiceMailFolder) event.getValue());
        } else if (event.getValue() instanceof Extension) {
            removeExtension((Extension) event.getValue());
        } else if (event.getValue() instanceof VoiceMail) {
            removeVoicemail((VoiceMail) event.getValue());
        }
    }

    /**
     * Listen to the voicemail.
     *
     * @param voiceMail the voicemail.
     */
    private void listen(VoiceMail voiceMail) {
        // Without a default extension on the current user, only a notification is shown and no
        // request is sent.
        final Extension defualtExtension = ClientPbxUtilities.findDefaultExtension(this.currentUser);
        if (defualtExtension == null) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    rootUI.openNotification("No extensions are assigned to your user");
                }
            });
            return;
        }
        // The listen request names the user's default extension and the voicemail to play.
        final Request request = new VoiceMailListenRequest(this.currentUser,
                defualtExtension, voiceMail);
        // The UIRequest sets the target channel, the payload and the failure text; notifyOnSuccess
        // is false, so the null success message is not shown.
        rootUI.getModule(
                CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem playing your voicemail.";
                    }
                });
    }

    /**
     * Call a voicemail back.
     *
     * @param voiceMail the voicemail.
     */
    private void callBack(VoiceMail voiceMail) {
        final Extension defualtExtension = ClientPbxUtilities.findDefaultExtension(this.currentUser);
        if (defualtExtension == null) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    rootUI.openNotification("No extensions are assigned to your user");
                }
            });
            return;
        }
        // Everything except digits is stripped from the caller number, so "+1 (555) 010-2000"
        // becomes "15550102000".
        String filterValue = voiceMail.getCallerId().getNumber();
        filterValue = filterValue.replaceAll("[^0-9]", "");
        // The request dials the stripped number from the current user's default extension.
        final Request request = new OriginateToNumberRequest(this.currentUser,
                defualtExtension, filterValue);
        rootUI.getModule(
                CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem calling the number back.";
                    }
                });
    }

    /**
     * Move a voicemail to another folder.
     *
     * @param voiceMail the voicemail.
     */
    private void move(VoiceMail voiceMail, VoiceMailFolder voiceMailFolder) {
        // The move request names the voicemail and the target folder; the list updates when the
        // model sends the resulting folder changes.
        final Request request = new VoiceMailMoveRequest(this.currentUser, voiceMail, voiceMailFolder);
        rootUI.getModule(
                CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem moving your voicemail.";
                    }
                });
    }

    /**
     * Forward a voicemail to another user.
     *
     * @param voiceMail the voicemail.
     */
    private void forward(final VoiceMail voiceMail) {
        // The window reports the chosen users through its listener, and one forward request is
        // sent per user.
        final VoiceMailForwardWindow voiceMailForwardWindow = new VoiceMailForwardWindow(rootUI);
        voiceMailForwardWindow
                .setListener(new VoiceMailForwardWindow.IVoiceMailForwardWindowListener() {
                    @Override
                    public void usersSelected(final Set<User> users) {
                        // Each user is forwarded to their default extension. The first user
                        // without one shows a notification and ends the loop, so users after it in
                        // the set get no request.
                        for (final User user : users) {
                            final Extension defualtExtension = ClientPbxUtilities.findDefaultExtension(user);
                            if (defualtExtension == null) {
                                rootUI.access(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootUI.openNotification("No extensions are assigned to the selected user");
                                    }
                                });
                                return;
                            }
                            // The sender is the current widget user, and the target is the
                            // selected user's default extension.
                            final Request request = new VoiceMailForwardRequest(
                                    VoiceMailDashboardWidget.this.currentUser,
                                    voiceMail, defualtExtension);
                            rootUI.getModule(
                                    CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
                                        @Override
                                        public String getRequestId() {
                                            return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                                        }

                                        @Override
                                        public Request getRequest() {
                                            return request;
                                        }

                                        @Override
                                        public boolean notifyOnSuccess() {
                                            return false;
                                        }

                                        @Override
                                        public String getSuccessMessage() {
                                            return null;
                                        }

                                        @Override
                                        public String getErrorMessage() {
                                            return "There was a problem forwarding a voicemail.";
                                        }
                                    });
                        }
                    }
                });
        // The window is added inside rootUI.access because forward may be called from a click
        // handler or other code.
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                rootUI.addWindow(voiceMailForwardWindow);
            }

        });
    }

    /**
     * Delete a voicemail.
     *
     * @param voiceMail voice mail to delete
     */
    private void delete(final Set<VoiceMail> voiceMail) {
        // Example: three selected voicemails turn "[%num%]" in the message into "3".
        final String confirm = rootUI.__(I18N_KEY_DELETE_CONFIRMATION)
                .replace("[%num%]", Integer.toString(voiceMail.size()));
        ConfirmationDialog confirmationDialog = new ConfirmationDialog(rootUI, confirm);
        confirmationDialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void accepted() {
                // Runs only after the user confirms, and sends one delete request per voicemail
                // rather than one for the whole batch.
                for (final VoiceMail voicemailItem : voiceMail) {
                    logger.debug("Adding {} to the list of pending deleted voicemails. ", voicemailItem.getId());
                    // The voicemail is marked pending before its request goes out, so
                    // updateControlLayout stops offering it; removeVoicemail clears the mark when
                    // the model drops it.
                    toBeDeletedVoicemails.add(voicemailItem);
                    final Request request = new VoiceMailDeleteRequest(
                            VoiceMailDashboardWidget.this.currentUser, voicemailItem);
                    rootUI.getModule(
                            CoreServerRequestClientModule.class).asyncRequest(new PermissibleUIRequest() {
                                @Override
                                public String getRequestId() {
                                    return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                                }

                                @Override
                                public Request getRequest() {
                                    return request;
                                }

                                @Override
                                public boolean notifyOnSuccess() {
                                    return false;
                                }

                                @Override
                                public String getSuccessMessage() {
                                    return null;
                                }

                                @Override
                                public String getErrorMessage() {
                                    return rootUI.__(VoiceMailDashboardWidget.I18N_KEY_DELETE_GENERAL_ERROR);
                                }

                                @Override
                                public String getPermissionDeniedMessage() {
                                    return rootUI.__(VoiceMailDashboardWidget.I18N_KEY_DELETE_PERMISSION_DENIED);
                                }
                            });
                }
            }
        }
        );
        rootUI.access(new Runnable() {
            @Override
            public void run() {
                rootUI.addWindow(confirmationDialog);
            }
        });
    }

    /**
     * Toggle the read state of a voicemail.
     *
     * @param voiceMail the voicemail.
     */
    private void markReadUnread(VoiceMail voiceMail) {
        // The request asks for the opposite of the current flag: a read voicemail is sent false
        // and an unread one true. The icon changes when the model reports the new "read" value.
        final Request request = new VoiceMailMarkRequest(this.currentUser, voiceMail,
                !voiceMail.isRead());
        rootUI.getModule(
                CoreServerRequestClientModule.class).asyncRequest(new UIRequest() {
                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-" + rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem marking the voicemail as unread.";
                    }
                });
    }

    /**
     * Refresh the table row of a voicemail after its read state changed.
     *
     * @param voiceMail the voicemail.
     */
    private void setVoiceMailRead(final VoiceMail voiceMail) {
        // Only folders that allow read/unread are refreshed, matching where addVoicemail
        // registered the "read" listener.
        if (voiceMail.getVoiceMailFolder().isAllowReadUnread()) {
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    final Item item = voicemailContainer.getItem(voiceMail);
                    if (item != null) {
                        // Writes the caller name back unchanged. The property change makes the
                        // table repaint the row, so MarkCellStyleGenerator is asked again for the
                        // new read state.
                        item.getItemProperty("callerId.name")
                                .setValue(voiceMail.getCallerId().getName());
                    }
                }
            });
        }
    }

    /**
     * Deletes whatever set the table currently holds as its multi-select value.
     */
    @Override
    public void keyPressed(KeyAction.KeyActionEvent keyPressEvent) {
        final Set<VoiceMail> voicemails = (Set<VoiceMail>) this.table.getValue();
        delete(voicemails);
    }

    @Override
    public void columnReorder(Table.ColumnReorderEvent event) {
        // The column layout is stored under "tableConfig", the key that applyConfig reads back,
        // and the dashboard configuration is saved at once.
        this.configuration.put("tableConfig", Utilities.generateTableConfiguration(this.table));
        rootUI.getModule(DashboardClientModule.class).save();
    }

    @Override
    public void columnResize(Table.ColumnResizeEvent event) {
        // Same as columnReorder: a resize also regenerates and saves the whole table
        // configuration.
        this.configuration.put("tableConfig", Utilities.generateTableConfiguration(this.table));
        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Mark cell style generator. Used to mark unread voicemails.
     */
    private class MarkCellStyleGenerator implements Table.CellStyleGenerator {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Called for every cell. A row gets the "vm-read" style when its folder allows read/unread
         * and the voicemail is not read; every other row gets no style.
         */
        @Override
        public String getStyle(Table source, Object itemId, Object propertyId) {
            final VoiceMail voiceMail = (VoiceMail) itemId;
            if (voiceMail.getVoiceMailFolder().isAllowReadUnread() && !voiceMail.isRead()) {
                return "vm-read";
            }
            return null;
        }
    }

    /**
     * Table click listener. Used to listen to double click events.
     */
    private class TableClickListener implements ItemClickEvent.ItemClickListener {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void itemClick(ItemClickEvent event) {
            // A single click only changes the selection, while a double click sends a listen
            // request for that row.
            if (event.isDoubleClick()) {
                listen((VoiceMail) event.getItemId());
            }
        }
    }

    /**
     * Mark column generator. Used to add buttons to mark voicemails as read or unread.
     */
    private class MarkColumnGenerator implements Table.ColumnGenerator {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // A new button is made per cell, bound to that row's VoiceMail.
            return new MarkButton((VoiceMail) itemId);
        }
    }

    /**
     * Mark read/unread button.
     */
    private class MarkButton extends Button implements Button.ClickListener,
            PermissionService.PermissionListener, PropertyChangeListener {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 1L;
        /**
         * The assigned voicemail.
         */
        private final VoiceMail voicemail;

        /**
         * Create a mark read/unread button.
         *
         * @param voicemail the voicemail.
         */
        public MarkButton(VoiceMail voicemail) {
            this.voicemail = voicemail;
            setWidth("20px");
            setHeight("20px");
            // Initial visibility checks "voicemailMove" against the first extension of the
            // voicemail's box; update later checks the permission without a target.
            setVisible(rootUI
                    .getModule(PermissionsClientModule.class)
                    .can("voicemailMove", (LivePermissionTarget) voicemail.getVoiceMailFolder()
                            .getVoiceMailBox().getExtensions().values().iterator()
                            .next()));
            setDescription(rootUI.__("com_evleren_panel_client_pbx_dashboard_ui_"
                    + "VoiceMailFolderTable_MarkReadUnreadDescriptionLabel"));
            // The icon shows the state at creation and is replaced in update when "read" changes.
            setIcon(new ThemeResource("images/" + (voicemail.isRead()
                    ? "voicemail_read.png" : "voicemail_unread.png")));
            addClickListener(this);
            addStyleName("link");
        }

        @Override
        public void attach() {
            super.attach();
            // Listeners live only while the button is attached, and detach removes the same pair,
            // so recycled rows stop receiving events.
            this.voicemail.addPropertyChangeListener("read", this);
            permissions.addPermissionListener(currentUser, "voicemailMove", this);
        }

        @Override
        public void detach() {
            super.detach();
            this.voicemail.removePropertyChangeListener("read", this);
            permissions.removePermissionListener(currentUser, "voicemailMove", this);
        }

        private void update() {
            // Runs in rootUI.access because both triggers can arrive from model or permission
            // threads.
            rootUI.access(new Runnable() {
                @Override
                public void run() {
                    setVisible(rootUI
                            .getModule(PermissionsClientModule.class)
                            .can("voicemailMove"));
                    setIcon(new ThemeResource("images/" + (voicemail.isRead()
                            ? "voicemail_read.png" : "voicemail_unread.png")));
                }
            });
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }

        @Override
        public void permissionModified(User user, String permission,
                boolean allowed, LivePermissionTarget target) {
            update();
        }

        @Override
        public void buttonClick(ClickEvent event) {
            // Toggles the state through the server rather than locally; the icon follows the
            // model's change event.
            markReadUnread(voicemail);
        }
    }

    /**
     * Table format generator: table.
     */
    private class VoicemailTable extends Table {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = -7865733508819999411L;

        @Override
        protected String formatPropertyValue(Object rowId, Object colId,
                Property<?> property) {
            // Both formatters receive the row id, the whole VoiceMail, rather than the cell value,
            // because each combines two fields.
            if (colId.equals("timeStamp")) {
                return timeFormatter.format(rowId);
            } else if (colId.equals("callerId.name")) {
                return nameFormatter.format(rowId);
            }
            return super.formatPropertyValue(rowId, colId, property);
        }
    }

    /**
     * Time formatter.
     */
    private class TimeFormatter implements ITablePropertyFormatter {
        @Override
        public String format(Object obj) {
            final VoiceMail voiceMail = (VoiceMail) obj;
            // Medium date and time in the request locale, followed by the length in parentheses as
            // formatted by ClientPbxUtilities.formatTime.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.MEDIUM, rootUI.getRequest().getLocale())
                    .format(new Date(voiceMail.getTimeStamp()))
                    + " (" + ClientPbxUtilities.formatTime(voiceMail.getLength()) + ")";
        }
    }

    /**
     * Name and number formatter.
     */
    private static class NameAndNumberFormatter implements ITablePropertyFormatter {
        @Override
        public String format(Object obj) {
            final VoiceMail voiceMail = (VoiceMail) obj;
            return voiceMail.getCallerId().getName()
                    + " \u00ab" + voiceMail.getCallerId().getNumber() + "\u00bb";
        }
    }

    /**
     * Voice mail table filter.
     */
    private class VoicemailBoxFilter implements Container.Filter {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 3736922702340108723L;
        /**
         * The voice mail box.
         */
        private final VoiceMailBox box;

        /**
         * Create a voice mail box filter.
         *
         * @param box VoiceMailBox to filter on
         */
        public VoicemailBoxFilter(VoiceMailBox box) {
            this.box = box;
        }

        @Override
        public boolean passesFilter(Object itemId, Item item)
                throws UnsupportedOperationException {
            // A voicemail passes when its folder's box equals the selected box, so all folders of
            // that box are shown.
            return ((VoiceMail) itemId).getVoiceMailFolder().getVoiceMailBox()
                    .equals(this.box);
        }

        @Override
        public boolean appliesToProperty(Object propertyId) {
            // Returning true for every property tells the container that a change to any property
            // may affect this filter.
            return true;
        }
    }

    /**
     * Voice mail table filter.
     */
    private class VoicemailFolderFilter implements Container.Filter {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 4731741807288745359L;
        /**
         * The voice mail folder.
         */
        private final VoiceMailFolder folder;

        /**
         * Create a voice mail folder filter.
         *
         * @param folder VoiceMailFolder to filter on
         */
        public VoicemailFolderFilter(VoiceMailFolder folder) {
            this.folder = folder;
        }

        @Override
        public boolean passesFilter(Object itemId, Item item)
                throws UnsupportedOperationException {
            logger.debug("Checking passesFilter: {},{}", itemId, item);
            // Matches by folder equality, so two folders in different boxes that share a name
            // still stay apart.
            return ((VoiceMail) itemId).getVoiceMailFolder().equals(this.folder);
        }

        @Override
        public boolean appliesToProperty(Object propertyId) {
            return true;
        }
    }

    /**
     * Voice mail table filter.
     */
    private class VoicemailFolderNameFilter implements Container.Filter {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = -752131934894604932L;
        /**
         * The voice mail folder name to filter against
         */
        private final String folderName;

        /**
         * Create a voice mail folder filter.
         *
         * @param voiceMailFolderName voice mail folder name to filter on
         */
        public VoicemailFolderNameFilter(String voiceMailFolderName) {
            this.folderName = voiceMailFolderName;
        }

        @Override
        public boolean passesFilter(Object itemId, Item item)
                throws UnsupportedOperationException {
            // Matches the raw folder name, so folders with that name in every box pass; this backs
            // the group nodes under "all voicemails".
            return ((VoiceMail) itemId).getVoiceMailFolder().getName().equals(this.folderName);
        }

        @Override
        public boolean appliesToProperty(Object propertyId) {
            return true;
        }
    }

    /**
     * Voice mail selection listener.
     */
    private class VoicemailSelectionListener implements Property.ValueChangeListener {
        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Any change to the table selection rebuilds the action bar.
            updateControlLayout();
        }
    }

    /**
     * Button permission listener.
     */
    private class ButtonPermissionListener implements PermissionService.PermissionListener {
        /**
         * The permission arguments are ignored, and any change triggers a full rebuild of the
         * action bar. The work is handed to the task executor, then done inside rootUI.access.
         */
        @Override
        public void permissionModified(final User user, final String permission,
                final boolean allowed, LivePermissionTarget target) {
            taskExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    rootUI.access(new Runnable() {
                        @Override
                        public void run() {
                            updateControlLayout();
                        }
                    });
                }
            });
        }
    }

}
