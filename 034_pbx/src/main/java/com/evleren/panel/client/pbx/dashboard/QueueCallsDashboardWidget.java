/*
 * Shows the calls waiting in one PBX queue as a sortable table inside a dashboard widget, with the
 * queue picked from the widget configuration by configuration id or by identifier. Each call
 * segment is wrapped in a QueueCallSegmentWrapper, which is stored both in a map keyed by the
 * segment and in a bean container that feeds the table. attach loads the current segments and
 * subscribes to the queue's segments, its enabled flag, the display permission, the model's queue
 * collection and the user's "full" property; detach and queue removal undo these subscriptions.
 * Any of those changes re-runs updateError, which shows either the table or a single error
 * message. Dropping a call segment from another component requests a transfer into this queue,
 * double-clicking a row transfers that call to the user's default extension, and column moves or
 * resizes are written back into the configuration.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientCore;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.FactoriedPbxClientSession;
import com.evleren.panel.client.pbx.PbxUtilities;
import com.evleren.panel.client.session.SessionNotAvailableException;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.core.model.IPermissionChangeListener;
import com.evleren.panel.lib.core.model.Permissible;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleReply;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.pbx.model.QueueCallSegment;
import com.evleren.panel.lib.pbx.request.transfer.TransferToExtensionRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToQueueReply;
import com.evleren.panel.lib.pbx.request.transfer.TransferToQueueRequest;
import com.evleren.panel.lib.util.BPConcurrentHashMap;
import com.evleren.panel.lib.vaadin.Utilities;
import com.evleren.panel.vaadin.ui.TimerLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueCallsDashboardWidget extends DashboardWidget implements DropHandler,
        CollectionChangeListener, Table.ColumnReorderListener, Table.ColumnResizeListener {
    private static final long serialVersionUID = 5667104586111647844L;

    /* Subclass of table so we can override getTransferable method. */
    private class QueueTable extends Table {
        private static final long serialVersionUID = 1L;

        /**
         * Drags started from a row of this table get a CallSegmentTransferable, whose getItemId
         * returns the underlying CallSegment rather than the wrapper that serves as the table item
         * id.
         */
        @Override
        public TableTransferable getTransferable(Map<String, Object> rawVariables) {
            return new CallSegmentTransferable(rawVariables);
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(QueueCallsDashboardWidget.class);
    /**
     * The I18N keys are resolved through app.getLanguage(); the value for I18N_KEY_TITLE carries a
     * %name% placeholder that getTitle fills in.
     */
    private static final String I18N_KEY_PERMISSION_ERROR_MESSAGE =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.permission_error_message";
    private static final String I18N_KEY_DISABLED_ERROR_MESSAGE =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.disabled_error_message";
    private static final String I18N_KEY_TITLE =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.title";
    private static final String I18N_KEY_DURATION_COL_LABEL =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.duration_col_label";
    private static final String I18N_KEY_CALLERID_COL_LABEL =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.callerid_col_label";
    private static final String I18N_KEY_POSITION_COL_LABEL =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.position_col_label";
    private static final String I18N_KEY_REMOVED_ERROR_TITLE =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.removed_error_title";
    private static final String I18N_KEY_REMOVED_ERROR_MESSAGE =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.removed_error_message";
    private static final String I18N_KEY_UNLICENSED =
            "com.evleren.panel.client.pbx.dashboard.queuecalls.unlicensed";
    /**
     * Returned by getName as the widget's type name.
     */
    public static final String NAME =
            "com.evleren.panel.client.pbx.dashboard.QueueCallsDashboardWidget";

    /**
     * Set in startup; until then applyConfig skips the queue lookup, and attach and detach call it
     * unguarded, so startup has to run before the widget is attached.
     */
    private FactoriedPbxClientSession session;
    /**
     * Null when no configured queue was found or after the model removed it; updateError then
     * shows the "removed" message.
     */
    private Queue queue;
    /**
     * A BeanItemContainer uses each wrapper bean as its own item id, which is why the click and
     * generated-column code casts item ids straight to QueueCallSegmentWrapper.
     */
    private BeanItemContainer<QueueCallSegmentWrapper> data;
    private Table table;
    /**
     * Holds errorLabel centred and takes the table's place whenever updateError finds a blocking
     * condition.
     */
    private VerticalLayout errorComponent;
    /**
     * Lets removeCallSegment and the position listener find the wrapper from a CallSegment,
     * because the container is keyed by wrapper instances.
     */
    private Map<CallSegment, QueueCallSegmentWrapper> queueCallSegmentWrappers =
            new BPConcurrentHashMap<CallSegment, QueueCallSegmentWrapper>();
    /**
     * Each listener is kept in a field so that the same instance can be unregistered in detach and
     * collectionChange.
     */
    private UserLicensedListener userLicensedListener = new UserLicensedListener();
    private CallSegmentCollectionListener callSegmentCollectionListener =
            new CallSegmentCollectionListener();
    private CallSegmentPositionListener callSegmentPositionListener =
            new CallSegmentPositionListener();
    private QueueEnableListener queueEnableListener = new QueueEnableListener();
    private QueueDisplayPermissionListener queueDisplayPermissionListener =
            new QueueDisplayPermissionListener();
    /**
     * Configuration id of the shown queue; collectionChange compares model events against it to
     * pick out this queue.
     */
    private String confId;
    private Label errorLabel;

    /**
     * {@inheritDoc}
     *
     * @see com.evleren.panel.client.dashboard.DashboardWidget#startup(java.util.Map)
     */
    @Override
    public void startup(Map<String, Object> properties) {
        super.startup(properties);

        try {
            // Without a PBX session the widget cannot work, so a missing session ends startup with
            // an IllegalStateException.
            session = (FactoriedPbxClientSession) app.getSessionManager().getSession(
                    "com.evleren.panel.client.pbx.session");
        } catch (SessionNotAvailableException e) {
            throw new IllegalStateException("PbxClientSession not available.", e);
        }

        // Settup error component.
        errorComponent = new VerticalLayout();
        errorComponent.setSizeFull();
        errorLabel = new Label();
        errorLabel.setSizeUndefined();
        errorComponent.addComponent(errorLabel);
        errorComponent.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);

        // Setup data container.
        data = new BeanItemContainer<QueueCallSegmentWrapper>(QueueCallSegmentWrapper.class);
        // Sorting goes through CallSegmentItemComparator on the property values, so the int
        // position column compares as Integers.
        data.setItemSorter(new DefaultItemSorter(new CallSegmentItemComparator()));

        // Setup child list view
        table = new QueueTable();

        // Setup view
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(false);
        table.setMultiSelect(false);
        table.setColumnReorderingAllowed(true);
        table.setColumnCollapsingAllowed(true);
        table.addStyleName("borderless");
        // Rows can be dragged out, and the widget is its own drop target; which drops are accepted
        // is decided by ClassTypeCriterion.
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(this);
        table.addStyleName("no-vertical-drag-hints");
        table.addStyleName("no-horizontal-drag-hints");

        /* Add data source to table. */
        table.setContainerDataSource(data);
        // Double-clicking a row transfers that call to the current user's default extension.
        table.addItemClickListener(new ItemDoubleClickListener());

        /* Setup sorting. */
        table.setSortContainerPropertyId("position");
        // Integers compare in natural order, so the call at position 1 sorts above position 2.
        table.setSortAscending(true);

        // Duration is a generated column, so each cell is a TimerLabel built from the wrapper
        // rather than a plain container value.
        table.addGeneratedColumn("duration", new DurationColumnGenerator());

        // Make columns visible and set names.
        table.setVisibleColumns(new Object[] {"position", "callerId", "duration"});
        // Headers are given in the same order as the visible columns: position, caller id,
        // duration.
        table.setColumnHeaders(
                app.getLanguage().get(I18N_KEY_POSITION_COL_LABEL),
                app.getLanguage().get(I18N_KEY_CALLERID_COL_LABEL),
                app.getLanguage().get(I18N_KEY_DURATION_COL_LABEL));
        table.setColumnCollapsed("penalty", true);

        // Add column reordering listener.
        table.addColumnReorderListener(this);
        table.addColumnResizeListener(this);

        // Runs after the table exists so that a stored tableConfig can be applied to it;
        // applyConfig skips that step while table is null.
        applyConfig();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.evleren.panel.client.dashboard.DashboardWidget#getTitle()
     */
    @Override
    public String getTitle() {
        // With no queue the title is the "removed" title; otherwise %name% in the translated title
        // is replaced, e.g. "Queue %name%" with display name "Sales" gives "Queue Sales".
        if (queue == null) {
            return app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE);
        }
        return app.getLanguage().get(I18N_KEY_TITLE).replace("%name%", queue.getDisplayName());
    }

    /**
     * {@inheritDoc}
     *
     * @see com.evleren.panel.client.dashboard.DashboardWidget#applyConfig()
     */
    @Override
    protected void applyConfig() {
        super.applyConfig();

        // Restores the column layout that columnReorder and columnResize saved; skipped before
        // startup has created the table.
        if (table != null && configuration.containsKey("tableConfig")) {
            Utilities.parseTableConfiguration((String) configuration.get("tableConfig"), table);
        }

        // Before startup has fetched the session, only the table layout part is applied.
        if (session != null) {
            // Check for the queue configuration.
            confId = (String) configuration.get("configurationId");

            // The configuration id is tried first; once it matches, the queue and caption are set
            // and the method returns straight away.
            if (confId != null && session.getPbxModel().getQueues().containsIndex("configurationId", confId)) {
                queue = session.getPbxModel().getQueues().get("configurationId", confId);

                setCaption(getTitle());
                return;
            }

            // Falls back to the identifier; on a match the queue's configuration id is written
            // into the configuration, so later calls match on the first branch.
            String identifier = (String) configuration.get("identifier");

            if (identifier != null && session.getPbxModel().getQueues().containsIndex("identifier", identifier)) {

                queue = session.getPbxModel().getQueues().get("identifier", identifier);
                confId = queue.getConfigurationId();
                configuration.put("configurationId", confId);
                setCaption(getTitle());
            }

            // queue is not reset when neither key matches, so it keeps whatever value it had
            // before (null on the first call) when the error state is recomputed.
            updateError();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.evleren.panel.client.dashboard.DashboardWidget#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.ui.Component#attach()
     */
    @Override
    public void attach() {
        // Current segments are loaded before the segment listener is added; from then on adds and
        // removals arrive through callSegmentCollectionListener.
        super.attach();

        if (queue != null) {
            for (CallSegment callSegment : queue.getCallSegments()) {
                addCallSegment(callSegment);
            }

            queue.addCollectionChangeListener("callSegment", callSegmentCollectionListener);
            queue.addPropertyChangeListener("enabled", queueEnableListener);
            queue.addPermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
        }

        // Chooses between the table and an error message once the listeners are in place.
        updateError();

        // Registered even when queue is null, so that model queue events for confId still reach
        // collectionChange.
        session.getPbxModel().addCollectionChangeListener("queue", this);
        // The user's "full" property decides whether the unlicensed message is shown.
        app.getCurrentUser().addPropertyChangeListener("full", userLicensedListener);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.ui.Component#detach()
     */
    @Override
    public void detach() {
        // Mirrors attach: listeners are removed and every row is dropped, so the next attach
        // rebuilds the rows from the queue's current segments.
        super.detach();

        if (queue != null) {
            queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
            queue.removePropertyChangeListener("enabled", queueEnableListener);
            queue.removeCollectionChangeListener("callSegment", callSegmentCollectionListener);

            for (CallSegment callSegment : queue.getCallSegments()) {
                removeCallSegment(callSegment);
            }
        }

        session.getPbxModel().removeCollectionChangeListener("queue", this);
        app.getCurrentUser().removePropertyChangeListener("full", userLicensedListener);
    }

    // //////////////////////////////////////////
    //
    // /// Drop handler methods //////////////////
    //
    // //////////////////////////////////////////

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.event.dd.DropHandler#drop(com.vaadin.event.dd.DragAndDropEvent)
     */
    @Override
    public void drop(DragAndDropEvent event) {
        // Only a CallSegment payload leads to a transfer; any other dropped object is ignored.
        Object object = Utilities.getDataFromDragAndDropEvent(event);

        try {
            if (!(object instanceof CallSegment)) {
                return;
            }

            // The request goes to the PBX action destination of the current core server, named by
            // its id, and send returns the Reply checked below.
            Reply reply = ClientCore.getInstance().getCommunicationManager().getRequestConnection().send(
                    "com.evleren.panel.server.core.pbx.action-"
                            + session.getApp().getCurrentCoreServer().getId(),
                    new TransferToQueueRequest(session.getApp().getCurrentUser(), (CallSegment) object,
                            queue));

            if (reply.getException() == null) {
                // No exception so pass reply thru check permissible reply method to check for permissible
                // exceptions.
                session.getApp().checkPermissibleReply((TransferToQueueReply) reply);
            }
            else {
                // A reply that carries an exception is logged and shown to the user; nothing else
                // happens.
                logger.error("Failed to handle transfer to queue", reply.getException());
                session.getApp().openErrorDialog("Failed to handle transfer to queue",
                        reply.getException());
            }
        }
        catch (Exception e) {
            // Any failure while sending, including a reply of an unexpected type, ends in an error
            // dialog instead of propagating out of the drop.
            logger.error("Failed to handle drop event", e);
            session.getApp().openErrorDialog("Failed to handle drop event", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.event.dd.DropHandler#getAcceptCriterion()
     */
    @Override
    public AcceptCriterion getAcceptCriterion() {
        // A new server-side criterion is created on each call; it rejects drags from this table
        // and anything that is not a CallSegment.
        return new ClassTypeCriterion();
    }

    // //////////////////////////////////////////
    //
    // /// Utility methods ///////////////////////
    //
    // //////////////////////////////////////////

    private void addCallSegment(CallSegment callSegment) {
        // The wrapper constructor throws InvalidParameterException when the segment's extended
        // part is not a QueueCallSegment, before anything is stored.
        logger.debug("Adding call segment {}", callSegment);
        final QueueCallSegmentWrapper wrapper = new QueueCallSegmentWrapper(callSegment);

        // The map entry is stored before the container add, so the position listener can already
        // find this wrapper.
        queueCallSegmentWrappers.put(callSegment, wrapper);

        // Container and table changes are wrapped in app.access runnables here, as everywhere in
        // this class that touches the UI.
        app.access(new Runnable() {
            @Override
            public void run() {
                data.addItem(wrapper);
            }
        });

        // Add property change listener for position property.
        wrapper.getQueueCallSegment().addPropertyChangeListener("position", callSegmentPositionListener);

        // A new item goes at the end of the container, so the table is re-sorted to put it at its
        // queue position.
        app.access(new Runnable() {
            @Override
            public void run() {
                table.sort();
            }
        });
    }

    /**
     * A segment that was never added yields null here, and the listener removal is then skipped.
     */
    private void removeCallSegment(CallSegment callSegment) {
        logger.debug("Removing call segment {}", callSegment);
        final QueueCallSegmentWrapper wrapper = queueCallSegmentWrappers.remove(callSegment);

        if (wrapper != null) {
            wrapper.getQueueCallSegment().removePropertyChangeListener("position", callSegmentPositionListener);
        }

        app.access(new Runnable() {
            @Override
            public void run() {
                data.removeItem(wrapper);
            }
        });
    }

    /**
     * Clears the widget and adds exactly one component, checking in order: unlicensed user,
     * removed queue, disabled queue, missing display permission, otherwise the table. For example,
     * a disabled queue the user may not display shows the disabled message, because that check
     * comes first.
     */
    private void updateError() {
        // First remove all components
        app.access(new Runnable() {
            public void run() {
                removeAllComponents();
            }
        });

        // The conditions are evaluated outside app.access; only the component and caption changes
        // run inside it.
        if (!app.getCurrentUser().isFull()) {
            app.access(new Runnable() {
                public void run() {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_UNLICENSED));
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }
            });

            return;
        }

        if (queue == null) {
            app.access(new Runnable() {
                @Override
                public void run() {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_MESSAGE));
                    // Uses the removed title directly; getTitle would return the same text while
                    // queue is null.
                    setCaption(app.getLanguage().get(I18N_KEY_REMOVED_ERROR_TITLE));
                    addComponent(errorComponent);
                }
            });

            return;
        }

        if (!queue.isEnabled()) {
            app.access(new Runnable() {
                @Override
                public void run() {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_DISABLED_ERROR_MESSAGE));
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }
            });

            return;
        }

        if (!queue.hasPermission(app.getCurrentUser(), "display")) {
            app.access(new Runnable() {
                @Override
                public void run() {
                    errorLabel.setValue(app.getLanguage().get(I18N_KEY_PERMISSION_ERROR_MESSAGE));
                    setCaption(getTitle());
                    addComponent(errorComponent);
                }
            });

            return;
        }

        app.access(new Runnable() {
            @Override
            public void run() {
                addComponent(table);
                setCaption(getTitle());
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.ui.Table.ColumnReorderListener#columnReorder(com.vaadin.ui.Table.ColumnReorderEvent)
     */
    @Override
    public void columnReorder(Table.ColumnReorderEvent event) {
        // Stores the column layout as a string in the configuration and saves the dashboard;
        // applyConfig parses the same string back.
        configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
        app.getDashboardManager().save();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.vaadin.ui.Table.ColumnResizeListener#columnResize(com.vaadin.ui.Table.ColumnResizeEvent)
     */
    @Override
    public void columnResize(Table.ColumnResizeEvent event) {
        // Same persistence as columnReorder, triggered by a width change.
        configuration.put("tableConfig", Utilities.generateTableConfiguration(table));
        app.getDashboardManager().save();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
     */
    @Override
    public void collectionChange(CollectionChangeEvent event) {
        // Reacts only to Queue events whose configuration id equals confId; if confId is null the
        // equals check fails and every event is ignored.
        if (event.getValue() instanceof Queue) {
            Queue q = (Queue) event.getValue();

            if (q.getConfigurationId().equals(confId)) {
                // On removal the listeners added in attach are taken off the queue, its rows are
                // dropped and queue is cleared, so updateError shows the removed message.
                if (event.getType() == CollectionChangeEvent.Type.REMOVE) {
                    queue.removePermissionListener("display", app.getCurrentUser(), queueDisplayPermissionListener);
                    queue.removePropertyChangeListener("enabled", queueEnableListener);
                    queue.removeCollectionChangeListener("callSegment", callSegmentCollectionListener);

                    for (CallSegment callSegment : queue.getCallSegments()) {
                        removeCallSegment(callSegment);
                    }

                    queue = null;
                }

                // Other event types on this queue only refresh the displayed state.
                updateError();
            }
        }
    }

    // //////////////////////////////////////////
    //
    // / Inner classes ///////////////////////
    //
    // //////////////////////////////////////////

    private class UserLicensedListener implements PropertyChangeListener {

        /**
         * {@inheritDoc}
         *
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A change of the user's "full" property may switch between the unlicensed message and
            // the normal view.
            updateError();
        }
    }

    private class CallSegmentCollectionListener implements CollectionChangeListener {

        /**
         * {@inheritDoc}
         *
         * @see com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
         */
        @Override
        public void collectionChange(CollectionChangeEvent event) {
            // Any event type other than ADD is treated as a removal.
            if (event.getType() == CollectionChangeEvent.Type.ADD) {
                addCallSegment((CallSegment) event.getValue());
            }
            else {
                removeCallSegment((CallSegment) event.getValue());
            }
        }
    }

    private class CallSegmentPositionListener implements PropertyChangeListener {

        /**
         * {@inheritDoc}
         *
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // The event source is the QueueCallSegment; its parent is the CallSegment used as the
            // map key.
            final QueueCallSegmentWrapper wrapper =
                    queueCallSegmentWrappers.get(((QueueCallSegment) event.getSource()).getParent());

            // Events for segments with no wrapper are logged and dropped.
            if (wrapper == null) {
                logger.error("Failed to locate queue call wrapper for call segment {}", event.getSource());
                return;
            }

            app.access(new Runnable() {
                public void run() {
                    // The value passes through the row's container property, but setPosition
                    // ignores it, so the shown value still comes from getPosition on the live
                    // QueueCallSegment.
                    data.getContainerProperty(wrapper, "position").setValue(event.getNewValue());
                }
            });
        }
    }

    private class QueueEnableListener implements PropertyChangeListener {

        /**
         * {@inheritDoc}
         *
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Enabling or disabling the queue switches between the table and the disabled message.
            updateError();
        }
    }

    private class QueueDisplayPermissionListener implements IPermissionChangeListener {

        /**
         * {@inheritDoc}
         *
         * @see com.evleren.panel.lib.core.model.IPermissionChangeListener#permissionChanged(com.evleren.panel.lib.core.model.Permissible,
         *      java.lang.String, com.evleren.panel.lib.core.model.User, boolean)
         */
        @Override
        public void permissionChanged(Permissible source, String permissionIdentifier, User user,
                boolean newValue) {
            // Any change to the user's display permission on this queue re-evaluates which
            // component is shown.
            updateError();
        }
    }

    private class ItemDoubleClickListener implements ItemClickEvent.ItemClickListener {
        private static final long serialVersionUID = 1L;

        @Override
        public void itemClick(ItemClickEvent event) {
            // Single clicks do nothing; only a double click starts a transfer.
            if (!event.isDoubleClick()) {
                return;
            }

            // Without a default extension for the current user the double click is ignored.
            Extension extension = PbxUtilities.findDefaultExtension(app.getCurrentUser());

            if (extension == null) {
                return;
            }

            // The item id is the wrapper bean, which gives access to the raw CallSegment for the
            // request.
            CallSegment callSegment = ((QueueCallSegmentWrapper) event.getItemId()).getCallSegment();

            try {
                TransferToExtensionRequest reqest =
                        new TransferToExtensionRequest(app.getCurrentUser(), callSegment, extension, false);

                Reply reply = ClientCore.getInstance().getCommunicationManager().getRequestConnection().send(
                        "com.evleren.panel.server.core.pbx.action-"
                                + session.getApp().getCurrentCoreServer().getId(), reqest);

                // Rethrowing the reply's exception sends it to the same catch block, which logs it
                // and opens the error dialog.
                if (reply.getException() != null) throw reply.getException();

                session.getApp().checkPermissibleReply((PermissibleReply) reply);
            }
            catch (Exception e) {
                logger.error("Failed to send transfer request", e);
                session.getApp().openErrorDialog("Failed to transfer call", e);
            }
        }
    }

    private class DurationColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            QueueCallSegmentWrapper callSegment = (QueueCallSegmentWrapper) itemId;
            // Each cell is a TimerLabel started from the segment's last timer event time.
            return new TimerLabel(callSegment.getDuration());
        }
    }

    private class CallSegmentItemComparator implements Comparator<Object> {
        /**
         * {@inheritDoc}
         *
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Object o1, Object o2) {

            // Strings sort ascending, Longs descending (o2 is compared with o1, so 9 comes before
            // 5) and Integers ascending; any other pair of types throws InvalidParameterException.
            if (o1 instanceof String && o2 instanceof String) {
                return ((String) o1).compareTo((String) o2);
            }

            if (o1 instanceof Long && o2 instanceof Long) {
                return ((Long) o2).compareTo((Long) o1);
            }

            if (o1 instanceof Integer && o2 instanceof Integer) {
                return ((Integer) o1).compareTo((Integer) o2);
            }

            throw new InvalidParameterException(
                    "Compare objects are of unknown type o1:" + o1.getClass() + " o2:" + o2.getClass());
        }

    }

    private class ClassTypeCriterion extends ServerSideCriterion {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(DragAndDropEvent dragEvent) {
            // Check if valid for this implementation of criterion.
            if (((Object) dragEvent.getTransferable().getSourceComponent()).equals(table)) {
                // Rows dragged from this widget's own table are rejected, so a call cannot be
                // dropped back onto the queue it is shown in.
                return false;
            }

            Object data = null;

            try {
                // If the payload cannot be extracted, the drop is refused rather than failing.
                data = Utilities.getDataFromDragAndDropEvent(dragEvent);
            }
            catch (Exception e) {
                return false;
            }

            return data instanceof CallSegment;
        }
    }

    private class CallSegmentTransferable extends Table.TableTransferable {
        private static final long serialVersionUID = 1L;

        protected CallSegmentTransferable(Map<String, Object> rawVariables) {
            // Binds the transferable to this widget's table field.
            super(table, rawVariables);
        }

        /**
         * Returns the wrapped call segment instead of the table item.
         *
         * @see com.vaadin.event.DataBoundTransferable#getItemId()
         */
        @Override
        public Object getItemId() {
            // The raw itemId is the wrapper; unwrapping it makes drags from this table carry the
            // CallSegment itself.
            return ((QueueCallSegmentWrapper) getData("itemId")).getCallSegment();
        }
    }

    /**
     * Bean behind each table row, exposing the position, callerId and duration properties that the
     * container and columns read.
     */
    public class QueueCallSegmentWrapper {
        private CallSegment callSegment;
        private QueueCallSegment queueCallSegment;
        private CallerId callerId;

        public QueueCallSegmentWrapper(CallSegment callSegment) {
            // Make sure it is the correct extended call segment.
            if (!(callSegment.getExtendedCallSegment() instanceof QueueCallSegment)) {
                // Only segments whose extended part is a QueueCallSegment can be wrapped, since
                // position comes from that object.
                throw new InvalidParameterException("Extended call segment not of type QueueCallSegment");
            }

            this.callSegment = callSegment;
            this.queueCallSegment = (QueueCallSegment) callSegment.getExtendedCallSegment();
            // The caller id reference is taken once at construction, and getCallerId formats it
            // later.
            this.callerId = callSegment.getCallerId();
        }

        /**
         * @return the position
         */
        public int getPosition() {
            // Read live from the QueueCallSegment, so the position updates without the wrapper
            // storing it; 0 if that segment is absent.
            return queueCallSegment != null ? queueCallSegment.getPosition() : 0;
        }

        /**
         * @param position
         */
        public void setPosition(int position) {
            // no op.
        }

        /**
         * @return the caller id
         */
        public String getCallerId() {
            String temp = "";
            // Formats the name followed by the number in guillemets, e.g. name "Reception" with
            // number "100" gives "Reception «100»"; an empty number gives just the name and a null
            // caller id gives "".
            return callerId != null ? callerId.getName()
                    + (!(temp = callerId.getNumber()).isEmpty() ? " \u00AB" + temp + "\u00BB" : "") : "";
        }

        /**
         * @return the duration
         */
        public long getDuration() {
            // The value is the segment's last timer event time, which the duration column passes
            // to TimerLabel; 0 without a segment.
            return callSegment != null ? callSegment.getLastTimerEventTime() : 0;
        }

        /**
         * @return the callSegment
         */
        public CallSegment getCallSegment() {
            return callSegment;
        }

        /**
         * @return the queueCallSegment
         */
        public QueueCallSegment getQueueCallSegment() {
            return queueCallSegment;
        }
    }
}
