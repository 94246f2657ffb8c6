/*
 * Shows the agents of one queue as a live, sortable Vaadin table with one row per agent and
 * per-row action buttons. setQueue attaches the panel to a queue: each Agent gets a
 * QueueAgentWrapper bean in the container and an AgentGeneratedComponentTracker holding that row's
 * status label, talk timer and buttons. Agent, statistic, extension-state and permission listeners
 * all lead into updateAgent and updateButtonVisibility. These compare freshly derived values with
 * the wrapper's cached ones and push only the changed columns before re-sorting. Each distinct
 * extension gets one watcher and one set of permission subscriptions, however many agents share
 * it. Button clicks and drops become asynchronous requests to the core server.
 */
package com.evleren.panel.client.pbx.dashboard.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Table;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.ExtensionStateWatcher;
import com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.ExtendedCallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.request.callsegment.ToggleRecordRequest;
import com.evleren.panel.lib.pbx.request.device.DeviceDNDRequest;
import com.evleren.panel.lib.pbx.request.originate.BargeOriginateRequest;
import com.evleren.panel.lib.pbx.request.originate.OriginateToVoiceMailRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToVoiceMailRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As the table's DropHandler, the panel takes call segments dropped onto an agent row and
 * transfers them to that agent's extension. ExpandableComponent supplies searchFieldLayout,
 * setInnerComponent, setCaptionText and the onFilter hook that the panel overrides.
 */
public class QueueAgentPanel extends ExpandableComponent implements DropHandler {
    private static final long serialVersionUID = -5379912690842413272L;
    private static final Logger logger = LoggerFactory.getLogger(QueueAgentPanel.class);
    private static final String I18N_KEY_FILTERED_LABEL = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.FilteredLabel";
    private static final String I18N_KEY_AGENTS_TITLE = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.AgentsTitle";
    private static final String I18N_KEY_ACTIONS_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.actions_col_label";
    private static final String I18N_KEY_PENALTY_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.penalty_col_label";
    private static final String I18N_KEY_LASTCALL_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.lastcall_col_label";
    private static final String I18N_KEY_CALLSTAKEN_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.callstaken_col_label";
    private static final String I18N_KEY_AGENTSTATUS_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.agentstatus_col_label";
    private static final String I18N_KEY_AGENTNAME_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.agentname_col_label";
    private static final String I18N_KEY_TALKINGTIME_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.talkingtime_col_label";
    private static final String I18N_KEY_TALKINGTO_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.talkingto_col_label";
    private static final String I18N_KEY_NAME_COL_LABEL = "com.evleren.panel.client.pbx.dashboard.queueagents.name_col_label";
    private static final String I18N_KEY_PAUSE_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.queueagents.pause_button_desc";
    private static final String I18N_KEY_UNPAUSE_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.queueagents.unpause_button_desc";
    private static final String I18N_KEY_LOGOUT_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.queueagents.logout_button_desc";
    private static final String I18N_KEY_PENALTY_BUTTON_DESC = "com.evleren.panel.client.pbx.dashboard.queueagents.penalty_button_desc";
    private static final String I18N_KEY_BARGE_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.BargeDescription";
    private static final String I18N_KEY_RECORD_ON_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.RecordOnDescription";
    private static final String I18N_KEY_RECORD_OFF_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.RecordOffDescription";
    private static final String I18N_KEY_DND_ON_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.DNDOnDescription";
    private static final String I18N_KEY_DND_OFF_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.DNDOffDescription";
    private static final String I18N_KEY_VOICEMAIL_DESC = "com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel.VoicemailDescription";
    public static final String NAME = "com.evleren.panel.client.pbx.dashboard.QueueAgentsDashboardWidget";
    private static final ThemeResource pauseOnImage = new ThemeResource("images/pause_on.png");
    private static final ThemeResource pauseOffImage = new ThemeResource("images/pause_off.png");
    private static final ThemeResource peanltyImage = new ThemeResource("images/penalty.png");
    private static final ThemeResource logoutImage = new ThemeResource("images/delete.png");
    private static final ThemeResource bargeImage = new ThemeResource("images/barge.png");
    private static final ThemeResource voicemailImage = new ThemeResource(
            "images/voicemail.png");
    private static final ThemeResource recordOffImage = new ThemeResource(
            "images/record_off.png");
    private static final ThemeResource recordOnImage = new ThemeResource("images/record_on.png");
    private static final ThemeResource dndOffImage = new ThemeResource("images/dnd.png");
    private static final ThemeResource dndOnImage = new ThemeResource("images/dnd_on.png");
    /**
     * Shared permission target passed in agentPause, agentSetPenalty and agentLogin checks for
     * agents with no extension, and used for the queue-level listener registrations in setQueue.
     * QueueButtonPermissionListener spots it with ==, so the add and the remove must both use this
     * one instance.
     */
    private static final LivePermissionTarget fauxPermissionTarget = new LivePermissionTarget() {
        @Override
        public String getPermissionId() {
            return "";
        }
    };
    private final ClientRootUI rootUI;
    private final User currentUser;
    private final PermissionsClientModule permissions;
    private final QueueDashboardWidget parent;
    /**
     * The queue shown now, or null before the first setQueue or after setQueue(null). Permission
     * checks and agent requests read it when they run.
     */
    private Queue queue;
    private final Table table;
    private final AgentExtensionLoginButton agentExtensionLoginButton;
    /**
     * Item ids are the wrapper objects themselves. QueueAgentWrapper does not override equals, so
     * rows, trackers and map entries are matched by identity. Bean properties such as name,
     * talkingTo and penalty back the plain table columns.
     */
    private final BeanItemContainer<QueueAgentWrapper> data;
    /**
     * Holds one watcher per distinct extension used by any agent in the panel, even when several
     * agents share it. Its key set also answers isExtensionLoggedIn.
     */
    private final ConcurrentMap<Extension, AgentExtensionWatcher> agentExtensionWatchers = new BPConcurrentHashMap<Extension, AgentExtensionWatcher>();
    /**
     * Agent to row bean. An entry is added at the start of addAgent and removed at the end of
     * removeAgent. While it is missing, updateAgent and the listeners find no wrapper for the
     * agent.
     */
    private final Map<Agent, QueueAgentWrapper> queueAgentWrappers = new BPConcurrentHashMap<Agent, QueueAgentWrapper>();
    /**
     * Filled inside a rootUI.access task in addAgent, so it can lag behind queueAgentWrappers.
     * updateAgent and updateButtonVisibility therefore return early when a tracker is missing.
     */
    private final Map<QueueAgentWrapper, AgentGeneratedComponentTracker> agentGeneratedComponentTrackers = new BPConcurrentHashMap<QueueAgentWrapper, AgentGeneratedComponentTracker>();
    private final QueueButtonPermissionListener queueButtonPermissionListener = new QueueButtonPermissionListener();
    private final AgentCollectionListener agentCollectionListener = new AgentCollectionListener();
    private final AgentPropertyListener agentPropertyListener = new AgentPropertyListener();
    private final AgentStatisticPropertyListener agentStatisticPropertyListener = new AgentStatisticPropertyListener();
    /**
     * Set by onFilter when the filter text is non-empty; updateHeaderLabel reads it to add the
     * filtered suffix to the caption.
     */
    private boolean filtered = false;
    /**
     * Setup order matters here. The container is attached before the generated columns and
     * setVisibleColumns, because the table only accepts visible column ids that are container
     * properties or generated columns. The header array is matched to the visible column ids by
     * position, and the first header is empty because it sits over the status icon.
     */
    public QueueAgentPanel(final ClientRootUI rootUI, final QueueDashboardWidget parent) {
        super(rootUI, true);
        this.rootUI = rootUI;

        this.parent = parent;
        addStyleName("queue-section");
        addStyleName("queue-agent-component");
        this.currentUser = rootUI.getCurrentUser();
        this.permissions = rootUI.getModule(PermissionsClientModule.class);
        this.agentExtensionLoginButton = new AgentExtensionLoginButton(rootUI, this);
        // Index 0 puts the agent extension login button before anything else already in the search
        // field layout.
        searchFieldLayout.addComponent(this.agentExtensionLoginButton, 0);
        this.data = new BeanItemContainer<QueueAgentWrapper>(QueueAgentWrapper.class);
        this.table = new AgentTable();
        this.table.setSizeFull();
        this.table.setImmediate(true);
        this.table.setSelectable(false);
        this.table.setMultiSelect(false);
        this.table.setColumnReorderingAllowed(true);
        this.table.setColumnCollapsingAllowed(true);
        this.table.addStyleName("borderless");
        // Rows can be dragged out, and AgentTransferable decides what they carry. Drops onto this
        // table are handled by drop() and screened by ClassTypeCriterion.
        this.table.setDragMode(Table.TableDragMode.ROW);
        this.table.setDropHandler(this);
        this.table.addStyleName("no-vertical-drag-hints");
        this.table.addStyleName("no-horizontal-drag-hints");
        this.table.setContainerDataSource(this.data);
        this.table.addGeneratedColumn("callState", new CallStateColumnGenerator());
        this.table.addGeneratedColumn("talkTime", new TalkTimeColumnGenerator());
        this.table.addGeneratedColumn("actions", new ActionColumnGenerator());
        // callState, talkTime and actions are generated columns. callState and talkTime are also
        // wrapper properties, and updateAgent writes those properties so the table can re-sort.
        // The other seven columns show wrapper bean properties directly.
        this.table.setVisibleColumns(new Object[] {"callState", "name", "talkingTo", "talkTime",
                "agentName", "agentState", "callsTaken", "lastCallTime", "penalty", "actions"});
        this.table.setColumnHeaders(new String[] {"",
                rootUI.__(I18N_KEY_NAME_COL_LABEL),
                rootUI.__(I18N_KEY_TALKINGTO_COL_LABEL),
                rootUI.__(I18N_KEY_TALKINGTIME_COL_LABEL),
                rootUI.__(I18N_KEY_AGENTNAME_COL_LABEL),
                rootUI.__(I18N_KEY_AGENTSTATUS_COL_LABEL),
                rootUI.__(I18N_KEY_CALLSTAKEN_COL_LABEL),
                rootUI.__(I18N_KEY_LASTCALL_COL_LABEL),
                rootUI.__(I18N_KEY_PENALTY_COL_LABEL),
                rootUI.__(I18N_KEY_ACTIONS_COL_LABEL)});
        this.table.setColumnWidth("callState", 20);
        this.table.setColumnWidth("actions", 180);
        // Five secondary columns start collapsed. Column collapsing is allowed, so users can open
        // them from the table's column menu.
        this.table.setColumnCollapsed("agentName", true);
        this.table.setColumnCollapsed("agentState", true);
        this.table.setColumnCollapsed("callsTaken", true);
        this.table.setColumnCollapsed("lastCallTime", true);
        this.table.setColumnCollapsed("penalty", true);
        this.setInnerComponent(this.table);
        // Sets the initial caption. filtered is still false at this point, so the caption is just
        // the agents title.
        this.updateHeaderLabel();
    }

    /**
     * The login button's visibility is recomputed whenever the panel is attached, using the
     * permissions and extension count current at that moment.
     */
    @Override
    public void attach() {
        super.attach();

        this.updateExtensionLoginButtonVisibility();
    }

    public QueueDashboardWidget getParentQueueDashboardWidget() {
        return this.parent;
    }

    public Table getTable() {
        return this.table;
    }

    public Queue getQueue() {
        return this.queue;
    }

    /**
     * True when at least one agent shown in this panel currently uses the extension. The answer
     * comes from the watcher map, which addExtension and removeExtension keep in step with the
     * agents' extensions.
     */
    public boolean isExtensionLoggedIn(final Extension extension) {
        return this.agentExtensionWatchers.containsKey(extension);
    }

    /**
     * Any earlier filter is replaced, never stacked. An empty text still installs an AgentFilter;
     * every row passes it, because contains("") is true, and filtered stays false, so no suffix is
     * shown.
     */
    @Override
    protected void onFilter(final String filterText) {
        this.data.removeAllContainerFilters();
        final AgentFilter filter = new AgentFilter(filterText);
        this.data.addContainerFilter(filter);
        this.filtered = !filterText.isEmpty();

        this.updateHeaderLabel();
    }

    /**
     * Only a dropped CallSegment leads to a request: a transfer of that call to the extension of
     * the agent under the cursor. Other dropped objects are ignored without a message. Exceptions
     * from reading the drop data or sending the request are logged and shown in an error dialog.
     */
    @Override
    public void drop(final DragAndDropEvent event) {
        final Object object = Utilities.getDataFromDragAndDropEvent(event);
        final AbstractSelect.AbstractSelectTargetDetails details = (AbstractSelect.AbstractSelectTargetDetails) event
                .getTargetDetails();
        final Object dropOnItem = details.getItemIdOver();

        // The id is null when the drop lands outside any row, for example below the last row.
        if (dropOnItem == null) {
            return;
        }
        
        // The item id is a QueueAgentWrapper because the container holds only wrappers. An agent
        // with no extension has nowhere to transfer to, hence the check that follows.
        final Extension extension = ((QueueAgentWrapper) dropOnItem).getAgent().getExtension();

        if (extension == null) {
            return;
        }

        try {
            if (object instanceof CallSegment) {
                final Request request = new TransferToExtensionRequest(this.currentUser,
                        (CallSegment) object, extension, false);
                // Uses the same asynchronous request form as the other actions in this class. No
                // success notice is shown and only a failure reports the error text. The request
                // id includes the current core server's id, so requests go to the server the UI is
                // connected to now.
                this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                        new UIRequest() {
                            @Override
                            public boolean notifyOnSuccess() {
                                return false;
                            }

                            @Override
                            public String getSuccessMessage() {
                                return null;
                            }

                            @Override
                            public String getRequestId() {
                                return "com.evleren.panel.server.core.pbx.action-"
                                        + QueueAgentPanel.this.rootUI.getCurrentCoreServer()
                                                .getId();
                            }

                            @Override
                            public Request getRequest() {
                                return request;
                            }

                            @Override
                            public String getErrorMessage() {
                                return "There was a problem transferring call.";
                            }
                        });
            }
        } catch (final Exception e) {
            QueueAgentPanel.logger.error("Failed to handle drop event", e);
            this.rootUI.openErrorDialog("Failed to handle drop event", e);
        }
    }

    /**
     * A new ClassTypeCriterion is returned on each call. Its check runs on the server for each
     * drag over the table.
     */
    @Override
    public AcceptCriterion getAcceptCriterion() {
        return new ClassTypeCriterion();
    }

    /**
     * Detaches from the old queue before attaching the new one. Each listener is removed with the
     * same key, listener and target it was added with, and every old agent goes through
     * removeAgent, which releases extensions and statistic listeners. Passing null leaves an empty
     * table. Afterwards the table is re-sorted and the caption, the login button's visibility and
     * its extension filter are refreshed.
     */
    public void setQueue(final Queue queue) {
        if (this.queue != null) {
            this.permissions.removePermissionListener(this.currentUser, "agentLogin",
                    this.queueButtonPermissionListener, this.queue);
            this.permissions.removePermissionListener(this.currentUser, "agentSetPenalty",
                    this.queueButtonPermissionListener, QueueAgentPanel.fauxPermissionTarget);
            this.permissions.removePermissionListener(this.currentUser, "agentPause",
                    this.queueButtonPermissionListener, QueueAgentPanel.fauxPermissionTarget);
            this.queue.removeCollectionChangeListener("agent", this.agentCollectionListener);

            // Removes whatever agents the old queue lists at this point. The collection listener
            // was removed just before, so no further add or remove events arrive from that queue.
            for (final Agent agent : this.queue.getAgents()) {
                this.removeAgent(agent);
            }
        }

        this.queue = queue;

        if (queue != null) {
            // Agents are added before the permission and collection listeners are registered, so
            // rows exist before any callback can ask for them.
            for (final Agent agent : queue.getAgents()) {
                this.addAgent(agent);
            }

            this.permissions.addPermissionListener(this.currentUser, "agentLogin",
                    this.queueButtonPermissionListener, this.queue);
            this.permissions.addPermissionListener(this.currentUser, "agentSetPenalty",
                    this.queueButtonPermissionListener, QueueAgentPanel.fauxPermissionTarget);
            this.permissions.addPermissionListener(this.currentUser, "agentPause",
                    this.queueButtonPermissionListener, QueueAgentPanel.fauxPermissionTarget);
            queue.addCollectionChangeListener("agent", this.agentCollectionListener);
        }

        // One sort after all rows have been queued, instead of one per agent as in
        // AgentCollectionListener.
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                QueueAgentPanel.this.table.sort();
            }
        });
        this.updateHeaderLabel();
        this.updateExtensionLoginButtonVisibility();
        this.agentExtensionLoginButton.filter();
    }

    /**
     * The map entry is made at once, but the tracker and the container item are created in a
     * rootUI.access task. The tracker must be stored before data.addItem, because adding the item
     * can make the table run the column generators, and they read the tracker without a null
     * check. Statistics and the extension are then subscribed. addExtension ignores an extension
     * that is already watched. The agent's own property listener is registered last.
     */
    private void addAgent(final Agent agent) {
        QueueAgentPanel.logger.debug("Adding agent {} to table", agent);
        final QueueAgentWrapper wrapper = new QueueAgentWrapper(agent);
        
        this.queueAgentWrappers.put(agent, wrapper);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                final AgentGeneratedComponentTracker tracker = new AgentGeneratedComponentTracker(wrapper);
                QueueAgentPanel.this.agentGeneratedComponentTrackers.put(wrapper, tracker);
                QueueAgentPanel.this.data.addItem(wrapper);
            }
        });

        for (final Statistic<?> statistic : agent.getStatistics()) {
            this.addAgentStatistic(statistic);
        }

        if (agent.getExtension() != null) {
            this.addExtension(agent.getExtension());
        }

        agent.addPropertyChangeListener(this.agentPropertyListener);
    }

    /**
     * Undoes addAgent in roughly reverse order. The extension is released only if no other agent
     * in this panel uses it. For example, if agents A and B share extension 201, removing A keeps
     * the watcher and removing B then releases it. The wrapper is captured first because the map
     * entry is removed last.
     */
    private void removeAgent(final Agent agent) {
        QueueAgentPanel.logger.debug("Removing agent {} from table", agent);
        final QueueAgentWrapper wrapper = this.queueAgentWrappers.get(agent);

        agent.removePropertyChangeListener(this.agentPropertyListener);

        if ((agent.getExtension() != null)
                && !this.isExtensionUsedByOtherAgent(agent.getExtension(), agent)) {
            this.removeExtension(agent.getExtension());
        }

        for (final Statistic<?> statistic : agent.getStatistics()) {
            this.removeAgentStatistic(statistic);
        }

        // Removes the container item and the tracker together, in the same UI task, so the
        // generators never see a row without its tracker.
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                QueueAgentPanel.this.data.removeItem(wrapper);
                QueueAgentPanel.this.agentGeneratedComponentTrackers.remove(wrapper);
            }
        });
        // After this, updateAgent and the listeners no longer find a wrapper for the agent and do
        // nothing for it.
        this.queueAgentWrappers.remove(agent);
    }

    private void addAgentStatistic(final Statistic<?> statistic) {
        QueueAgentPanel.logger.debug("Adding agent statistic {}", statistic);
        // Only changes to the statistic's value property are forwarded, and the same property name
        // must be used in removeAgentStatistic.
        statistic.addPropertyChangeListener("value", this.agentStatisticPropertyListener);
    }

    private void removeAgentStatistic(final Statistic<?> statistic) {
        QueueAgentPanel.logger.debug("Removing agent statistic {}", statistic);
        statistic.removePropertyChangeListener("value", this.agentStatisticPropertyListener);
    }

    /**
     * Synchronized with removeExtension so that registering and releasing an extension cannot
     * overlap. A watcher is built on every call, but only the call whose putIfAbsent succeeds runs
     * init and subscribes the eight per-extension permission keys. A second agent with the same
     * extension just drops its unused watcher. The login button is told about the extension and
     * its visibility is rechecked.
     */
    private synchronized void addExtension(final Extension extension) {
        final AgentExtensionWatcher watcher = new AgentExtensionWatcher(extension);

        if (this.agentExtensionWatchers.putIfAbsent(extension, watcher) == null) {
            QueueAgentPanel.logger.debug("Adding extension {}", extension);
            watcher.init();

            this.permissions.addPermissionListener(this.currentUser, "agentLogin",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "agentPause",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "agentSetPenalty",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "callBarge",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "callRecord",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "extensionSetDnd",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "voicemailOriginateTo",
                    this.queueButtonPermissionListener, extension);
            this.permissions.addPermissionListener(this.currentUser, "voicemailTransferTo",
                    this.queueButtonPermissionListener, extension);
            this.agentExtensionLoginButton.updateExtensionVisibility(extension);
            this.updateExtensionLoginButtonVisibility();
        }
    }

    /**
     * Mirrors addExtension with the same eight permission keys, then destroys the watcher so it
     * stops sending updates. It does nothing when the extension is not watched. Callers decide
     * first whether another agent still needs the extension.
     */
    private synchronized void removeExtension(final Extension extension) {
        final AgentExtensionWatcher watcher = this.agentExtensionWatchers.remove(extension);

        if (watcher != null) {
            QueueAgentPanel.logger.debug("Removing extension {}", extension);
            this.permissions.removePermissionListener(this.currentUser, "agentLogin",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "agentPause",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "agentSetPenalty",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "callBarge",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "callRecord",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "extensionSetDnd",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "voicemailOriginateTo",
                    this.queueButtonPermissionListener, extension);
            this.permissions.removePermissionListener(this.currentUser, "voicemailTransferTo",
                    this.queueButtonPermissionListener, extension);
            watcher.destroy();
            this.agentExtensionLoginButton.updateExtensionVisibility(extension);
            this.updateExtensionLoginButtonVisibility();
        }
    }

    private void updateHeaderLabel() {
        // The suffix is built outside the UI task and captured, so the caption matches the filter
        // state at the time of the call. Example: a filtered view gets the title followed by a
        // space and the filtered label in parentheses.
        final String filteredAddon = this.filtered ? new StringBuilder(" (").append(
                this.rootUI.__(I18N_KEY_FILTERED_LABEL)).append(")").toString() : "";

        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                QueueAgentPanel.this.setCaptionText(new StringBuilder(String.valueOf(QueueAgentPanel.this.rootUI
                        .__(I18N_KEY_AGENTS_TITLE))).append(filteredAddon).toString());
            }
        });
    }

    /**
     * All three conditions are read inside the UI task, so they reflect the queue, permissions and
     * extension count when the task runs. The button is hidden if there is no queue, if agentLogin
     * is denied on the queue, or if the login button lists no extensions.
     */
    private void updateExtensionLoginButtonVisibility() {
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                final boolean visible = (QueueAgentPanel.this.queue != null)
                        && QueueAgentPanel.this.permissions.can("agentLogin",
                                QueueAgentPanel.this.queue)
                        && (QueueAgentPanel.this.agentExtensionLoginButton.getExtensionCount() > 0);
                QueueAgentPanel.this.agentExtensionLoginButton
                        .setVisible(visible);
            }
        });
    }

    /**
     * The requested pause state is the opposite of the agent's state at click time. The button
     * icon is not changed here; it changes when the agent's paused property event reaches
     * AgentPropertyListener.
     */
    private void togglePause(final Agent agent) {
        final Request request = new QueueAgentPauseRequest(this.currentUser, this.queue, agent,
                !agent.isPaused());
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem pausing the agent.";
                    }
                });
    }

    private void setPenalty(final Agent agent) {
        // Copies the queue into a local before queueing the dialog, so the dialog gets the queue
        // current at click time even if setQueue runs before the task.
        final Queue queue = this.queue;
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                QueueAgentPanel.this.rootUI.addWindow(new AgentPenaltyDialog(
                        QueueAgentPanel.this.rootUI, queue, agent));
            }
        });
    }

    /**
     * Logs the agent out of the queue shown now. The logout button is only made visible for
     * dynamic agents with agentLogin rights on both the extension and the queue.
     */
    private void logoutAgent(final Agent agent) {
        final Request request = new QueueAgentLogoutRequest(this.currentUser, this.queue, agent);
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem logging out the agent.";
                    }
                });
    }

    /**
     * A barge needs both the agent's most active call segment and a default extension for the
     * current user. If either is missing, nothing is sent and no message is shown.
     */
    private void bargeAgent(final Agent agent) {
        final CallSegment callSegment = QueueAgentPanel.getCurrentAgentMostActiveCallSegment(agent);

        if (callSegment == null) {
            return;
        }

        final Extension sourceExtension = ClientPbxUtilities.findDefaultExtension(this.currentUser);

        if (sourceExtension == null) {
            return;
        }

        final Request request = new BargeOriginateRequest(this.currentUser, sourceExtension,
                callSegment);
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem creating the barge.";
                    }
                });
    }

    /**
     * Sends a toggle for the agent's most active call segment, not an explicit on or off. It does
     * nothing if the agent has no active call.
     */
    private void recordAgent(final Agent agent) {
        final CallSegment callSegment = QueueAgentPanel.getCurrentAgentMostActiveCallSegment(agent);

        if (callSegment == null) {
            return;
        }

        final Request request = new ToggleRecordRequest(this.currentUser, callSegment);
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem recording the call.";
                    }
                });
    }

    /**
     * Acts only on the first device of the extension's device collection and requests the opposite
     * of that device's DND state. Example: an extension with two devices whose first has DND on
     * gets a request to turn DND off on that first device only. Agents with no extension or no
     * devices are skipped without a message.
     */
    private void toggleDNDOnAgent(final Agent agent) {
        final Extension extension = agent.getExtension();

        if (extension == null) {
            return;
        }

        if (extension.getDevices().values().isEmpty()) {
            return;
        }

        final Device device = extension.getDevices().iterator().next();
        final Request request = new DeviceDNDRequest(this.currentUser, device,
                !device.isDoNotDisturb());
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem setting DND state on the agent.";
                    }
                });
    }

    /**
     * Starts a call from the current user's default extension to the agent's voicemail box. It is
     * a no-op when either extension is missing. This is the voicemail button's click action;
     * dropping a call on the button goes through transferToVoicemail instead.
     */
    private void originateToVoicemail(final Agent agent) {
        final Extension sourceExtension = ClientPbxUtilities.findDefaultExtension(this.currentUser);

        if (sourceExtension == null) {
            return;
        }

        final Extension agentExtension = agent.getExtension();

        if (agentExtension == null) {
            return;
        }

        final Request request = new OriginateToVoiceMailRequest(this.currentUser, sourceExtension,
                agentExtension);
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem originating a call to the agent's voicemail box.";
                    }
                });
    }

    /**
     * Called when a call segment is dropped on the voicemail button through
     * VoicemailDragAndDropWrapper. The dropped call is sent to the agent's voicemail box.
     */
    private void transferToVoicemail(final Agent agent, final CallSegment callSegment) {
        final Extension agentExtension = agent.getExtension();

        if (agentExtension == null) {
            return;
        }

        final Request request = new TransferToVoiceMailRequest(this.currentUser, callSegment,
                agentExtension);
        this.rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
                new UIRequest() {
                    @Override
                    public boolean notifyOnSuccess() {
                        return false;
                    }

                    @Override
                    public String getSuccessMessage() {
                        return null;
                    }

                    @Override
                    public String getRequestId() {
                        return "com.evleren.panel.server.core.pbx.action-"
                                + QueueAgentPanel.this.rootUI.getCurrentCoreServer().getId();
                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public String getErrorMessage() {
                        return "There was a problem tranfering the call to the agent's voicemail box.";
                    }
                });
    }

    /**
     * The icon shows the current state and the description names what a click will do: when
     * paused, the pause-on icon is shown with the unpause description. agent.isPaused() is read
     * inside the UI task, so the newest state is used.
     */
    private void updatePauseButton(final Button button, final Agent agent) {
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                if (agent.isPaused()) {
                    button.setIcon(QueueAgentPanel.pauseOnImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(I18N_KEY_UNPAUSE_BUTTON_DESC));
                } else {
                    button.setIcon(QueueAgentPanel.pauseOffImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(I18N_KEY_PAUSE_BUTTON_DESC));
                }
            }
        });
    }

    /**
     * The DND state comes from the first device only and is read on the calling thread, then
     * passed into the task through the final copy. When DND is on, the on icon is paired with the
     * DND_OFF description, because a click turns it off.
     */
    private void updateDNDButton(final Button button, final Agent agent) {
        boolean dndOn = false;
        final Extension extension = agent.getExtension();

        if ((extension != null) && !extension.getDevices().values().isEmpty()) {
            final Device device = extension.getDevices().iterator().next();
            dndOn = device.isDoNotDisturb();
        }

        final boolean fdndOn = dndOn;
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                if (fdndOn) {
                    button.setIcon(QueueAgentPanel.dndOnImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(QueueAgentPanel.I18N_KEY_DND_OFF_DESC));
                } else {
                    button.setIcon(QueueAgentPanel.dndOffImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(QueueAgentPanel.I18N_KEY_DND_ON_DESC));
                }
            }
        });
    }

    /**
     * Recording is shown as on only when the agent has an active call segment that is recording;
     * with no call the off icon is shown. As with DND, the description names the action a click
     * would take.
     */
    private void updateRecordButton(final Button button, final Agent agent) {
        boolean recordOn = false;
        final CallSegment callSegment = QueueAgentPanel.getCurrentAgentMostActiveCallSegment(agent);

        if (callSegment != null) {
            recordOn = callSegment.isRecording();
        }

        final boolean frecordOn = recordOn;
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                if (frecordOn) {
                    button.setIcon(QueueAgentPanel.recordOnImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(QueueAgentPanel.I18N_KEY_RECORD_OFF_DESC));
                } else {
                    button.setIcon(QueueAgentPanel.recordOffImage);
                    button.setDescription(QueueAgentPanel.this.rootUI
                            .__(QueueAgentPanel.I18N_KEY_RECORD_ON_DESC));
                }
            }
        });
    }

    /**
     * With no extension the label's style is cleared. Otherwise the most active state is shown
     * only when the user may view the extension, or when the state is UNREGISTERED. The
     * UNREGISTERED state is shown even without the extensionView permission.
     */
    private void updateCallStatusLabel(final Label label, final Agent agent) {
        final Extension extension = agent.getExtension();
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                if (extension == null) {
                    ClientPbxUtilities.clearStyle(label);
                } else {
                    ClientPbxUtilities.updateStyleNames(label,
                            ClientPbxUtilities.getMostActiveState(extension));
                    final ClientPbxUtilities.CallSegmentState state = ClientPbxUtilities.getMostActiveState(extension);
                    if (QueueAgentPanel.this.permissions.can("extensionView", extension)
                            || (state == ClientPbxUtilities.CallSegmentState.UNREGISTERED)) {
                        ClientPbxUtilities.updateStyleNames(label, state);
                    } else {
                        ClientPbxUtilities.clearStyle(label);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the talk-time cell: one task empties the layout, and a second, queued after it,
     * adds a fresh TimerLabel starting at the segment's last timer event time. An agent with no
     * extension counts as allowed, but it also has no call segment, so no timer is added.
     */
    private void updateTalkTimeLayout(final Layout layout, final Agent agent) {
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                layout.removeAllComponents();
            }
        });
        final boolean viewCallAllowed = (agent.getExtension() != null) ? this.permissions.can(
                "extensionViewCalls",
                agent.getExtension()) : true;
        final CallSegment mostActiveCallSegment = QueueAgentPanel
                .getCurrentAgentMostActiveCallSegment(agent);

        if ((mostActiveCallSegment != null) && viewCallAllowed) {
            this.rootUI.access(new Runnable() {
                @Override
                public void run() {
                    final TimerLabel timerLabel = new TimerLabel();
                    layout.addComponent(timerLabel);
                    timerLabel.setStartTime(mostActiveCallSegment.getLastTimerEventTime());
                }
            });
        }
    }

    /**
     * Returns null when the agent has no extension. Otherwise ClientPbxUtilities picks the
     * extension's most active call segment.
     */
    private static CallSegment getCurrentAgentMostActiveCallSegment(final Agent agent) {
        final Extension extension = agent.getExtension();

        if (extension == null) {
            return null;
        }

        return ClientPbxUtilities.getMostActiveCallSegment(agent.getExtension());
    }

    /**
     * Returns -1 when there is no extension, otherwise the ordinal of the most active state.
     * Because this integer is what the callState column sorts on, the order of the
     * CallSegmentState constants sets the row order when sorting by that column.
     */
    private int getCurrentAgentMostActiveCallState(final Agent agent) {
        final Extension extension = agent.getExtension();

        if (extension == null) {
            return -1;
        }

        return ClientPbxUtilities.getMostActiveState(extension).ordinal();
    }

    /**
     * Builds the display name followed by the extension number in guillemets, for example
     * "Reception «201»". The result is empty when there is no extension, and AgentFilter searches
     * this text.
     */
    private static String getCurrentName(final Agent agent) {
        final Extension extension = agent.getExtension();

        if (extension == null) {
            return "";
        }

        return new StringBuilder().append(extension.getDisplayName()).append(" «")
                .append(extension.getExtensionNumber()).append("»").toString();
    }

    /**
     * Returns the caller ID name followed by the number in guillemets, or the name alone when the
     * number text is empty. It returns an empty string when there is no active call. updateAgent
     * may mask or blank this result depending on permissions.
     */
    private static String getCurrentAgentTalkingTo(final Agent agent) {
        final CallSegment mostActiveCallSegment = QueueAgentPanel
                .getCurrentAgentMostActiveCallSegment(agent);

        if (mostActiveCallSegment == null) {
            return "";
        }

        final String name = ClientPbxUtilities.getCallerIdNameText(mostActiveCallSegment);
        final String number = ClientPbxUtilities.getCallerIdNumberText(mostActiveCallSegment);

        return new StringBuilder().append(name).append(
                !number.isEmpty() ? new StringBuilder(" «").append(number).append("»").toString()
                        : "").toString();
    }

    /**
     * Returns -1 when there is no active call. updateAgent treats any value above -1 as needing a
     * running TimerLabel.
     */
    private static long getCurrentAgentCallEventTime(final Agent agent) {
        final CallSegment mostActiveCallSegment = QueueAgentPanel
                .getCurrentAgentMostActiveCallSegment(agent);

        if (mostActiveCallSegment == null) {
            return -1;
        }

        return mostActiveCallSegment.getLastTimerEventTime();
    }

    /**
     * These three lookups find the agent statistic whose name property is the given key and unbox
     * its value. The casts require callsTaken and penalty to hold Integer values and lastCallTime
     * to hold a Long.
     */
    private static int getCurrentAgentCallsTaken(final Agent agent) {
        return (Integer) agent.getStatistics().get("name", "callsTaken").getValue();
    }

    private static long getCurrentAgentLastCallTime(final Agent agent) {
        return (Long) agent.getStatistics().get("name", "lastCallTime").getValue();
    }

    private static int getCurrentAgentPenalty(final Agent agent) {
        return (Integer) agent.getStatistics().get("name", "penalty").getValue();
    }

    /**
     * extension.getAgents() can list agents that are not in this panel; those get no map hit and
     * are skipped. The first agent that is in the panel wins, so only one row is returned even
     * when several agents here share the extension.
     */
    private QueueAgentWrapper getQueueAgentWrapperFromExtension(final Extension extension) {
        for (final Agent agent : extension.getAgents()) {
            final QueueAgentWrapper watcher = this.queueAgentWrappers.get(agent);

            if (watcher != null) {
                return watcher;
            }
        }

        return null;
    }

    /**
     * This is true when an agent of this panel other than the given one uses the extension.
     */
    private boolean isExtensionUsedByOtherAgent(final Extension extension, final Agent agent) {
        // The agent is compared by identity and the extension with equals. The caller's own agent
        // is skipped because it is still a key in the map while it is being removed or changed.
        for (final Agent other : this.queueAgentWrappers.keySet()) {
            if ((other != agent) && extension.equals(other.getExtension())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only rows whose tracker already exists are visited, because the keys come from the tracker
     * map.
     */
    private void updateAllButtonVisibility() {
        for (final QueueAgentWrapper wrapper : this.agentGeneratedComponentTrackers.keySet()) {
            this.updateButtonVisibility(wrapper);
        }
    }

    /**
     * Each permission is checked on the calling thread, and each button's setVisible is queued as
     * its own UI task. The logout button needs agentLogin on the extension, or on the shared
     * target when there is none, agentLogin on the queue, and a dynamic agent. Barge and record
     * also need an active call. Voicemail shows if either originating to or transferring to
     * voicemail is allowed.
     */
    private void updateButtonVisibility(final QueueAgentWrapper wrapper) {
        final Extension agentExtension = wrapper.getAgent().getExtension();
        final AgentGeneratedComponentTracker tracker = this.agentGeneratedComponentTrackers
                .get(wrapper);
        // The tracker may be missing for a moment after addAgent, or after removeAgent's task has
        // run.
        if (tracker == null) {
            return;
        }
        final boolean pauseAllowed = this.permissions.can("agentPause",
                agentExtension != null ? agentExtension : QueueAgentPanel.fauxPermissionTarget);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getPauseButton().setVisible(pauseAllowed);
            }
        });

        final boolean peanltyAllowed = this.permissions.can("agentSetPenalty",
                agentExtension != null ? agentExtension : QueueAgentPanel.fauxPermissionTarget);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getPenaltyButton().setVisible(peanltyAllowed);
            }
        });

        final boolean logoutAllowed = (this.permissions.can("agentLogin",
                agentExtension != null ? agentExtension : QueueAgentPanel.fauxPermissionTarget) && this.permissions
                .can(
                        "agentLogin",
                        this.queue)) && wrapper.getAgent().isDynamic();
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getLogoutButton().setVisible(logoutAllowed);
            }
        });

        final boolean bargeAllowed = (agentExtension != null)
                && this.permissions.can("callBarge", agentExtension)
                && (ClientPbxUtilities.getMostActiveCallSegment(agentExtension) != null);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getBargeButton().setVisible(bargeAllowed);
            }
        });

        final boolean recordAllowed = (agentExtension != null)
                && this.permissions.can("callRecord", agentExtension)
                && (ClientPbxUtilities.getMostActiveCallSegment(agentExtension) != null);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getRecordButton().setVisible(recordAllowed);
            }
        });

        final boolean dndAllowed = (agentExtension != null)
                && this.permissions.can("extensionSetDnd", agentExtension);
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getDndButton().setVisible(dndAllowed);
            }
        });

        final boolean voicemailAllowed = (agentExtension != null)
                && (this.permissions.can("voicemailOriginateTo", agentExtension)
                || this.permissions.can("voicemailTransferTo", agentExtension));
        this.rootUI.access(new Runnable() {
            @Override
            public void run() {
                tracker.getVoicemailButton().setVisible(voicemailAllowed);
            }
        });
    }

    /**
     * A change on an Extension target refreshes the buttons of the one row that
     * getQueueAgentWrapperFromExtension returns. A change on a Queue target or the shared target
     * refreshes every row. Every change, whatever its target, also rechecks the login button.
     */
    private class QueueButtonPermissionListener implements PermissionService.PermissionListener {
        @Override
        public void permissionModified(final User user, final String key, final boolean allowed,
                final LivePermissionTarget target) {
            if (target instanceof Extension) {
                final QueueAgentWrapper wrapper = QueueAgentPanel.this
                        .getQueueAgentWrapperFromExtension((Extension) target);
                if (wrapper != null) {
                    QueueAgentPanel.this.updateButtonVisibility(wrapper);
                }
            } else if ((target instanceof Queue)
                    || (target == QueueAgentPanel.fauxPermissionTarget)) {
                QueueAgentPanel.this.updateAllButtonVisibility();
            }

            QueueAgentPanel.this.updateExtensionLoginButtonVisibility();
        }
    }

    /**
     * ADD events add the agent and re-sort. Every other event type is treated as a removal.
     */
    private class AgentCollectionListener implements CollectionChangeListener {
        @Override
        public void collectionChange(final CollectionChangeEvent event) {
            final Agent agent = (Agent) event.getValue();

            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                QueueAgentPanel.this.addAgent(agent);
                QueueAgentPanel.this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.table.sort();
                    }
                });
            } else {
                QueueAgentPanel.this.removeAgent(agent);
            }
        }
    }

    /**
     * A state change recomputes the whole row. A paused change only restyles the pause button. An
     * extension change moves the watcher from the old extension to the new one, keeping the old
     * one if another agent here still uses it. Whatever the property, the table is re-sorted at
     * the end.
     */
    private class AgentPropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            final Agent agent = (Agent) event.getSource();
            final QueueAgentWrapper wrapper = QueueAgentPanel.this.queueAgentWrappers.get(agent);
            final AgentGeneratedComponentTracker tracker = QueueAgentPanel.this.agentGeneratedComponentTrackers.get(wrapper);

            if (event.getPropertyName().equals("state")) {
                QueueAgentPanel.this.updateAgent(wrapper.getAgent());
            }

            if (event.getPropertyName().equals("paused") && (tracker != null)) {
                final Button pauseButton = tracker.getPauseButton();
                if (pauseButton != null) {
                    QueueAgentPanel.this.updatePauseButton(pauseButton, agent);
                }
            } else if (event.getPropertyName().equals("extension")) {
                final Extension oldExtension = (Extension) event.getOldValue();
                final Extension newExtension = (Extension) event.getNewValue();

                // The old extension is released before the new one is added. The new one goes
                // through addExtension, which leaves an extension that is already watched
                // untouched.
                if ((oldExtension != null)
                        && !QueueAgentPanel.this.isExtensionUsedByOtherAgent(oldExtension, agent)) {
                    QueueAgentPanel.this.removeExtension(oldExtension);
                }

                if (newExtension != null) {
                    QueueAgentPanel.this.addExtension(newExtension);
                }
            }
            QueueAgentPanel.this.rootUI.access(new Runnable() {
                @Override
                public void run() {
                    QueueAgentPanel.this.table.sort();
                }
            });
        }
    }

    /**
     * The statistic's parent is cast to Agent, so the listener must only be registered on agent
     * statistics, as addAgent does. The statistic's name is looked up as a container property id;
     * callsTaken, lastCallTime and penalty are names that match wrapper bean properties.
     */
    private class AgentStatisticPropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            final Statistic<?> statistic = (Statistic<?>) event.getSource();
            final Agent agent = (Agent) statistic.getParent();
            final QueueAgentWrapper wrapper = QueueAgentPanel.this.queueAgentWrappers.get(agent);
            final Property<?> property = QueueAgentPanel.this.data.getContainerProperty(wrapper,
                    statistic.getName());

            // Only statistics that back a table column trigger a refresh
            if (property != null) {
                QueueAgentPanel.this.updateAgent(wrapper.getAgent());
            }
        }
    }

    /**
     * Each device and call-segment add or remove hook runs the base class handling first, then
     * recomputes the agent's row. This keeps the row in step with any change on the watched
     * extension's devices and calls.
     */
    private class AgentExtensionWatcher extends ExtensionStateWatcher {
        public AgentExtensionWatcher(final Extension extension) {
            super(extension);
        }

        @Override
        protected void addDevice(final Device device) {
            super.addDevice(device);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeDevice(final Device device) {
            super.removeDevice(device);
            this.internalUpdateAgent();
        }

        @Override
        protected void addCallSegment(final Device device, final CallSegment callSegment) {
            super.addCallSegment(device, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeCallSegment(final Device device, final CallSegment callSegment) {
            super.removeCallSegment(device, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void addLinkedCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.addLinkedCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeLinkedCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.removeLinkedCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void addDialingToCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.addDialingToCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeDialingToCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.removeDialingToCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void addDailingFromCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.addDailingFromCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeDailingFromCallSegment(final CallSegment parent,
                final CallSegment callSegment) {
            super.removeDailingFromCallSegment(parent, callSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void addExtendedCallSegment(final CallSegment parent,
                final ExtendedCallSegment extendedCallSegment) {
            super.addExtendedCallSegment(parent, extendedCallSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void removeExtendedCallSegment(final CallSegment parent,
                final ExtendedCallSegment extendedCallSegment) {
            super.removeExtendedCallSegment(parent, extendedCallSegment);
            this.internalUpdateAgent();
        }

        @Override
        protected void extensionStateChanged() {
            this.internalUpdateAgent();
        }

        /**
         * Name changes are also picked up, because the name column is built from the extension's
         * displayName and extensionNumber. Only events from this watcher's own extension count.
         */
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            super.propertyChange(event);

            if ((event.getSource() instanceof Extension)
                    && event.getSource().equals(this.extension)
                    && (event.getPropertyName().equals("displayName") || event
                            .getPropertyName().equals("extensionNumber"))) {
                this.internalUpdateAgent();
            }
        }

        /**
         * Updates just the first agent in the panel found for the extension, as
         * getQueueAgentWrapperFromExtension returns. It does nothing once no agent here uses it.
         */
        private void internalUpdateAgent() {
            final QueueAgentWrapper wrapper = QueueAgentPanel.this
                    .getQueueAgentWrapperFromExtension(this.extension);
            if (wrapper != null) {
                QueueAgentPanel.this.updateAgent(wrapper.getAgent());
            }
        }
    }

    /**
     * The callsTaken and lastCallTime cells are formatted from the row's agent statistics, not
     * from the cached wrapper number. Every other column uses the default formatting. Rows are
     * dragged as AgentTransferable.
     */
    private class AgentTable extends Table {
        private static final long serialVersionUID = 1L;

        @Override
        protected String formatPropertyValue(final Object rowId, final Object colId,
                final Property<?> property) {
            if (colId.equals("callsTaken")) {
                return new CallsTakenPropertyFormater().format(rowId);
            }
            if (colId.equals("lastCallTime")) {
                return new LastCallTimePropertyFormater().format(rowId);
            }

            return super.formatPropertyValue(rowId, colId, property);
        }

        @Override
        public TableTransferable getTransferable(final Map<String, Object> rawVariables) {
            return new AgentTransferable(rawVariables);
        }
    }

    /**
     * Dragging a row carries the agent's most active CallSegment if there is one, otherwise the
     * agent's extension, which may be null. A drop target elsewhere therefore receives a call to
     * act on, or the extension itself.
     */
    private class AgentTransferable extends Table.TableTransferable {
        private static final long serialVersionUID = 1L;

        protected AgentTransferable(final Map<String, Object> rawVariables) {
            // TableTransferable is an inner class of Table, so its constructor is called qualified
            // by the table instance.
            QueueAgentPanel.this.table.super(rawVariables);
        }

        @Override
        public Object getItemId() {
            final Agent agent = ((QueueAgentWrapper) this.getData("itemId")).getAgent();
            final CallSegment callSegment = QueueAgentPanel
                    .getCurrentAgentMostActiveCallSegment(agent);

            if (callSegment != null) {
                return callSegment;
            }

            return agent.getExtension();
        }
    }

    /**
     * Returns the same tracker label every time the cell is generated, after restyling it. The
     * tracker must already exist, which addAgent makes sure of by storing it before adding the
     * item.
     */
    private class CallStateColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(final Table source, final Object itemId, final Object columnId) {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            final AgentGeneratedComponentTracker tracker = QueueAgentPanel.this.agentGeneratedComponentTrackers
                    .get(queueAgentWrapper);
            QueueAgentPanel.this.updateCallStatusLabel(tracker.getCallStateLabel(),
                    queueAgentWrapper.getAgent());

            return tracker.getCallStateLabel();
        }
    }

    /**
     * Rebuilds the timer inside the tracker's talk-time layout and returns that same layout each
     * time.
     */
    private class TalkTimeColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(final Table source, final Object itemId, final Object columnId) {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            final AgentGeneratedComponentTracker tracker = QueueAgentPanel.this.agentGeneratedComponentTrackers
                    .get(queueAgentWrapper);
            QueueAgentPanel.this.updateTalkTimeLayout(tracker.getTalkTimeLayout(),
                    queueAgentWrapper.getAgent());

            return tracker.getTalkTimeLayout();
        }
    }

    /**
     * The pause, DND and record icons depend on live state, so they are refreshed on each render.
     * Button visibility is left to the tracker constructor and updateButtonVisibility.
     */
    private class ActionColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(final Table source, final Object itemId, final Object columnId) {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            final AgentGeneratedComponentTracker tracker = QueueAgentPanel.this.agentGeneratedComponentTrackers
                    .get(queueAgentWrapper);
            QueueAgentPanel.this.updatePauseButton(tracker.getPauseButton(),
                    queueAgentWrapper.getAgent());
            QueueAgentPanel.this.updateDNDButton(tracker.getDndButton(),
                    queueAgentWrapper.getAgent());
            QueueAgentPanel.this.updateRecordButton(tracker.getRecordButton(),
                    queueAgentWrapper.getAgent());

            return tracker.getActionLayout();
        }
    }

    /**
     * Reads the statistic on each render and formats it with
     * ClientPbxUtilities.getStatisticString.
     */
    private class CallsTakenPropertyFormater implements ITablePropertyFormatter {
        @Override
        public String format(final Object obj) {
            final QueueAgentWrapper wrapper = (QueueAgentWrapper) obj;
            final Statistic<?> statistic = wrapper.getAgent().getStatistics().get("name",
                    "callsTaken");
            return ClientPbxUtilities.getStatisticString(QueueAgentPanel.this.rootUI, statistic);
        }
    }

    /**
     * A value of 0 means no last call and gives an empty cell. Otherwise the epoch milliseconds
     * are shown with medium date and time styles in the locale of the current request.
     */
    private class LastCallTimePropertyFormater implements ITablePropertyFormatter {
        @Override
        public String format(final Object obj) {
            final QueueAgentWrapper wrapper = (QueueAgentWrapper) obj;
            final DateAndTimeStatistic statistic = (DateAndTimeStatistic) wrapper.getAgent()
                    .getStatistics().get("name", "lastCallTime");

            if (statistic.getValue() == 0) {
                return "";
            }

            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                    QueueAgentPanel.this.rootUI.getRequest().getLocale())
                    .format(new Date(statistic.getValue()));
        }
    }

    /**
     * Keeps a row when the filter text is a case-insensitive substring of either the
     * extension-based name or the agent name. Example: "201" keeps "Reception «201»", and "ann"
     * keeps agent name "Anne". The filter text is lowercased once, in the constructor.
     */
    private class AgentFilter implements Container.Filter {
        private static final long serialVersionUID = 1L;
        private final String filterText;

        public AgentFilter(final String filterText) {
            this.filterText = filterText.toLowerCase();
        }

        @Override
        public boolean passesFilter(final Object itemId, final Item item)
                throws UnsupportedOperationException {
            final QueueAgentWrapper wrapper = (QueueAgentWrapper) itemId;

            if (!wrapper.getName().toLowerCase().contains(this.filterText)
                    && !wrapper.getAgentName().toLowerCase().contains(this.filterText)) {
                return false;
            }

            return true;
        }

        /**
         * Tells the container that only changes to the name and agentName properties can change
         * whether a row passes.
         */
        @Override
        public boolean appliesToProperty(final Object propertyId) {
            if ((propertyId != null)
                    && (propertyId.equals("name") || propertyId.equals("agentName"))) {
                return true;
            }

            return false;
        }
    }

    /**
     * Drags from this table are refused, so a row cannot be dropped onto another row of the same
     * panel. A drag whose data cannot be read is also refused. Only CallSegment data is accepted,
     * which matches the only case drop() acts on.
     */
    private class ClassTypeCriterion extends ServerSideCriterion {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(final DragAndDropEvent dragEvent) {
            if (dragEvent.getTransferable().getSourceComponent().equals(QueueAgentPanel.this.table)) {
                return false;
            }

            Object data = null;

            try {
                data = Utilities.getDataFromDragAndDropEvent(dragEvent);
            } catch (final Exception e) {
                return false;
            }

            return (data instanceof CallSegment);
        }
    }

    /**
     * Makes the voicemail button a drop target for CallSegment drags. A drop transfers that call
     * to the agent's voicemail box, while a plain click on the button starts an originate.
     */
    private class VoicemailDragAndDropWrapper extends DragAndDropComponent {
        private static final long serialVersionUID = 3873141669588333548L;
        private final Agent agent;

        public VoicemailDragAndDropWrapper(final Agent agent, final Button button) {
            super(new Class[] {CallSegment.class}, null);

            this.agent = agent;

            this.setCompositionRoot(button);
        }

        @Override
        protected void handleDrop(final DragAndDropEvent event, final Object object) {
            QueueAgentPanel.this.transferToVoicemail(this.agent, (CallSegment) object);
        }
    }

    /**
     * One tracker per row. It builds each component once, so every regenerated cell returns the
     * same components. Visibility is set here from the permissions at creation time and later by
     * updateButtonVisibility. The pause, DND and record icons are not set here; they come from the
     * update calls in ActionColumnGenerator. The action layout order is pause, penalty, logout,
     * DND, wrapped voicemail, barge, record.
     */
    private class AgentGeneratedComponentTracker {
        private final Label callStateLabel;
        private final HorizontalLayout talkTimeLayout;
        private final HorizontalLayout actionLayout;
        private final Button pauseButton;
        private final Button penaltyButton;
        private final Button dndButton;
        private final Button voicemailButton;
        private final Button bargeButton;
        private final Button recordButton;
        private final Button logoutButton;

        public AgentGeneratedComponentTracker(final QueueAgentWrapper queueAgentWrapper) {
            final Extension agentExtension = queueAgentWrapper.getAgent().getExtension();

            callStateLabel = new Label();
            callStateLabel.addStyleName("extension-queue-state-label");
            callStateLabel.setWidth("16px");
            callStateLabel.setHeight("16px");
            talkTimeLayout = new HorizontalLayout();
            talkTimeLayout.setMargin(false);
            actionLayout = new HorizontalLayout();
            actionLayout.setMargin(false);
            actionLayout.setSpacing(true);
            actionLayout.addStyleName("no-vertical-drag-hints");
            actionLayout.addStyleName("no-horizontal-drag-hints");
            actionLayout.addStyleName("no-box-drag-hints");

            // Agents without an extension are checked against the shared target, the same fallback
            // that updateButtonVisibility uses.
            final boolean pauseAllowed = QueueAgentPanel.this.permissions.can("agentPause",
                    agentExtension != null ? agentExtension
                            : QueueAgentPanel.fauxPermissionTarget);
            pauseButton = new Button();
            pauseButton.setVisible(pauseAllowed);
            pauseButton.addStyleName("link");
            pauseButton.setWidth("20px");
            pauseButton.setHeight("20px");
            pauseButton.addStyleName("action-button");
            actionLayout.addComponent(pauseButton);
            pauseButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.togglePause(queueAgentWrapper.getAgent());
                }
            });

            final boolean peanltyAllowed = QueueAgentPanel.this.permissions
                    .can(
                            "agentSetPenalty",
                            agentExtension != null ? agentExtension
                                    : QueueAgentPanel.fauxPermissionTarget);
            penaltyButton = new Button();
            penaltyButton.setVisible(peanltyAllowed);
            penaltyButton.setDescription(QueueAgentPanel.this.rootUI
                    .__(I18N_KEY_PENALTY_BUTTON_DESC));
            penaltyButton.setIcon(QueueAgentPanel.peanltyImage);
            penaltyButton.addStyleName("link");
            penaltyButton.setWidth("20px");
            penaltyButton.setHeight("20px");
            penaltyButton.addStyleName("action-button");
            actionLayout.addComponent(penaltyButton);
            penaltyButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.setPenalty(queueAgentWrapper.getAgent());
                }
            });

            // Reads the panel's queue at construction time. Trackers are built inside addAgent's
            // UI task, after setQueue has already stored the new queue.
            final boolean logoutAllowed = QueueAgentPanel.this.permissions.can("agentLogin",
                    agentExtension != null ? agentExtension
                            : QueueAgentPanel.fauxPermissionTarget)
                    && QueueAgentPanel.this.permissions.can(
                            "agentLogin",
                            QueueAgentPanel.this.queue)
                    && queueAgentWrapper.getAgent().isDynamic();
            logoutButton = new Button();
            logoutButton.setVisible(logoutAllowed);
            logoutButton.setIcon(QueueAgentPanel.logoutImage);
            logoutButton.setDescription(QueueAgentPanel.this.rootUI
                    .__(I18N_KEY_LOGOUT_BUTTON_DESC));
            logoutButton.addStyleName("link");
            logoutButton.setWidth("20px");
            logoutButton.setHeight("20px");
            logoutButton.addStyleName("action-button");
            actionLayout.addComponent(logoutButton);
            logoutButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.logoutAgent(queueAgentWrapper.getAgent());
                }
            });

            final boolean dndAllowed = (agentExtension != null)
                    && QueueAgentPanel.this.permissions.can("extensionSetDnd", agentExtension);
            dndButton = new Button();
            dndButton.setVisible(dndAllowed);
            dndButton.addStyleName("link");
            dndButton.setWidth("20px");
            dndButton.setHeight("20px");
            dndButton.addStyleName("action-button");
            actionLayout.addComponent(dndButton);
            dndButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.toggleDNDOnAgent(queueAgentWrapper.getAgent());
                }
            });

            final boolean voicemailAllowed = (agentExtension != null)
                    && (QueueAgentPanel.this.permissions.can("voicemailOriginateTo", agentExtension) || QueueAgentPanel.this.permissions
                            .can("voicemailTransferTo", agentExtension));
            voicemailButton = new Button();
            voicemailButton.setVisible(voicemailAllowed);
            voicemailButton.setDescription(QueueAgentPanel.this.rootUI
                    .__(I18N_KEY_VOICEMAIL_DESC));
            voicemailButton.setIcon(QueueAgentPanel.voicemailImage);
            voicemailButton.addStyleName("link");
            voicemailButton.setWidth("20px");
            voicemailButton.setHeight("20px");
            voicemailButton.addStyleName("action-button");
            voicemailButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.originateToVoicemail(queueAgentWrapper.getAgent());
                }
            });

            // The voicemail button goes into the layout inside this wrapper, not directly, so
            // drops on it reach VoicemailDragAndDropWrapper.handleDrop.
            final VoicemailDragAndDropWrapper wrapper = new VoicemailDragAndDropWrapper(
                    queueAgentWrapper.getAgent(), voicemailButton);
            actionLayout.addComponent(wrapper);

            final boolean bargeAllowed = (agentExtension != null)
                    && QueueAgentPanel.this.permissions.can("callBarge", agentExtension)
                    && (ClientPbxUtilities.getMostActiveCallSegment(agentExtension) != null);
            bargeButton = new Button();
            bargeButton.setVisible(bargeAllowed);
            bargeButton.setDescription(QueueAgentPanel.this.rootUI
                    .__(QueueAgentPanel.I18N_KEY_BARGE_DESC));
            bargeButton.setIcon(QueueAgentPanel.bargeImage);
            bargeButton.addStyleName("link");
            bargeButton.setWidth("20px");
            bargeButton.setHeight("20px");
            bargeButton.addStyleName("action-button");
            actionLayout.addComponent(bargeButton);
            bargeButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.bargeAgent(queueAgentWrapper.getAgent());
                }
            });

            final boolean recordAllowed = (agentExtension != null)
                    && QueueAgentPanel.this.permissions.can("callRecord", agentExtension)
                    && (ClientPbxUtilities.getMostActiveCallSegment(agentExtension) != null);
            recordButton = new Button();
            recordButton.setVisible(recordAllowed);
            recordButton.addStyleName("link");
            recordButton.setWidth("20px");
            recordButton.setHeight("20px");
            recordButton.addStyleName("action-button");
            actionLayout.addComponent(recordButton);
            recordButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    QueueAgentPanel.this.recordAgent(queueAgentWrapper.getAgent());
                }
            });
        }

        public Label getCallStateLabel() {
            return this.callStateLabel;
        }

        public HorizontalLayout getActionLayout() {
            return this.actionLayout;
        }

        public Button getPauseButton() {
            return this.pauseButton;
        }

        public Button getPenaltyButton() {
            return this.penaltyButton;
        }

        public Button getLogoutButton() {
            return this.logoutButton;
        }

        public Button getDndButton() {
            return this.dndButton;
        }

        public Button getVoicemailButton() {
            return this.voicemailButton;
        }

        public Button getBargeButton() {
            return this.bargeButton;
        }

        public Button getRecordButton() {
            return this.recordButton;
        }

        public HorizontalLayout getTalkTimeLayout() {
            return this.talkTimeLayout;
        }
    }

    /**
     * Synchronized, so concurrent updates to the same row cannot interleave. Each field is
     * recomputed, compared with the wrapper's cached value and stored. The DND and record icons
     * and all button visibility are refreshed every time. Only when a value changed, and the
     * wrapper is still in the container, are the changed properties pushed and the table re-sorted
     * once. The values are written through the container property even though the bean already
     * holds them, so that the table is notified of the change.
     */
    private synchronized void updateAgent(final Agent agent) {
        final QueueAgentWrapper wrapper = QueueAgentPanel.this.queueAgentWrappers.get(agent);
        // A missing wrapper or tracker means addAgent's UI task has not run yet or the agent has
        // been removed.
        if (wrapper == null) {
            return;
        }
        final AgentGeneratedComponentTracker tracker = QueueAgentPanel.this.agentGeneratedComponentTrackers.get(wrapper);
        if (tracker == null) {
            return;
        }
        final Extension extension = agent.getExtension();

        final int callState = this.getCurrentAgentMostActiveCallState(agent);
        final boolean callStateUpdated = (wrapper.getCallState() != callState);
        wrapper.setCallState(callState);

        final String name = QueueAgentPanel.getCurrentName(agent);
        final boolean nameUpdated = !wrapper.getName().equals(name);
        wrapper.setName(name);

        final String agentName = agent.getName();
        final boolean agentNameUpdated = !wrapper.getAgentName().equals(agentName);
        wrapper.setAgentName(agentName);

        String talkingTo = QueueAgentPanel.getCurrentAgentTalkingTo(agent);
        // Caller ID is replaced by a fixed mask when the user lacks extensionViewCallerId. Without
        // extensionView the text is blanked entirely, which overrides the mask. An empty talkingTo
        // is never masked.
        if (!talkingTo.isEmpty() && (extension != null)
                && !this.permissions.can("extensionViewCallerId", extension)) {
            talkingTo = "XXXX «XXX-XXX-XXXX»";
        }
        if ((extension != null) && !this.permissions.can("extensionView", extension)) {
            talkingTo = "";
        }

        final boolean talkingToUpdated = !wrapper.getTalkingTo().equals(talkingTo);
        wrapper.setTalkingTo(talkingTo);

        long talkTime = QueueAgentPanel.getCurrentAgentCallEventTime(agent);

        // Setting -1 without extensionView is the same as having no call, so the timer below is
        // removed and never shown.
        if ((extension != null) && !this.permissions.can("extensionView", extension)) {
            talkTime = -1;
        }

        final boolean talkTimeUpdated = wrapper.getTalkTime() != talkTime;
        wrapper.setTalkTime(talkTime);

        final String agentState = String.valueOf(agent.getState());
        final boolean agentStateUpdated = !wrapper.getAgentState().equals(agentState);
        wrapper.setAgentState(agentState);

        final int callsTaken = QueueAgentPanel.getCurrentAgentCallsTaken(agent);
        final boolean callsTakenUpdated = wrapper.getCallsTaken() != callsTaken;
        wrapper.setCallsTaken(callsTaken);

        final long lastCallTime = QueueAgentPanel.getCurrentAgentLastCallTime(agent);
        final boolean lastCallTimeUpdated = wrapper.getLastCallTime() != lastCallTime;
        wrapper.setLastCallTime(lastCallTime);

        final int penalty = QueueAgentPanel.getCurrentAgentPenalty(agent);
        final boolean penaltyUpdated = wrapper.getPenalty() != penalty;
        wrapper.setPenalty(penalty);

        this.updateDNDButton(tracker.getDndButton(), wrapper.getAgent());
        this.updateRecordButton(tracker.getRecordButton(), wrapper.getAgent());
        this.updateButtonVisibility(wrapper);

        if (callStateUpdated || nameUpdated || agentNameUpdated || talkingToUpdated || talkTimeUpdated
                || agentStateUpdated || callsTakenUpdated || lastCallTimeUpdated
                || penaltyUpdated) {
            // The wrapper fields above are already updated even if this returns. A later addItem
            // then starts from the current values.
            if (!this.data.containsId(wrapper)) {
                return;
            }

            if (callStateUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        // The call state is read again inside the task, not taken from the
                        // captured value, so the newest state is written when the task runs.
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "callState")
                                .setValue(QueueAgentPanel.this.getCurrentAgentMostActiveCallState(wrapper.getAgent()));
                    }
                });

                if (tracker.getCallStateLabel() != null) {
                    this.updateCallStatusLabel(tracker.getCallStateLabel(), wrapper.getAgent());
                }
            }

            if (nameUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "name").setValue(name);
                    }
                });
            }

            if (agentNameUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "agentName").setValue(agentName);
                    }
                });
            }

            if (talkingToUpdated) {
                final String ftalkingTo = talkingTo;
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "talkingTo").setValue(ftalkingTo);
                    }
                });
            }

            // Matches the timer to the new value in three cases. A time above -1 with no timer
            // adds one. -1 with a timer clears the layout. A time above -1 with a timer restarts
            // it from the new start time. Example: a call that ends gives -1 and removes the
            // running timer.
            if (talkTimeUpdated && (tracker.getTalkTimeLayout() != null)) {
                final boolean needsTimer = talkTime > -1;
                final long ftalkTime = talkTime;
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        TimerLabel timerLabel = null;

                        if (tracker.getTalkTimeLayout().getComponentCount() > 0) {
                            timerLabel = (TimerLabel) tracker.getTalkTimeLayout().getComponent(0);
                        }

                        if (needsTimer && (timerLabel == null)) {
                            timerLabel = new TimerLabel();
                            tracker.getTalkTimeLayout().addComponent(timerLabel);
                            timerLabel.setStartTime(ftalkTime);
                        } else if (!needsTimer && (timerLabel != null)) {
                            tracker.getTalkTimeLayout().removeAllComponents();
                        } else if (needsTimer && (timerLabel != null)) {
                            timerLabel.setStartTime(ftalkTime);
                        }
                    }
                });
            }

            if (callsTakenUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "callsTaken").setValue(callsTaken);
                    }
                });
            }

            if (lastCallTimeUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "lastCallTime").setValue(lastCallTime);
                    }
                });
            }

            if (penaltyUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "penalty").setValue(penalty);
                    }
                });
            }

            if (agentStateUpdated) {
                this.rootUI.access(new Runnable() {
                    @Override
                    public void run() {
                        QueueAgentPanel.this.data.getContainerProperty(wrapper, "agentState").setValue(agentState);
                    }
                });
            }

            // One sort after all the queued property writes, so the rows are ordered by the
            // updated values.
            this.rootUI.access(new Runnable() {
                @Override
                public void run() {
                    QueueAgentPanel.this.table.sort();
                }
            });
        }
    }

    /**
     * The row bean. BeanItemContainer takes its columns from these getters and setters. The
     * constructor fills every field from the agent through the same helpers updateAgent uses, so a
     * new row shows current values before any update event. Because equals is not overridden, two
     * wrappers for the same agent would be separate rows.
     */
    public class QueueAgentWrapper {
        private final Agent agent;
        private String name;
        /**
         * The defaults below are always overwritten by the constructor and do not encode a no-call
         * state, which is -1 here.
         */
        private int callState = 0;
        private String agentName;
        private String talkingTo;
        private long talkTime = 0;
        private String agentState;
        private int callsTaken = 0;
        private long lastCallTime = 0;
        private int penalty = 0;

        public QueueAgentWrapper(final Agent agent) {
            this.agent = agent;
            this.agentName = agent.getName();
            this.callState = QueueAgentPanel.this.getCurrentAgentMostActiveCallState(agent);
            this.name = QueueAgentPanel.getCurrentName(agent);
            this.talkingTo = QueueAgentPanel.getCurrentAgentTalkingTo(agent);
            this.talkTime = QueueAgentPanel.getCurrentAgentCallEventTime(agent);
            this.agentState = String.valueOf(agent.getState());
            this.callsTaken = QueueAgentPanel.getCurrentAgentCallsTaken(agent);
            this.lastCallTime = QueueAgentPanel.getCurrentAgentLastCallTime(agent);
            this.penalty = QueueAgentPanel.getCurrentAgentPenalty(agent);
        }

        public Agent getAgent() {
            return this.agent;
        }

        public int getCallState() {
            return this.callState;
        }

        public void setCallState(final int callState) {
            this.callState = callState;
        }

        public String getName() {
            return this.name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getAgentName() {
            return this.agentName;
        }

        public void setAgentName(final String agentName) {
            this.agentName = agentName;
        }

        public String getTalkingTo() {
            return this.talkingTo;
        }

        public void setTalkingTo(final String talkingTo) {
            this.talkingTo = talkingTo;
        }

        public long getTalkTime() {
            return this.talkTime;
        }

        public void setTalkTime(final long talkTime) {
            this.talkTime = talkTime;
        }

        public String getAgentState() {
            return this.agentState;
        }

        public void setAgentState(final String agentState) {
            this.agentState = agentState;
        }

        public int getCallsTaken() {
            return this.callsTaken;
        }

        public void setCallsTaken(final int callsTaken) {
            this.callsTaken = callsTaken;
        }

        public long getLastCallTime() {
            return this.lastCallTime;
        }

        public void setLastCallTime(final long lastCallTime) {
            this.lastCallTime = lastCallTime;
        }

        public int getPenalty() {
            return this.penalty;
        }

        public void setPenalty(final int penalty) {
            this.penalty = penalty;
        }
    }
}
