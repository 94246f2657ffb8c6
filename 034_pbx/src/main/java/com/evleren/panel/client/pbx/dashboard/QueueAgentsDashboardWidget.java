/*
 * Shows the agents of one configured PBX queue as rows of a Vaadin table, with call state, current
 * party, talk timer, statistics and per-row pause, penalty and logout buttons. A call segment
 * dropped onto a row is transferred to that agent's extension. startup builds the table and an
 * error panel, applyConfig resolves the queue from the saved configuration, and attach and detach
 * add and remove the rows and the model listeners. Agent state, statistic and extension-state
 * events end in updateAgent, which recomputes the values cached in each QueueAgentWrapper and
 * writes only the changed ones into the container. updateError decides whether the table or an
 * error message is shown, and component changes made from listener callbacks run through
 * app.access.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSelect.AbstractSelectTargetDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnGenerator;
import com.vaadin.ui.Table.ColumnReorderEvent;
import com.vaadin.ui.Table.ColumnReorderListener;
import com.vaadin.ui.Table.ColumnResizeEvent;
import com.vaadin.ui.Table.ColumnResizeListener;
import com.vaadin.ui.Table.TableDragMode;
import com.vaadin.ui.Table.TableTransferable;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientCore;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ExtensionStateWatcher;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.client.pbx.PbxUtilities;
import com.evleren.panel.client.pbx.PbxUtilities.CallSegmentState;
import com.evleren.panel.client.pbx.dashboard.ui.AgentPenaltyDialog;
import com.evleren.panel.client.session.SessionNotAvailableException;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Agent;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutReply;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentLogoutRequest;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseReply;
import com.evleren.panel.lib.pbx.request.queue.QueueAgentPauseRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionReply;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.ITablePropertyFormatter;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The widget is its own drop handler for the table, its own listener for the PBX model's queue
 * collection, and its own listener for column reorder and resize, so that layout changes are
 * saved.
 */
public class QueueAgentsDashboardWidget extends DashboardWidget implements DropHandler, CollectionChangeListener, ColumnReorderListener, ColumnResizeListener
{
    private static final long serialVersionUID = -5379912690842413272L;

    /**
     * Table subclass for the agent grid: it formats two statistic columns from the agent's
     * statistic objects, and it gives row drags a transferable whose item id is a call segment or
     * an extension instead of the row wrapper.
     */
    private class AgentTable extends Table
    {

        private static final long serialVersionUID = 1L;

        @Override
        protected String formatPropertyValue(Object rowId, Object colId, Property<?> property)
        {
            // Format by property type
            if (colId.equals("callsTaken"))
            {
                // Formatting starts from the row id, which is the QueueAgentWrapper, so the text
                // comes from the agent's statistic object rather than from the cached number in
                // the cell's property.
                return new CallsTakenPropertyFormater().format(rowId);
            }
            else if (colId.equals("lastCallTime"))
            {
                return new LastCallTimePropertyFormater().format(rowId);
            }

            // All other columns, including the plain bean properties, keep the Table's default
            // conversion to text.
            return super.formatPropertyValue(rowId, colId, property);
        }

        @Override
        public TableTransferable getTransferable(Map<String, Object> rawVariables)
        {
            // Without this override a drag would carry the wrapper itself;
            // AgentTransferable.getItemId turns it into the agent's most active call segment or,
            // when there is none, its extension.
            return new AgentTransferable(rawVariables);
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(QueueAgentsDashboardWidget.class);
    private static final String I18N_KEY_TITLE = "com.evleren.panel.client.pbx.dashboard.queueagents.title";
    private static final String I18N_KEY_PERMISSION_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.queuecalls.permission_error_message";
    private static final String I18N_KEY_QUEUE_DISABLED_ERROR = "com.evleren.panel.client.pbx.dashboard.queueagents.disabled_error_message";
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
    private static final String I18N_KEY_REMOVED_ERROR_TITLE = "com.evleren.panel.client.pbx.dashboard.queueagents.removed_error_title";
    private static final String I18N_KEY_REMOVED_ERROR_MESSAGE = "com.evleren.panel.client.pbx.dashboard.queueagents.removed_error_message";
    private static final String I18N_KEY_UNLICENSED = "com.evleren.panel.client.pbx.dashboard.queueagents.unlicensed";

    /**
     * Returned by getName as the widget's type name.
     */
    public static final String NAME = "com.evleren.panel.client.pbx.dashboard.QueueAgentsDashboardWidget";

    /**
     * The two pause images swap with the agent's paused flag in updatePauseButton; the penalty and
     * logout images stay fixed on their buttons.
     */
    private static final ThemeResource pauseOnImage = new ThemeResource("images/pause_on.png");
    private static final ThemeResource pauseOffImage = new ThemeResource("images/pause_off.png");
    private static final ThemeResource peanltyImage = new ThemeResource("images/penalty.png");
    private static final ThemeResource logoutImage = new ThemeResource("images/delete.png");

    private FactoriedPbxClientSession session;
    private Queue queue;
    private Table table;
    private VerticalLayout errorComponent;
    private BeanItemContainer<QueueAgentWrapper> data;
    /**
     * One ExtensionStateWatcher per agent extension, created in addExtension and destroyed in
     * removeExtension; the key lets removeExtension find the watcher to destroy.
     */
    private Map<Extension, AgentExtensionWatcher> agentExtensionWatchers = new BPConcurrentHashMap<Extension, AgentExtensionWatcher>();
    /**
     * Maps each shown agent to its row wrapper; listeners use it to find the row for an agent, and
     * updateAgent treats a missing entry as an agent that has been removed.
     */
    private Map<Agent, QueueAgentWrapper> queueAgentWrappers = new BPConcurrentHashMap<Agent, QueueAgentWrapper>();
    /**
     * Per-row holder of the components built by the column generators, keyed by the wrapper, so
     * later updates can change the existing label, timer layout and buttons in place instead of
     * regenerating cells. addAgent must register the tracker before the row is added, because the
     * generators call setters on it.
     */
    private Map<QueueAgentWrapper, AgentGeneratedComponentTracker> agentGeneratedComponentTrackers =
        new BPConcurrentHashMap<QueueAgentWrapper, QueueAgentsDashboardWidget.AgentGeneratedComponentTracker>();
    /**
     * Listeners are kept as fields so that the exact instances given to the add calls can be
     * handed back to the matching remove calls in detach, removeAgent, removeExtension and
     * collectionChange.
     */
    private UserLicensedListener userLicensedListener = new UserLicensedListener();
    private QueueEnableListener queueEnableListener = new QueueEnableListener();
    private QueueDisplayPermissionListener queueDisplayPermissionListener = new QueueDisplayPermissionListener();
    private QueueButtonPermissionListener queueButtonPermissionListener = new QueueButtonPermissionListener();
    private AgentCollectionListener agentCollectionListener = new AgentCollectionListener();
    private AgentPropertyListener agentPropertyListener = new AgentPropertyListener();
    private AgentStatisticPropertyListener agentStatisticPropertyListener = new AgentStatisticPropertyListener();
    /**
     * Configuration id of the monitored queue; collectionChange compares queue events against it,
     * so it is set even when the queue was found by identifier.
     */
    private String confId;
    private Label errorLabel;

    /**
     * Builds the widget's components once: it fetches the PBX session, prepares the error panel
     * and the agent table with its container, generated columns and default column state, adds the
     * table, and calls applyConfig last, because that needs both session and table to be set.
     * Agent rows are not loaded here; attach does that.
     */
    @Override
    public void startup(Map<String, Object> properties)
    {
        super.startup(properties);

        try
        {
            // The session is looked up by its fixed name and cast to the factoried PBX session
            // type, whose model and app this widget uses throughout.
            session = (FactoriedPbxClientSession) app.getSessionManager().getSession("com.evleren.panel.client.pbx.session");
        }
        catch (SessionNotAvailableException e)
        {
            // Without the PBX session the widget has no model to show, so the checked exception is
            // rethrown unchecked and startup stops.
            throw new IllegalStateException("PbxClientSession not available.", e);
        }

        // Create error component
        errorComponent = new VerticalLayout();
        // The error panel fills the widget and centres its single label; updateError sets the text
        // and swaps the panel in place of the table.
        errorComponent.setSizeFull();

        // Add label to error component
        errorLabel = new Label();
        errorLabel.setSizeUndefined();
        errorComponent.addComponent(errorLabel);
        errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);

        // Create data container
        data = new BeanItemContainer<QueueAgentWrapper>(QueueAgentWrapper.class);

        // Create table
        table = new AgentTable();
        table.setSizeFull();
        table.setImmediate(true);
        // Rows are not selectable; the row interactions are dragging and the action buttons.
        table.setSelectable(false);
        table.setMultiSelect(false);
        table.setColumnReorderingAllowed(true);
        table.setColumnCollapsingAllowed(true);
        table.addStyleName("borderless");
        // We only want the row to be draggable, not cell
        table.setDragMode(TableDragMode.ROW);
        // Drops on the table arrive in this widget's drop method, filtered first by the criterion
        // returned from getAcceptCriterion.
        table.setDropHandler(this);
        table.addStyleName("no-vertical-drag-hints");
        table.addStyleName("no-horizontal-drag-hints");

        // Set data source
        table.setContainerDataSource(data);

        // Add generated columns
        table.addGeneratedColumn("callState", new CallStateColumnGenerator());
        // The BeanItemContainer turns the wrapper's getters into container properties, so the
        // column ids must match wrapper property names such as name, talkingTo, agentName,
        // agentState, callsTaken, lastCallTime and penalty. callState and talkTime are also
        // wrapper properties; the container still holds their values for updateAgent to set, while
        // the cells show the generated label and timer.
        table.addGeneratedColumn("talkTime", new TalkTimeColumnGenerator());
        table.addGeneratedColumn("actions", new ActionColumnGenerator());

        // Set columns
        table.setVisibleColumns(new Object[] {
            "callState", "name", "talkingTo", "talkTime", "agentName", "agentState", "callsTaken", "lastCallTime", "penalty", "actions"});
        // The visible ids and the headers are parallel arrays and must change together; the first
        // header is empty because callState shows only a styled icon.
        table.setColumnHeaders(new String[] {"", app.getLanguage().get(I18N_KEY_NAME_COL_LABEL),
            app.getLanguage().get(I18N_KEY_TALKINGTO_COL_LABEL), app.getLanguage().get(I18N_KEY_TALKINGTIME_COL_LABEL),
            app.getLanguage().get(I18N_KEY_AGENTNAME_COL_LABEL), app.getLanguage().get(I18N_KEY_AGENTSTATUS_COL_LABEL),
            app.getLanguage().get(I18N_KEY_CALLSTAKEN_COL_LABEL), app.getLanguage().get(I18N_KEY_LASTCALL_COL_LABEL),
            app.getLanguage().get(I18N_KEY_PENALTY_COL_LABEL), app.getLanguage().get(I18N_KEY_ACTIONS_COL_LABEL)});
        // Fixed pixel widths for the icon column and for the three 20-pixel action buttons with
        // their spacing.
        table.setColumnWidth("callState", 20);
        table.setColumnWidth("actions", 90);

        // Set collapsed
        table.setColumnCollapsed("agentName", true);
        // These five columns start collapsed; collapsing is allowed, so the user can show them,
        // and a saved tableConfig applied in applyConfig may change this.
        table.setColumnCollapsed("agentState", true);
        table.setColumnCollapsed("callsTaken", true);
        table.setColumnCollapsed("lastCallTime", true);
        table.setColumnCollapsed("penalty", true);

        // When column is resized or moved, save it
        table.addColumnReorderListener(this);
        // Both events store the current column layout in the configuration and save the dashboard,
        // see columnReorder and columnResize.
        table.addColumnResizeListener(this);

        // Add table to self
        addComponent(table);

        // Apply configuration
        applyConfig();

    }

    /**
     * Caption text: the localised title with %name% replaced by the queue's display name, or the
     * removed-queue title when no queue is set. For example a template "Agents of %name%" and a
     * queue named "Support" give "Agents of Support".
     */
    public String getTitle()
    {
        if (queue == null)
        {
            return app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE);
        }

        return app.getLanguage().get(I18N_KEY_TITLE).replace("%name%", queue.getDisplayName());
    }

    /**
     * Resolves the monitored queue from the configuration, first by configurationId and then by
     * identifier, and restores the saved column layout. The null checks on session and table make
     * it skip the parts whose objects startup has not created yet.
     */
    @Override
    protected void applyConfig()
    {
        super.applyConfig();

        // Load confId
        if (session != null)
        {
            // Lookup by configurationId; on success only the caption is set, and the error view is
            // left to the updateError call in attach.
            confId = (String) configuration.get("configurationId");
            if (confId != null && session.getPbxModel().getQueues().containsIndex("configurationId", confId))
            {
                // Get queue that should be monitored
                queue = session.getPbxModel().getQueues().get("configurationId", confId);

                // Set proper caption
                setCaption(getTitle());
            }
            else
            {
                // Try to load from identifier
                String identifier = (String) configuration.get("identifier");
                // Fallback lookup by identifier; a hit writes the queue's configurationId back
                // into the configuration, so later loads take the first path, and sets confId for
                // collectionChange. When neither lookup finds a queue, queue keeps its previous
                // value, null on the first run, and the updateError call below shows the
                // removed-queue message.
                if (identifier != null && session.getPbxModel().getQueues().containsIndex("identifier", identifier))
                {
                    queue = session.getPbxModel().getQueues().get("identifier", identifier);
                    confId = queue.getConfigurationId();
                    configuration.put("configurationId", confId);
                    setCaption(getTitle());
                }

                // Update error view
                updateError();
            }
        }

        if (table != null)
        {
            // Table configuration
            if (configuration.containsKey("tableConfig"))
            {
                // tableConfig is the string written by columnReorder and columnResize through
                // Utilities.generateTableConfiguration.
                Utilities.parseTableConfiguration((String) configuration.get("tableConfig"), table);
            }
        }
    }

    /**
     * Chooses what the widget shows, in this priority: unlicensed user, missing queue, disabled
     * queue, missing display permission, and otherwise the table. The conditions are evaluated on
     * the calling thread, while the component changes run through app.access because this is also
     * called from model listeners. For example a licensed user looking at a disabled queue sees
     * the disabled message even if the display permission is missing as well.
     */
    private void updateError()
    {
        // Clears the widget first, so that the one branch taken below adds back either the error
        // panel or the table.
        app.access(new Runnable()
        {

            @Override
            public void run()
            {
                // Clear container
                removeAllComponents();
            }
        });

        // Check for unlicensed
        if (!app.getCurrentUser().isFull())
        {
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_UNLICENSED));
                    // getTitle falls back to the removed title when queue is null, so this caption
                    // call also works in the unlicensed case without a queue.
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }

            });
        }
        else if (queue == null)
        {
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_MESSAGE));
                    // Queue is null here, so the caption is set to the removed title directly.
                    setCaption(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE));
                    addComponent(errorComponent);
                }

            });
        }
        else if (!queue.isEnabled())
        {
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_QUEUE_DISABLED_ERROR));
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }

            });
        }
        else if (!queue.hasPermission(app.getCurrentUser(), "display"))
        {
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_PERMISSION_ERROR_MESSAGE));
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }

            });
        }
        else
        {
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    // The table was removed by the first runnable, so it is added back here.
                    addComponent(table);
                    setCaption(getTitle());
                }
            });
        }
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Fills the table with a row per current queue agent and registers the queue listeners, then
     * picks the table or error view and sorts. The PBX model's queue listener and the user's
     * full-licence listener are registered even without a queue, so licence changes still reach
     * updateError.
     */
    @Override
    public void attach()
    {
        super.attach();

        if (queue != null)
        {
            for (Agent agent : queue.getAgents())
            {
                addAgent(agent);
            }

            // The agent collection listener keeps rows in step with queue membership; the queue's
            // loginAgent permission is watched because the logout button also depends on it.
            queue.addCollectionChangeListener("agent", agentCollectionListener);
            queue.addPropertyChangeListener("enabled", queueEnableListener);
            queue.addPermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
            queue.addPermissionListener("loginAgent", app.getCurrentUser(), queueButtonPermissionListener);
        }
        updateError();

        // Sort
        app.access(new Runnable()
        {

            @Override
            public void run()
            {
                // Sorts with the table's current sort settings after the bulk load.
                table.sort();
            }

        });

        // Add listeners
        session.getPbxModel().addCollectionChangeListener("queue", this);
        app.getCurrentUser().addPropertyChangeListener("full", userLicensedListener);
    }

    /**
     * Undoes attach: queue listeners are removed before the agent rows, so no queue event reaches
     * a row being torn down, and then the model and licence listeners are dropped.
     */
    @Override
    public void detach()
    {
        super.detach();

        if (queue != null)
        {
            queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
            queue.removePermissionListener("loginAgent", app.getCurrentUser(), queueButtonPermissionListener);
            queue.removePropertyChangeListener("enabled", queueEnableListener);
            queue.removeCollectionChangeListener("agent", agentCollectionListener);

            for (Agent agent : queue.getAgents())
            {
                removeAgent(agent);
            }
        }

        // Remove listeners
        session.getPbxModel().removeCollectionChangeListener("queue", this);
        app.getCurrentUser().removePropertyChangeListener("full", userLicensedListener);
    }

    /**
     * Transfers a dropped call segment to the extension of the agent whose row it was dropped on.
     * The criterion from getAcceptCriterion lets only call segments from other components through;
     * drops outside a row, on an agent without an extension, or of other data end without any
     * request.
     */
    @Override
    public void drop(DragAndDropEvent event)
    {
        Object object = Utilities.getDataFromDragAndDropEvent(event);

        AbstractSelectTargetDetails details = (AbstractSelectTargetDetails) event.getTargetDetails();

        // The item id under the pointer is the row's QueueAgentWrapper, or null when the drop
        // lands outside any row.
        Object dropOnItem = details.getItemIdOver();
        if (dropOnItem == null)
        {
            // Ignore drops on nothing
            return;
        }

        // Get the extension of the agent we dropped on
        Extension extension = ((QueueAgentWrapper) dropOnItem).getAgent().getExtension();

        // No extension
        if (extension == null)
        {
            // An agent without an extension cannot receive a transfer, so the drop ends silently.
            return;
        }

        // What was dropped?
        try
        {
            Reply reply = null;

            // Only call segments lead to a transfer; any other payload ends the drop without a
            // request.
            if (object instanceof CallSegment)
            {
                // The request goes to the PBX action address of the current core server, whose id
                // is appended to the fixed prefix; the reply either carries an exception or is
                // checked by checkPermissibleReply.
                reply =
                    ClientCore.getInstance().getCommunicationManager().getRequestConnection()
                        .send("com.evleren.panel.server.core.pbx.action-" + session.getApp().getCurrentCoreServer().getId(), new TransferToExtensionRequest(session.getApp()
                            .getCurrentUser(), (CallSegment) object, extension, false));
                if (reply.getException() == null)
                {
                    session.getApp().checkPermissibleReply((TransferToExtensionReply) reply);
                }
                else
                {
                    // A failed reply is logged and shown here, while exceptions thrown while
                    // sending or casting land in the outer catch with their own message.
                    logger.error("Failed to handle transfer to agent", reply.getException());
                    session.getApp().openErrorDialog("Failed to handle transfer to agent", reply.getException());
                }
            }
            else
            {
                return;
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to handle drop event", e);
            session.getApp().openErrorDialog("Failed to handle drop event", e);
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion()
    {
        return new ClassTypeCriterion();
    }

    /**
     * Adds one agent: builds its wrapper, whose constructor reads all current values, registers
     * tracker and wrapper, adds the row, and then starts listening to the agent's statistics,
     * extension and properties. The tracker is stored before the row is added because the column
     * generators look it up and call its setters when they build the row's cells.
     */
    private void addAgent(Agent agent)
    {
        logger.debug("Adding agent {} to table", agent);

        // Create queueAgent wrapper
        final QueueAgentWrapper wrapper = new QueueAgentWrapper(agent);

        // Create component tracker
        AgentGeneratedComponentTracker tracker = new AgentGeneratedComponentTracker();
        agentGeneratedComponentTrackers.put(wrapper, tracker);

        // Register wrapper
        queueAgentWrappers.put(agent, wrapper);

        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                // The container add is the one step here that changes UI state, so it alone runs
                // under app.access.
                data.addItem(wrapper);
            }
        });

        // Listen for statistic changes
        for (Statistic<?> statistic : agent.getStatistics())
        {
            addAgentStatistic(statistic);
        }

        // Extension
        if (agent.getExtension() != null)
        {
            // An agent without an extension gets no watcher; if an extension is set later,
            // AgentPropertyListener adds one on the extension property change.
            addExtension(agent.getExtension());
        }

        // Listen for property changes
        agent.addPropertyChangeListener(agentPropertyListener);
    }

    /**
     * Undoes addAgent. The wrapper is read first because the container and the tracker map are
     * keyed by it; listeners are removed before the row, and the maps are cleared last, so an
     * updateAgent running meanwhile either finds the wrapper or returns early once it is gone.
     */
    private void removeAgent(Agent agent)
    {
        logger.debug("Removing agent {} from table", agent);

        // Get wrapper
        final QueueAgentWrapper wrapper = queueAgentWrappers.get(agent);

        // Stop listening for property changes
        agent.removePropertyChangeListener(agentPropertyListener);

        // Extension
        if (agent.getExtension() != null)
        {
            removeExtension(agent.getExtension());
        }

        // Stop listening for statistic changes
        for (Statistic<?> statistic : agent.getStatistics())
        {
            removeAgentStatistic(statistic);
        }

        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                data.removeItem(wrapper);
            }
        });

        // Remove data
        queueAgentWrappers.remove(agent);
        agentGeneratedComponentTrackers.remove(wrapper);
    }

    /**
     * Only value changes are listened to; AgentStatisticPropertyListener decides whether the
     * statistic is shown in the table.
     */
    private void addAgentStatistic(Statistic<?> statistic)
    {
        logger.debug("Adding agent statistic {}", statistic);

        // Listen for value changes
        statistic.addPropertyChangeListener("value", agentStatisticPropertyListener);
    }

    private void removeAgentStatistic(Statistic<?> statistic)
    {
        logger.debug("Removing agent statistic {}", statistic);

        // Stop listening for value changes
        statistic.removePropertyChangeListener("value", agentStatisticPropertyListener);
    }

    /**
     * Creates and starts the state watcher for an extension and subscribes to the three extension
     * permissions that control the action buttons; a change in any of them makes
     * updateButtonVisibility recheck every row.
     */
    private void addExtension(Extension extension)
    {
        logger.debug("Adding extension {}", extension);
        AgentExtensionWatcher watcher = new AgentExtensionWatcher(extension);
        agentExtensionWatchers.put(extension, watcher);
        watcher.init();

        // Listen for permission changes
        extension.addPermissionListener("loginAgent", app.getCurrentUser(), queueButtonPermissionListener);
        extension.addPermissionListener("pauseAgent", app.getCurrentUser(), queueButtonPermissionListener);
        extension.addPermissionListener("setPenalty", app.getCurrentUser(), queueButtonPermissionListener);
    }

    /**
     * Reverses addExtension; it expects a watcher registered by addExtension for this extension,
     * destroys it and drops it from the map.
     */
    private void removeExtension(Extension extension)
    {
        logger.debug("Removing extension {}", extension);

        // Stop listening for permission changes
        extension.removePermissionListener("loginAgent", app.getCurrentUser(), queueButtonPermissionListener);
        extension.removePermissionListener("pauseAgent", app.getCurrentUser(), queueButtonPermissionListener);
        extension.removePermissionListener("setPenalty", app.getCurrentUser(), queueButtonPermissionListener);

        // Dispose watcher
        AgentExtensionWatcher watcher = agentExtensionWatchers.get(extension);
        watcher.destroy();
        agentExtensionWatchers.remove(extension);
    }

    /**
     * Asks the server to set the paused flag to the opposite of the agent's current value, so a
     * paused agent gets an unpause request. The button icon is not changed here; it follows when
     * the agent's paused property changes and AgentPropertyListener calls updatePauseButton. An
     * error reply is thrown into the catch so that both failure kinds are logged and shown the
     * same way.
     */
    private void togglePause(Agent agent)
    {
        try
        {
            Reply reply =
                ClientCore.getInstance().getCommunicationManager().getRequestConnection()
                    .send("com.evleren.panel.server.core.pbx.action-" + session.getApp().getCurrentCoreServer().getId(), new QueueAgentPauseRequest(session.getApp().getCurrentUser(), queue, agent, !agent.isPaused()));
            if (reply.getException() == null)
            {
                session.getApp().checkPermissibleReply((QueueAgentPauseReply) reply);
            }
            else
            {
                throw reply.getException();
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to handle agent pause", e);
            session.getApp().openErrorDialog("Failed to handle handle agent pause", e);
        }
    }

    /**
     * Opens the penalty dialog for this queue and agent inside app.access, since adding a window
     * changes UI state; a new penalty reaches the table through AgentStatisticPropertyListener
     * when the agent's penalty statistic changes.
     */
    private void setPenalty(final Agent agent)
    {
        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                session.getApp().addWindow(new AgentPenaltyDialog(session, queue, agent));
            }
        });
    }

    /**
     * Sends a logout request for the agent in this queue; as in togglePause, an error reply is
     * rethrown so that it is logged and shown with the same dialog. The row itself is removed
     * through the agent collection listener, not here.
     */
    private void logoutAgent(Agent agent)
    {
        try
        {
            Reply reply =
                ClientCore.getInstance().getCommunicationManager().getRequestConnection()
                    .send("com.evleren.panel.server.core.pbx.action-" + session.getApp().getCurrentCoreServer().getId(), new QueueAgentLogoutRequest(session.getApp().getCurrentUser(), queue, agent));
            if (reply.getException() == null)
            {
                session.getApp().checkPermissibleReply((QueueAgentLogoutReply) reply);
            }
            else
            {
                throw reply.getException();
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to handle agent logout", e);
            session.getApp().openErrorDialog("Failed to handle handle agent logout", e);
        }
    }

    /**
     * The icon shows the current state and the description the action a click will perform: a
     * paused agent shows pause_on with the unpause text, an active one pause_off with the pause
     * text.
     */
    private void updatePauseButton(final Button button, final Agent agent)
    {
        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                if (agent.isPaused())
                {
                    button.setIcon(pauseOnImage);
                    button.setDescription(app.getLanguage().get(I18N_KEY_UNPAUSE_BUTTON_DESC));
                }
                else
                {
                    button.setIcon(pauseOffImage);
                    button.setDescription(app.getLanguage().get(I18N_KEY_PAUSE_BUTTON_DESC));
                }
            }
        });

    }

    /**
     * The extension is captured before the runnable, and the null test inside checks that captured value.
     */
    private void updateCallStatusLabel(final Label label, final Agent agent)
    {
        final Extension extension = agent.getExtension();
        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                if (extension == null)
                {
                    PbxUtilities.clearStyle(label);
                }
                else
                {
                    // Get current most active call state
                    CallSegmentState state = PbxUtilities.getMostActiveState(extension);

                    // We are allowed to see calls or the extension is unregistered
                    if (extension.hasPermission(app.getCurrentUser(), "viewCalls") || state == CallSegmentState.UNREGISTERED)
                    {
                        // A state is shown when the user may view calls, and an unregistered
                        // extension is shown even without that permission, so registration trouble
                        // stays visible to users lacking viewCalls.
                        PbxUtilities.updateStyleNames(label, state);
                    }
                    else
                    {
                        // Not allowed to see, clear the style
                        PbxUtilities.clearStyle(label);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the talk-time cell from scratch: it empties the layout, then adds a TimerLabel
     * started at the most active call segment's last timer event time, when there is such a
     * segment and the user may view calls. It is used when the cell is generated; later changes
     * are applied to the same layout in updateAgent.
     */
    private void updateTalkTimeLayout(final Layout layout, final Agent agent)
    {
        app.access(new Runnable()
        {
            @Override
            public void run()
            {
                // Clear container
                layout.removeAllComponents();
            }
        });

        // Can the current user view calls
        boolean viewCallAllowed = true;
        // An agent without an extension has no call segment, so the allowed default never leads to
        // a timer in that case.
        if (agent.getExtension() != null)
        {
            viewCallAllowed = agent.getExtension().hasPermission(app.getCurrentUser(), "viewCalls");
        }

        // Get current call segment
        final CallSegment mostActiveCallSegment = getCurrentAgentMostActiveCallSegment(agent);

        // Only show the talk time for a visible call
        if (mostActiveCallSegment != null && viewCallAllowed)
        {
            app.access(new Runnable()
            {
                @Override
                public void run()
                {
                    TimerLabel timerLabel = new TimerLabel();
                    layout.addComponent(timerLabel);
                    timerLabel.setStartTime(mostActiveCallSegment.getLastTimerEventTime());
                }

            });
        }
    }

    /**
     * Returns null when the agent has no extension, otherwise the segment PbxUtilities picks as
     * most active on that extension.
     */
    private static CallSegment getCurrentAgentMostActiveCallSegment(Agent agent)
    {
        Extension extension = agent.getExtension();
        if (extension == null)
        {
            return null;
        }

        return PbxUtilities.getMostActiveCallSegment(agent.getExtension());
    }

    /**
     * Encodes the call state as an int for the wrapper: -1 for no extension, otherwise the ordinal
     * of the most active state, which is never negative, so -1 cannot collide with a real state.
     * updateAgent compares these numbers to detect a change.
     */
    private int getCurrentAgentMostActiveCallState(Agent agent)
    {
        Extension extension = agent.getExtension();
        if (extension == null)
        {
            return -1;
        }

        // Get call state
        CallSegmentState state = PbxUtilities.getMostActiveState(extension);

        return state.ordinal();

    }

    /**
     * Row name as display name plus extension number in guillemets, for example display name
     * "Reception" and number "201" give "Reception «201»"; the empty string without an extension
     * keeps wrapper comparisons free of null.
     */
    private static String getCurrentName(Agent agent)
    {
        Extension extension = agent.getExtension();
        if (extension == null)
        {
            return "";
        }

        // Update agent name
        String name = extension.getDisplayName() + " «" + extension.getExtensionNumber() + "»";
        return name;
    }

    /**
     * Caller id name followed by the number in guillemets, with the number part left out when
     * empty: name "Sales" and number "555" give "Sales «555»", an empty number gives just "Sales".
     * Returns an empty string without an active segment, which updateAgent relies on to leave an
     * idle row unmasked.
     */
    private static String getCurrentAgentTalkingTo(Agent agent)
    {
        CallSegment mostActiveCallSegment = getCurrentAgentMostActiveCallSegment(agent);
        if (mostActiveCallSegment == null)
        {
            return "";
        }

        String name = PbxUtilities.getCallerIdNameText(mostActiveCallSegment);
        String number = PbxUtilities.getCallerIdNumberText(mostActiveCallSegment);
        return name + (number.isEmpty() ? "" : " «" + number + "»");
    }

    /**
     * Start time for the talk timer, or -1 when there is no active segment; updateAgent reads -1
     * as no timer.
     */
    private static long getCurrentAgentCallEventTime(Agent agent)
    {
        CallSegment mostActiveCallSegment = getCurrentAgentMostActiveCallSegment(agent);
        if (mostActiveCallSegment == null)
        {
            return -1;
        }
        return mostActiveCallSegment.getLastTimerEventTime();
    }

    /**
     * The three statistic readers expect the agent to have statistics named callsTaken,
     * lastCallTime and penalty with Integer, Long and Integer values; the casts and unboxing fail
     * otherwise.
     */
    private static int getCurrentAgentCallsTaken(Agent agent)
    {
        return (Integer) agent.getStatistics().get("name", "callsTaken").getValue();
    }

    private static long getCurrentAgentLastCallTime(Agent agent)
    {
        return (Long) agent.getStatistics().get("name", "lastCallTime").getValue();
    }

    private static int getCurrentAgentPenalty(Agent agent)
    {
        return (Integer) agent.getStatistics().get("name", "penalty").getValue();
    }

    /**
     * Rechecks the three action buttons of every row against the current permissions, with the
     * same rules as ActionColumnGenerator: pause needs pauseAgent on the extension, penalty needs
     * setPenalty, and logout needs loginAgent on both the extension and the queue plus a dynamic
     * agent. Rows without an extension hide all three. All rows are rechecked because one
     * permission listener instance serves the queue and every extension.
     */
    private void updateButtonVisibility()
    {
        for (Entry<QueueAgentWrapper, AgentGeneratedComponentTracker> entry : agentGeneratedComponentTrackers.entrySet())
        {
            Extension agentExtension = entry.getKey().getAgent().getExtension();
            AgentGeneratedComponentTracker tracker = entry.getValue();

            // Pause button
            final boolean pauseAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "pauseAgent");
            final Button pauseButton = tracker.getPauseButton();
            app.access(new Runnable()
            {
                @Override
                public void run()
                {
                    pauseButton.setVisible(pauseAllowed);
                }
            });

            // Peanlty button
            final boolean peanltyAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "setPenalty");
            final Button penaltyButton = tracker.getPenaltyButton();
            app.access(new Runnable()
            {
                @Override
                public void run()
                {
                    penaltyButton.setVisible(peanltyAllowed);
                }
            });

            // Logout button
            final boolean logoutAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "loginAgent") && queue.hasPermission(app.getCurrentUser(), "loginAgent") && entry.getKey().getAgent().isDynamic();
            // The conditional binds looser than the && chain, so without an extension the result
            // is false and the queue is not consulted.
            final Button logoutButton = tracker.getLogoutButton();
            app.access(new Runnable()
            {
                @Override
                public void run()
                {
                    logoutButton.setVisible(logoutAllowed);
                }
            });

        }
    }

    /**
     * Saves the column layout as a configuration string that applyConfig restores with
     * parseTableConfiguration, and persists the dashboard.
     */
    @Override
    public void columnReorder(ColumnReorderEvent event)
    {
        configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
        app.getDashboardManager().save();
    }

    /**
     * Same as columnReorder; width changes are saved in the same tableConfig string.
     */
    @Override
    public void columnResize(ColumnResizeEvent event)
    {
        configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
        app.getDashboardManager().save();
    }

    /**
     * Reacts to the PBX model's queue collection, but only for the queue whose configurationId
     * matches confId. On removal it drops the queue listeners and all rows and clears queue, so
     * updateError shows the removed message; any other event type for this queue only reruns
     * updateError and leaves queue unchanged.
     */
    public void collectionChange(CollectionChangeEvent event)
    {
        if (event.getValue() instanceof Queue)
        {
            Queue q = (Queue) event.getValue();

            // Only react to changes of the monitored queue
            if (q.getConfigurationId().equals(confId))
            {
                if (event.getType() == CollectionChangeEvent.Type.REMOVE)
                {
                    // The same listeners that attach registered, removed before queue is cleared
                    // so the removed queue no longer calls into the widget.
                    queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
                    queue.removePermissionListener("loginAgent", app.getCurrentUser(), queueButtonPermissionListener);
                    queue.removePropertyChangeListener("enabled", queueEnableListener);
                    queue.removeCollectionChangeListener("agent", agentCollectionListener);

                    for (Agent agent : queue.getAgents())
                    {
                        removeAgent(agent);
                    }
                    queue = null;
                }

                // Update error view
                updateError();
            }
        }
    }

    /**
     * Changes to the current user's full property switch between the unlicensed message and the
     * normal view.
     */
    private class UserLicensedListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateError();
        }

    }

    /**
     * Enabling or disabling the queue switches between the disabled message and the table.
     */
    private class QueueEnableListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            updateError();
        }

    }

    /**
     * Gaining or losing display permission on the queue switches between the permission message
     * and the table.
     */
    private class QueueDisplayPermissionListener implements IPermissionChangeListener
    {

        @Override
        public void permissionChanged(Permissible source, String permissionIdentifier, User user, boolean newValue)
        {
            updateError();
        }

    }

    /**
     * Shared by the queue's loginAgent permission and the three button permissions of every agent
     * extension; it does not look at which one changed.
     */
    private class QueueButtonPermissionListener implements IPermissionChangeListener
    {

        @Override
        public void permissionChanged(Permissible source, String permissionIdentifier, User user, boolean newValue)
        {
            updateButtonVisibility();
        }

    }

    /**
     * Adds a row and re-sorts on ADD; every other event type is handled as removal of that agent.
     */
    private class AgentCollectionListener implements CollectionChangeListener
    {
        public void collectionChange(CollectionChangeEvent event)
        {
            // Get agent
            final Agent agent = (Agent) event.getValue();

            // Added or removed?
            if (event.getType() == CollectionChangeEvent.Type.ADD)
            {
                addAgent(agent);

                // Re-sort
                app.access(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        table.sort();
                    }

                });
            }
            else
            {
                removeAgent(agent);
            }
        }
    }

    /**
     * Handles an agent's property changes: state refreshes the row through updateAgent, paused
     * updates the pause button, and extension moves the watcher and permission listeners from the
     * old extension to the new one. Every change, handled or not, ends with a re-sort.
     */
    private class AgentPropertyListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Get agent
            Agent agent = (Agent) event.getSource();

            // Get agent wrapper
            QueueAgentWrapper wrapper = queueAgentWrappers.get(agent);

            // Component tracker
            AgentGeneratedComponentTracker tracker = agentGeneratedComponentTrackers.get(wrapper);

            // State changed?
            if (event.getPropertyName().equals("state"))
            {
                updateAgent(wrapper.getAgent());
            }

            // Pause changed
            if (event.getPropertyName().equals("paused"))
            {
                // The pause button stays null until the actions cell for this row has been
                // generated, so nothing is changed before that.
                Button pauseButton = tracker.getPauseButton();
                if (pauseButton != null)
                {
                    updatePauseButton(pauseButton, agent);
                }
            }
            else if (event.getPropertyName().equals("extension"))
            {
                // Get old and new extension
                Extension oldExtension = (Extension) event.getOldValue();
                Extension newExtension = (Extension) event.getNewValue();

                // Start and stop listening
                if (oldExtension != null)
                {
                    // The old extension comes from the event, because removeExtension needs it to
                    // find and destroy its watcher.
                    removeExtension(oldExtension);
                }
                if (newExtension != null)
                {
                    addExtension(newExtension);
                }
            }

            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    // Re-sort
                    table.sort();
                }

            });
        }

    }

    /**
     * Refreshes a row when a statistic's value changes, but only if the statistic's name is also a
     * container property. For example a statistic named penalty matches the wrapper's penalty
     * property and triggers updateAgent, while a statistic whose name is not a wrapper property
     * gives a null property and is ignored.
     */
    private class AgentStatisticPropertyListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Get statistic
            final Statistic<?> statistic = (Statistic<?>) event.getSource();

            // Get agent from statistic
            Agent agent = statistic.getAgent();

            // Get wrapper for agent
            QueueAgentWrapper wrapper = queueAgentWrappers.get(agent);

            // Only update when the statistic is a property of the container
            final Property<?> property = data.getContainerProperty(wrapper, statistic.getName());
            if (property != null)
            {
                updateAgent(wrapper.getAgent());
            }
        }

    }

    /**
     * State watcher for one agent extension that refreshes the matching row when the extension's
     * call state changes, and also when its display name or number changes, since both appear in
     * the name column.
     */
    private class AgentExtensionWatcher extends ExtensionStateWatcher
    {
        public AgentExtensionWatcher(Extension extension)
        {
            super(extension);

            // Collect rapid state changes and only refresh once they settle
            setDelayTime(400);
        }

        @Override
        protected void extensionStateChanged()
        {
            QueueAgentWrapper wrapper = getQueueAgentWrapperFromExtension();
            if (wrapper != null)
            {
                updateAgent(wrapper.getAgent());
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // The base watcher's handling is kept, and the check below only adds a refresh for
            // name changes.
            super.propertyChange(event);

            // Check extension properties
            if (event.getSource() instanceof Extension && event.getSource().equals(extension))
            {
                if (event.getPropertyName().equals("displayName") || event.getPropertyName().equals("extensionNumber"))
                {
                    QueueAgentWrapper wrapper = getQueueAgentWrapperFromExtension();
                    if (wrapper != null)
                    {
                        updateAgent(wrapper.getAgent());
                    }
                }
            }
        }

        /**
         * Finds the row for this extension by walking the extension's agents and returning the
         * first one this widget shows, or null when none is shown; when several shown agents share
         * the extension, only the first found is refreshed.
         */
        private QueueAgentWrapper getQueueAgentWrapperFromExtension()
        {
            for (Agent agent : extension.getAgents())
            {
                QueueAgentWrapper watcher = queueAgentWrappers.get(agent);
                if (watcher != null)
                {
                    return watcher;
                }
            }
            return null;
        }

    }

    /**
     * Drag payload for a table row, built by AgentTable.getTransferable.
     */
    private class AgentTransferable extends TableTransferable
    {

        private static final long serialVersionUID = 1L;

        protected AgentTransferable(Map<String, Object> rawVariables)
        {
            // TableTransferable is an inner class of Table, so the table is its enclosing instance
            table.super(rawVariables);
        }

        /**
         * Returns the dragged agent's most active call segment when it has one, otherwise its
         * extension, which may be null; the itemId variable of the row holds the
         * QueueAgentWrapper.
         */
        @Override
        public Object getItemId()
        {
            Agent agent = ((QueueAgentWrapper) getData("itemId")).getAgent();
            CallSegment callSegment = getCurrentAgentMostActiveCallSegment(agent);
            if (callSegment != null)
            {
                return callSegment;
            }
            else
            {
                return agent.getExtension();
            }
        }
    }

    /**
     * Builds a fresh 16 by 16 pixel state label for a row, styles it from the agent's extension
     * and stores it in the tracker, so that updateAgent restyles this label when the call state
     * changes.
     */
    private class CallStateColumnGenerator implements ColumnGenerator
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId)
        {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            AgentGeneratedComponentTracker tracker = agentGeneratedComponentTrackers.get(queueAgentWrapper);

            // Create call state label
            Label label = new Label();
            label.addStyleName("extension-queue-state-label");
            label.setWidth("16px");
            label.setHeight("16px");
            updateCallStatusLabel(label, queueAgentWrapper.getAgent());
            tracker.setCallStateLabel(label);

            return label;
        }
    }

    /**
     * Builds the talk-time layout for a row and stores it in the tracker; updateAgent later adds,
     * restarts or removes the TimerLabel in it.
     */
    private class TalkTimeColumnGenerator implements ColumnGenerator
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId)
        {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            final AgentGeneratedComponentTracker tracker = agentGeneratedComponentTrackers.get(queueAgentWrapper);

            HorizontalLayout talkTimeLayout = new HorizontalLayout();
            talkTimeLayout.setMargin(false);
            updateTalkTimeLayout(talkTimeLayout, queueAgentWrapper.getAgent());

            tracker.setTalkTimeLayout(talkTimeLayout);
            return talkTimeLayout;
        }
    }

    /**
     * Builds the three action buttons of a row, with visibility decided by the same permission
     * rules as updateButtonVisibility, and stores them in the tracker so permission and pause
     * changes can update them later. The click listeners capture the row wrapper and call
     * togglePause, setPenalty or logoutAgent for its agent.
     */
    private class ActionColumnGenerator implements ColumnGenerator
    {

        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId)
        {
            final QueueAgentWrapper queueAgentWrapper = (QueueAgentWrapper) itemId;
            final Extension agentExtension = queueAgentWrapper.getAgent().getExtension();

            final AgentGeneratedComponentTracker tracker = agentGeneratedComponentTrackers.get(queueAgentWrapper);

            HorizontalLayout layout = new HorizontalLayout();
            layout.setMargin(false);
            layout.setSpacing(true);

            // Add pause button
            boolean pauseAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "pauseAgent");

            Button pauseButton = new Button();
            pauseButton.setVisible(pauseAllowed);
            pauseButton.addStyleName("link");
            pauseButton.setWidth("20px");
            pauseButton.setHeight("20px");
            pauseButton.addStyleName("action-button");
            // Sets the initial icon and description from the agent's current paused flag.
            updatePauseButton(pauseButton, queueAgentWrapper.getAgent());
            layout.addComponent(pauseButton);
            tracker.setPauseButton(pauseButton);

            // Listen for clicks
            pauseButton.addClickListener(new ClickListener()
            {
                private static final long serialVersionUID = 1L;

                public void buttonClick(ClickEvent event)
                {
                    togglePause(queueAgentWrapper.getAgent());
                }
            });
            tracker.setPauseButton(pauseButton);

            // Check peanlty
            boolean peanltyAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "setPenalty");

            Button penaltyButton = new Button();
            penaltyButton.setVisible(peanltyAllowed);
            penaltyButton.setDescription(app.getLanguage().get(I18N_KEY_PENALTY_BUTTON_DESC));
            penaltyButton.setIcon(peanltyImage);
            penaltyButton.addStyleName("link");
            penaltyButton.setWidth("20px");
            penaltyButton.setHeight("20px");
            penaltyButton.addStyleName("action-button");
            layout.addComponent(penaltyButton);

            // Listen for clicks
            penaltyButton.addClickListener(new ClickListener()
            {
                private static final long serialVersionUID = 1L;

                public void buttonClick(ClickEvent event)
                {
                    setPenalty(queueAgentWrapper.getAgent());
                }
            });
            tracker.setPenaltyButton(penaltyButton);

            // Add logout button
            boolean logoutAllowed = agentExtension == null ? false : agentExtension.hasPermission(app.getCurrentUser(), "loginAgent") && queue.hasPermission(app.getCurrentUser(), "loginAgent") && queueAgentWrapper.getAgent().isDynamic();

            // Logout needs loginAgent on both the extension and this queue and applies only to
            // dynamic agents.
            Button logoutButton = new Button();
            logoutButton.setVisible(logoutAllowed);
            logoutButton.setIcon(logoutImage);
            logoutButton.setDescription(app.getLanguage().get(I18N_KEY_LOGOUT_BUTTON_DESC));
            logoutButton.addStyleName("link");
            logoutButton.setWidth("20px");
            logoutButton.setHeight("20px");
            logoutButton.addStyleName("action-button");
            layout.addComponent(logoutButton);

            // Listen for clicks
            logoutButton.addClickListener(new ClickListener()
            {
                private static final long serialVersionUID = 1L;

                public void buttonClick(ClickEvent event)
                {
                    logoutAgent(queueAgentWrapper.getAgent());
                }
            });
            tracker.setLogoutButton(logoutButton);

            return layout;
        }
    }

    /**
     * Text for the callsTaken column, produced by PbxUtilities from the statistic object.
     */
    private class CallsTakenPropertyFormater implements ITablePropertyFormatter
    {
        public String format(Object obj)
        {
            QueueAgentWrapper wrapper = (QueueAgentWrapper) obj;
            Statistic<?> statistic = wrapper.getAgent().getStatistics().get("name", "callsTaken");
            return PbxUtilities.getStatisticString(app, statistic);
        }
    }

    /**
     * Text for the lastCallTime column: zero means no recorded call and gives an empty cell; any
     * other value is read as milliseconds since the epoch, as java.util.Date expects, and printed
     * in medium date and time style for the browser's locale.
     */
    private class LastCallTimePropertyFormater implements ITablePropertyFormatter
    {
        public String format(Object obj)
        {
            QueueAgentWrapper wrapper = (QueueAgentWrapper) obj;
            DateAndTimeStatistic statistic = (DateAndTimeStatistic) wrapper.getAgent().getStatistics().get("name", "lastCallTime");

            // Empty if 0
            if (statistic.getValue() == 0)
            {
                return "";
            }

            // Format
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getBrowserLocale()).format(new Date(statistic.getValue()));
        }
    }

    /**
     * Server-side drop filter: it rejects drags that start in this same table, drags whose data
     * cannot be read, and any data that is not a CallSegment. Rejecting the own table keeps an
     * agent row, whose transferable can yield a call segment, from being dropped onto another row
     * of the same widget.
     */
    private class ClassTypeCriterion extends ServerSideCriterion
    {
        private static final long serialVersionUID = 1L;

        public boolean accept(DragAndDropEvent dragEvent)
        {
            // Dragged from the same component?
            if (dragEvent.getTransferable().getSourceComponent().equals(table))
            {
                return false;
            }

            // Get data
            Object data = null;
            try
            {
                data = Utilities.getDataFromDragAndDropEvent(dragEvent);
            }
            catch (Exception e)
            {
                return false;
            }

            return (data instanceof CallSegment);
        }
    }

    /**
     * Holds the components generated for one row. Each field stays null until its column generator
     * has run, which is why updateAgent and AgentPropertyListener check the label, layout and
     * pause button for null before use.
     */
    private class AgentGeneratedComponentTracker
    {

        private Label callStateLabel;
        private HorizontalLayout talkTimeLayout;
        private Button pauseButton;
        private Button penaltyButton;
        private Button logoutButton;

        public Label getCallStateLabel()
        {
            return callStateLabel;
        }

        public void setCallStateLabel(Label callStateLabel)
        {
            this.callStateLabel = callStateLabel;
        }

        public Button getPauseButton()
        {
            return pauseButton;
        }

        public void setPauseButton(Button pauseButton)
        {
            this.pauseButton = pauseButton;
        }

        public Button getPenaltyButton()
        {
            return penaltyButton;
        }

        public void setPenaltyButton(Button penaltyButton)
        {
            this.penaltyButton = penaltyButton;
        }

        public Button getLogoutButton()
        {
            return logoutButton;
        }

        public void setLogoutButton(Button logoutButton)
        {
            this.logoutButton = logoutButton;
        }

        public HorizontalLayout getTalkTimeLayout()
        {
            return talkTimeLayout;
        }

        public void setTalkTimeLayout(HorizontalLayout talkTimeLayout)
        {
            this.talkTimeLayout = talkTimeLayout;
        }

    }

    /**
     * Recomputes every displayed value of one agent, compares each with the wrapper's cached
     * value, stores the new value in the wrapper, and, only when something changed, pushes the
     * changed values to the container and tracked components and re-sorts once. It is synchronized
     * on the widget so that concurrent calls from watchers and listeners cannot interleave the
     * compare-then-set on a wrapper.
     */
    private synchronized void updateAgent(Agent agent)
    {
        // Get wrapper
        final QueueAgentWrapper wrapper = queueAgentWrappers.get(agent);
        if (wrapper == null)
        {
            // Removed while waiting for lock
            return;
        }

        // Get tracker
        final AgentGeneratedComponentTracker tracker = agentGeneratedComponentTrackers.get(wrapper);
        if (tracker == null)
        {
            // Removed while waiting for lock
            return;
        }

        // Get correct extension
        final Extension extension = agent.getExtension();

        // Get current call state and compare with old one
        int callState = getCurrentAgentMostActiveCallState(agent);
        // Each value follows the same pattern: compare with the cached value, remember whether it
        // changed, and store the new value right away.
        boolean callStateUpdated = !(wrapper.getCallState() == callState);
        wrapper.setCallState(callState);

        // Check name
        String name = getCurrentName(agent);
        final boolean nameUpdated = !wrapper.getName().equals(name);
        wrapper.setName(name);

        // Check agent name
        final String agentName = agent.getName();
        final boolean agentNameUpdated = !wrapper.getAgentName().equals(agentName);
        wrapper.setAgentName(agentName);

        // Check talking to
        String talkingTo = getCurrentAgentTalkingTo(agent);

        // Caller id not allowed?
        if (!talkingTo.isEmpty() && extension != null && !extension.hasPermission(app.getCurrentUser(), "viewCallerId"))
        {
            // When a call exists but the user may not see caller ids, a fixed mask replaces name
            // and number; an empty talkingTo stays empty so an idle row shows no mask.
            talkingTo = "XXXX «XXX-XXX-XXXX»";
        }
        // Missing viewCalls wins over masking: a user with viewCallerId but not viewCalls, or with
        // neither, sees an empty cell, while viewCalls without viewCallerId shows the mask.
        if (extension != null && !extension.hasPermission(app.getCurrentUser(), "viewCalls"))
        {
            talkingTo = "";
        }

        final String ftalkingTo = talkingTo;
        final boolean talkingToUpdated = !wrapper.getTalkingTo().equals(ftalkingTo);
        wrapper.setTalkingTo(ftalkingTo);

        // Get call event time
        long talkTime = getCurrentAgentCallEventTime(agent);

        // Hide the talk time when calls may not be viewed
        if (extension != null && !extension.hasPermission(app.getCurrentUser(), "viewCalls"))
        {
            // Without viewCalls the timer is treated like an idle agent, so the talk-time cell is
            // emptied below.
            talkTime = -1;
        }

        // Compare it to the old talk time
        final long ftalkTime = talkTime;
        boolean talkTimeUpdated = !(wrapper.getTalkTime() == ftalkTime);
        wrapper.setTalkTime(talkTime);

        // Update agent state
        final String agentState = String.valueOf(agent.getState());
        // The state is cached as its string form, so a change is detected by string equality; a
        // null state becomes "null".
        final boolean agentStateUpdated = !wrapper.getAgentState().equals(agentState);
        wrapper.setAgentState(agentState);

        // Get calls taken
        final int callsTaken = getCurrentAgentCallsTaken(agent);
        final boolean callsTakenUpdated = !(wrapper.getCallsTaken() == callsTaken);
        wrapper.setCallsTaken(callsTaken);

        // Get last call time
        final long lastCallTime = getCurrentAgentLastCallTime(agent);
        final boolean lastCallTimeUpdated = !(wrapper.getLastCallTime() == lastCallTime);
        wrapper.setLastCallTime(lastCallTime);

        // Get penalty
        final int penalty = getCurrentAgentPenalty(agent);
        final boolean penaltyUpdated = !(wrapper.getPenalty() == penalty);
        wrapper.setPenalty(penalty);

        // Check if anything changed
        if (callStateUpdated || nameUpdated || agentNameUpdated || talkingToUpdated || talkTimeUpdated || agentStateUpdated || callsTakenUpdated || lastCallTimeUpdated || penaltyUpdated)
        {
            // Make sure this item is still part of the container
            if (!data.containsId(wrapper))
            {
                // The row may have left the container since the wrapper was looked up, for example
                // through removeAgent, so no property of a missing item is written.
                return;
            }

            // Update call state
            if (callStateUpdated)
            {
                // The state is read again inside the runnable, so the container gets the value
                // current when the UI task runs.
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "callState").setValue(getCurrentAgentMostActiveCallState(wrapper.getAgent()));
                    }
                });

                // Update caller state display
                if (tracker.getCallStateLabel() != null)
                {
                    // Restyles the tracked label only if the state cell has been generated.
                    updateCallStatusLabel(tracker.getCallStateLabel(), wrapper.getAgent());
                }
            }

            // Update name
            if (nameUpdated)
            {
                // Setting the container property calls the wrapper's setter again with the value
                // already stored there, but it also notifies the table, which repaints the cell.
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "name").setValue(name);
                    }
                });
            }

            // Agent name
            if (agentNameUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "agentName").setValue(agentName);
                    }
                });
            }

            // Update talking to
            if (talkingToUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "talkingTo").setValue(ftalkingTo);
                    }
                });
            }

            // Update talk time
            if (talkTimeUpdated && tracker.getTalkTimeLayout() != null)
            {
                // We need a talk time label?
                final boolean needsTimer = ftalkTime > -1;

                // Add talk time
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Get timer
                        TimerLabel timerLabel = null;
                        // needsTimer is false for a start time of -1, meaning no active visible
                        // call, and true for zero or more. Only TimerLabels are ever added to this
                        // layout, so its first component, if any, is the current timer.
                        if (tracker.getTalkTimeLayout().getComponentCount() > 0)
                        {
                            timerLabel = (TimerLabel) tracker.getTalkTimeLayout().getComponent(0);
                        }

                        // Need a talk timer
                        if (needsTimer && timerLabel == null)
                        {
                            // Add timer
                            timerLabel = new TimerLabel();
                            // Of the three cases, a needed but missing timer is added here, an
                            // unneeded one is removed below, and an existing one is restarted from
                            // the new start time; no timer and no need means nothing to do. A cell
                            // not yet generated is skipped by the layout check and gets the value
                            // from updateTalkTimeLayout when built.
                            tracker.getTalkTimeLayout().addComponent(timerLabel);
                            timerLabel.setStartTime(ftalkTime);
                        }
                        // No timer needed
                        else if (!needsTimer && timerLabel != null)
                        {
                            // Remove timer
                            tracker.getTalkTimeLayout().removeAllComponents();
                        }
                        // Update time
                        else if (needsTimer && timerLabel != null)
                        {
                            timerLabel.setStartTime(ftalkTime);
                        }

                    }
                });
            }

            // Update calls taken
            if (callsTakenUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "callsTaken").setValue(callsTaken);
                    }
                });
            }

            // Update last call time
            if (lastCallTimeUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "lastCallTime").setValue(lastCallTime);
                    }
                });
            }

            // Update penalty
            if (penaltyUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "penalty").setValue(penalty);
                    }
                });
            }

            // Update agent state
            if (agentStateUpdated)
            {
                app.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update container
                        data.getContainerProperty(wrapper, "agentState").setValue(agentState);
                    }
                });
            }

            // Re-sort
            app.access(new Runnable()
            {

                @Override
                public void run()
                {
                    // One re-sort after all changes of this update.
                    table.sort();
                }

            });
        }
    }

    /**
     * Row bean used both as container item id and as item; its getter and setter pairs become the
     * container properties the columns show. The constructor fills every cached value from the
     * agent, and updateAgent keeps them current. It does not override equals or hashCode, so maps
     * and the container identify rows by instance, and lookups go through queueAgentWrappers to
     * reach the same instance.
     */
    public class QueueAgentWrapper
    {

        private Agent agent;
        private String name;
        /**
         * These initial values are overwritten by the constructor.
         */
        private int callState = 0;
        private String agentName;
        private String talkingTo;
        private long talkTime = 0;
        private String agentState;
        private int callsTaken = 0;
        private long lastCallTime = 0;
        private int penalty = 0;

        public QueueAgentWrapper(Agent agent)
        {
            this.agent = agent;

            // Get information about agent
            agentName = agent.getName();
            // The derived values come from the widget's helper methods, so the rules for -1, empty
            // strings and name formats match those used in updateAgent.
            callState = getCurrentAgentMostActiveCallState(agent);
            name = getCurrentName(agent);
            talkingTo = getCurrentAgentTalkingTo(agent);
            talkTime = getCurrentAgentCallEventTime(agent);
            agentState = String.valueOf(agent.getState());
            callsTaken = getCurrentAgentCallsTaken(agent);
            lastCallTime = getCurrentAgentLastCallTime(agent);
            penalty = getCurrentAgentPenalty(agent);
        }

        public Agent getAgent()
        {
            return agent;
        }

        public int getCallState()
        {
            return callState;
        }

        public void setCallState(int callState)
        {
            this.callState = callState;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getAgentName()
        {
            return agentName;
        }

        public void setAgentName(String agentName)
        {
            this.agentName = agentName;
        }

        public String getTalkingTo()
        {
            return talkingTo;
        }

        public void setTalkingTo(String talkingTo)
        {
            this.talkingTo = talkingTo;
        }

        public long getTalkTime()
        {
            return talkTime;
        }

        public void setTalkTime(long talkTime)
        {
            this.talkTime = talkTime;
        }

        public String getAgentState()
        {
            return agentState;
        }

        public void setAgentState(String agentState)
        {
            this.agentState = agentState;
        }

        public int getCallsTaken()
        {
            return callsTaken;
        }

        public void setCallsTaken(int callsTaken)
        {
            this.callsTaken = callsTaken;
        }

        public long getLastCallTime()
        {
            return lastCallTime;
        }

        public void setLastCallTime(long lastCallTime)
        {
            this.lastCallTime = lastCallTime;
        }

        public int getPenalty()
        {
            return penalty;
        }

        public void setPenalty(int penalty)
        {
            this.penalty = penalty;
        }

    }
}
