/*
 * Builds a dashboard widget for PBX queues: a list of visible queues on the left and up to three
 * sections (statistics, agents, calls) for the selected queue, arranged in split panels or
 * vertical layouts. Queues from the PBX model flow into queueData, which this class both filters
 * (enabled and queueView permission) and sorts (by display name). The selected queue is pushed to
 * the three section panels, the list panel and the chosen queue widget group. Header buttons,
 * expand events, position buttons, divider drags and table column changes update fields, then call
 * refreshSectionLayout and a save method that writes strings into configuration and saves through
 * DashboardClientModule. startup must run before attach, which relies on the panels, container and
 * user that startup sets up.
 */
package com.evleren.panel.client.pbx.dashboard;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.dashboard.ui.ExpandableComponent;
import com.evleren.panel.client.pbx.dashboard.ui.QueueAgentPanel;
import com.evleren.panel.client.pbx.dashboard.ui.QueueCallsPanel;
import com.evleren.panel.client.pbx.dashboard.ui.QueueListPanel;
import com.evleren.panel.client.pbx.dashboard.ui.QueueStatPanel;
import com.evleren.panel.client.pbx.dashboard.ui.QueueWidgetGroupPopupButton;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.pbx.queuegroup.QueueWidgetGroupClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.service.permissions.PermissionService;
import com.evleren.panel.lib.pbx.model.Queue;
import com.evleren.panel.lib.vaadin.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The widget registers itself as the listener for its own panels, buttons, split panels, queues,
 * model and permissions, so every event ends up in the handler methods at the end of the class,
 * told apart by source or property name.
 */
public class QueueDashboardWidget extends DashboardWidget
        implements ExpandableComponent.ExpandListener, ExpandableComponent.PositionButtonListener,
                AbstractSplitPanel.SplitPositionChangeListener, PropertyChangeListener, CollectionChangeListener,
                PermissionService.PermissionListener, Container.Filter, ItemSorter, Table.ColumnReorderListener,
                Table.ColumnResizeListener, QueueWidgetGroupPopupButton.DefaultQueueGenerator
{
    /**
     * The three section title keys are prefixed with the panel class names, not this class;
     * getTitle uses them when exactly one section is enabled.
     */
    private static final String I18N_KEY_CALLS_TITLE = QueueCallsPanel.class.getName() + ".CallsTitle";
    private static final String I18N_KEY_AGENTS_TITLE = QueueAgentPanel.class.getName() + ".AgentsTitle";
    private static final String I18N_KEY_STATISTICS_LABEL = QueueStatPanel.class.getName() + ".StatisticsLabel";
    private static final String I18N_KEY_TITLE = QueueDashboardWidget.class.getName() + ".Title";
    private static final String I18N_KEY_QUEUE_CALLS_TOGGLE_DESCRIPTION = QueueDashboardWidget.class.getName() + ".QueueCallsToggleDescription";
    private static final String I18N_KEY_QUEUE_AGENTS_TOGGLE_DESCRIPTION = QueueDashboardWidget.class.getName() + ".QueueAgentsToggleDescription";
    private static final String I18N_KEY_QUEUE_STATS_TOGGLE_DESCRIPTION = QueueDashboardWidget.class.getName() + ".QueueStatsToggleDescription";
    private static final String I18N_KEY_QUEUE_LIST_TOGGLE_DESCRIPTION = QueueDashboardWidget.class.getName() + ".QueueListToggleDescription";

    private static final long serialVersionUID = 1L;
    /**
     * Widget type name returned by getName.
     */
    public static final String NAME = QueueDashboardWidget.class.getName();

    /**
     * Set in startup; its "full" property decides in refreshSectionLayout whether anything but the
     * unlicensed message is shown, and a change to it triggers a rebuild.
     */
    private User currentUser;

    /**
     * Holds every queue added from the PBX model, but getItemIds and firstItemId only see queues
     * passing this widget's own filter, so "empty" below means no visible queue.
     */
    private BeanItemContainer<Queue> queueData;
    /**
     * Currently selected queue, or null when none is visible; doSetQueue and collectionChange
     * compare it by identity.
     */
    private Queue queue;

    /**
     * Shown alone, centred, in place of all other content for the unlicensed and no-queues cases.
     */
    private VerticalLayout errorLayout;
    private Label errorLabel;
    /**
     * mainSplitPanel puts the queue list left of the sections; the two vertical panels stack
     * sections, with sectionSplitPanel2 nested as the second part of sectionSplitPanel1 when all
     * three sections are expanded.
     */
    private HorizontalSplitPanel mainSplitPanel;
    private VerticalSplitPanel sectionSplitPanel1, sectionSplitPanel2;

    private QueueListPanel queueListPanel;
    private QueueStatPanel queueStatPanel;
    private QueueAgentPanel queueAgentPanel;
    private QueueCallsPanel queueCallsPanel;

    /**
     * Enabled flags say whether a part is shown at all and are switched by the header buttons; the
     * collapsed flags below say whether a shown section is folded and follow the sections' expand
     * events.
     */
    private boolean queueListEnabled = true;
    private boolean statPanelEnabled = true;
    private boolean agentPanelEnabled = true;
    private boolean callPanelEnabled = true;

    private boolean statPanelCollapsed = false;
    private boolean agentPanelCollapsed = false;
    private boolean callPanelCollapsed = false;

    /**
     * Header popup for choosing a queue widget group; once a group is chosen, the widget and the
     * group pass their selected queue to each other.
     */
    private QueueWidgetGroupPopupButton queueWidgetGroupButton;
    private QueueWidgetGroupClientModule.QueueWidgetGroup queueWidgetGroup;

    /**
     * The toggle buttons are final and created once, because getHeaderComponent builds a new
     * header layout on each call around these same instances.
     */
    private final Button queueListPanelToggleButton = new Button();
    private final Button queueStatPanelToggleButton = new Button();
    private final Button queueAgentPanelToggleButton = new Button();
    private final Button queueCallPanelToggleButton = new Button();

    @Override
    public void startup(Map<String, Object> properties)
    {
        super.startup(properties);

        addStyleName("queue-dashboard-widget");

        currentUser = rootUI.getCurrentUser();

        // The container exists before the list panel, which receives it; the widget is both its
        // sorter and its only filter.
        queueData = new BeanItemContainer<>(Queue.class);
        queueData.setItemSorter(this);
        queueData.addContainerFilter(this);

        errorLayout = new VerticalLayout();
        errorLayout.setSizeFull();
        errorLabel = new Label();
        errorLabel.setSizeUndefined();
        errorLayout.addComponent(errorLabel);
        errorLayout.setComponentAlignment(errorLabel, Alignment.MIDDLE_CENTER);

        mainSplitPanel = new HorizontalSplitPanel();
        mainSplitPanel.addStyleName("queue-section-separator");
        mainSplitPanel.setSizeFull();
        // Starts 250 pixels wide; applyConfig may replace the number, while the unit stays pixels.
        mainSplitPanel.setSplitPosition(250, Sizeable.Unit.PIXELS);
        mainSplitPanel.addSplitPositionChangeListener(this);
        // Added only for now: refreshSectionLayout removes all components and decides what is
        // shown.
        addComponent(mainSplitPanel);

        // Divider drags on any of the three panels go to onSplitPositionChanged, which saves all
        // three positions.
        sectionSplitPanel1 = new VerticalSplitPanel();
        sectionSplitPanel1.addStyleName("queue-section-separator");
        sectionSplitPanel1.setSizeFull();
        sectionSplitPanel1.addSplitPositionChangeListener(this);

        sectionSplitPanel2 = new VerticalSplitPanel();
        sectionSplitPanel2.addStyleName("queue-section-separator");
        sectionSplitPanel2.setSizeFull();
        sectionSplitPanel2.addSplitPositionChangeListener(this);

        queueListPanel = new QueueListPanel(rootUI, queueData, this);
        queueListPanel.setSizeFull();
        mainSplitPanel.setFirstComponent(queueListPanel);

        queueStatPanel = new QueueStatPanel(rootUI);
        queueStatPanel.setSizeFull();
        queueStatPanel.addExpandListener(this);
        queueStatPanel.addPositionButtonListener(this);

        queueAgentPanel = new QueueAgentPanel(rootUI, this);
        queueAgentPanel.setSizeFull();
        queueAgentPanel.addExpandListener(this);
        queueAgentPanel.addPositionButtonListener(this);
        // Column moves and resizes on the agent and call tables are persisted through
        // saveSectionTableSettings; the statistics panel has no table hooked up here.
        queueAgentPanel.getTable().addColumnReorderListener(this);
        queueAgentPanel.getTable().addColumnResizeListener(this);

        queueCallsPanel = new QueueCallsPanel(rootUI);
        queueCallsPanel.setSizeFull();
        queueCallsPanel.addExpandListener(this);
        queueCallsPanel.addPositionButtonListener(this);
        queueCallsPanel.getTable().addColumnReorderListener(this);
        queueCallsPanel.getTable().addColumnResizeListener(this);

        // The button reports a chosen group to propertyChange as property "value" and uses
        // getCurrentQueue for its default queue.
        queueWidgetGroupButton = new QueueWidgetGroupPopupButton(rootUI, this);
        queueWidgetGroupButton.setDefaultQueueGenerator(this);
        queueWidgetGroupButton.addValueChangeListener(this);

        queueListPanelToggleButton.setDescription(rootUI.__(I18N_KEY_QUEUE_LIST_TOGGLE_DESCRIPTION));
        queueListPanelToggleButton.addStyleName("link");
        queueListPanelToggleButton.addStyleName("v-portlet-header-button");
        queueListPanelToggleButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 6342895145959253715L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Each toggle flips its flag, refreshes its icon, rebuilds the layout and saves
                // the flags, so the stored value matches what is shown.
                queueListEnabled = !queueListEnabled;
                updateQueueListPanelToggleButton();
                refreshSectionLayout();
                saveLayoutConfiguration();
            }
        });

        queueStatPanelToggleButton.setDescription(rootUI.__(I18N_KEY_QUEUE_STATS_TOGGLE_DESCRIPTION));
        queueStatPanelToggleButton.addStyleName("link");
        queueStatPanelToggleButton.addStyleName("v-portlet-header-button");
        queueStatPanelToggleButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 6342895145959253715L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Turning all three sections off leaves only the queue list, or an empty widget
                // when the list is off too.
                statPanelEnabled = !statPanelEnabled;
                updateQueueStatPanelToggleButton();
                refreshSectionLayout();
                saveLayoutConfiguration();
            }
        });

        queueAgentPanelToggleButton.setDescription(rootUI.__(I18N_KEY_QUEUE_AGENTS_TOGGLE_DESCRIPTION));
        queueAgentPanelToggleButton.addStyleName("link");
        queueAgentPanelToggleButton.addStyleName("v-portlet-header-button");
        queueAgentPanelToggleButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 6342895145959253715L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                agentPanelEnabled = !agentPanelEnabled;
                updateQueueAgentPanelToggleButton();
                refreshSectionLayout();
                saveLayoutConfiguration();
            }
        });

        queueCallPanelToggleButton.setDescription(rootUI.__(I18N_KEY_QUEUE_CALLS_TOGGLE_DESCRIPTION));
        queueCallPanelToggleButton.addStyleName("link");
        queueCallPanelToggleButton.addStyleName("v-portlet-header-button");
        queueCallPanelToggleButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 6342895145959253715L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                callPanelEnabled = !callPanelEnabled;
                updateQueueCallPanelToggleButton();
                refreshSectionLayout();
                saveLayoutConfiguration();
            }
        });

        // Config is applied only after every panel exists, since it restores split positions,
        // table settings and sort orders into them; the layout is then built from the restored
        // flags.
        applyConfig();
        refreshSectionLayout();
        updateCaption();
    }

    /**
     * Writes all seven flags as "true"/"false" strings; each save method writes only its own keys,
     * but every one triggers a save of the whole dashboard through DashboardClientModule.
     */
    private void saveLayoutConfiguration()
    {
        configuration.put("queueListEnabled", String.valueOf(queueListEnabled));
        configuration.put("statPanelEnabled", String.valueOf(statPanelEnabled));
        configuration.put("agentPanelEnabled", String.valueOf(agentPanelEnabled));
        configuration.put("callPanelEnabled", String.valueOf(callPanelEnabled));

        configuration.put("statPanelCollapsed", String.valueOf(statPanelCollapsed));
        configuration.put("agentPanelCollapsed", String.valueOf(agentPanelCollapsed));
        configuration.put("callPanelCollapsed", String.valueOf(callPanelCollapsed));

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Runs on a drag of any panel, so all three positions are rewritten each time; only the float
     * number is stored, not its unit.
     */
    private void saveSplitPanelPositions()
    {
        configuration.put("mainSplitPanelPosition", String.valueOf(mainSplitPanel.getSplitPosition()));
        configuration.put("sectionSplitPanel1Position", String.valueOf(sectionSplitPanel1.getSplitPosition()));
        configuration.put("sectionSplitPanel2Position", String.valueOf(sectionSplitPanel2.getSplitPosition()));

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Utilities turns each table's column layout into one string, which applyConfig hands back to
     * parseTableConfiguration.
     */
    private void saveSectionTableSettings()
    {
        configuration.put(
                "queueAgentPanelTableSettings", Utilities.generateTableConfiguration(queueAgentPanel.getTable()));
        configuration.put("queueCallsPanelTableSettings", Utilities.generateTableConfiguration(queueCallsPanel.getTable()));

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * The queue is stored by configuration id and looked up by that id in applyConfig; with no
     * selection the key is removed so no stale id is restored.
     */
    private void saveSelectedQueue()
    {
        if (queue == null) {
            configuration.remove("selectedQueue");
        } else {
            configuration.put("selectedQueue", queue.getConfigurationId());
        }

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Sort orders are stored as integers; applyConfig falls back to 0, 1 and 2 for statistics,
     * agents and calls when a key is missing.
     */
    private void saveSectionSortOrder()
    {
        configuration.put("statPanelSortOrder", String.valueOf(queueStatPanel.getSortOrder()));
        configuration.put("agentPanelSortOrder", String.valueOf(queueAgentPanel.getSortOrder()));
        configuration.put("callPanelSortOrder", String.valueOf(queueCallsPanel.getSortOrder()));

        rootUI.getModule(DashboardClientModule.class).save();
    }

    /**
     * Id and name are written and removed together because applyConfig restores a group only when
     * both keys are present.
     */
    private void saveQueueWidgetGroup()
    {
        if (queueWidgetGroup != null) {
            configuration.put("queueWidgetGroup", queueWidgetGroup.getId());
            configuration.put("queueWidgetGroupName", queueWidgetGroup.getName());
        } else {
            configuration.remove("queueWidgetGroup");
            configuration.remove("queueWidgetGroupName");
        }

        rootUI.getModule(DashboardClientModule.class).save();
    }

    @Override
    protected void applyConfig()
    {
        // Each stored flag overrides its field default only when its key exists;
        // Boolean.parseBoolean gives false for anything but "true" (ignoring case), so an
        // unreadable flag hides the section or marks it expanded instead of failing.
        super.applyConfig();

        String queueListEnabledValue = configuration.get("queueListEnabled");
        if (queueListEnabledValue != null) {
            queueListEnabled = Boolean.parseBoolean(queueListEnabledValue);
            updateQueueListPanelToggleButton();
        }

        String statPanelEnabledValue = configuration.get("statPanelEnabled");
        if (statPanelEnabledValue != null) {
            statPanelEnabled = Boolean.parseBoolean(statPanelEnabledValue);
            updateQueueStatPanelToggleButton();
        }

        String agentPanelEnabledValue = configuration.get("agentPanelEnabled");
        if (agentPanelEnabledValue != null) {
            agentPanelEnabled = Boolean.parseBoolean(agentPanelEnabledValue);
            updateQueueAgentPanelToggleButton();
        }

        String callPanelEnabledValue = configuration.get("callPanelEnabled");
        if (callPanelEnabledValue != null) {
            callPanelEnabled = Boolean.parseBoolean(callPanelEnabledValue);
            updateQueueCallPanelToggleButton();
        }

        String statPanelCollapsedValue = configuration.get("statPanelCollapsed");
        if (statPanelCollapsedValue != null) {
            statPanelCollapsed = Boolean.parseBoolean(statPanelCollapsedValue);
        }

        String agentPanelCollapsedValue = configuration.get("agentPanelCollapsed");
        if (agentPanelCollapsedValue != null) {
            agentPanelCollapsed = Boolean.parseBoolean(agentPanelCollapsedValue);
        }

        String callPanelCollapsedValue = configuration.get("callPanelCollapsed");
        if (callPanelCollapsedValue != null) {
            callPanelCollapsed = Boolean.parseBoolean(callPanelCollapsedValue);
        }

        // Only the number is stored. setSplitPosition(float) keeps the panel's current unit, which
        // for the main panel is pixels from startup. A malformed stored value makes
        // Float.parseFloat throw. All three are read first, because each setSplitPosition fires
        // onSplitPositionChanged, which saves the current positions of all three panels.
        String mainSplitPanelPositionValue = configuration.get("mainSplitPanelPosition");
        String sectionSplitPanel1PositionValue = configuration.get("sectionSplitPanel1Position");
        String sectionSplitPanel2PositionValue = configuration.get("sectionSplitPanel2Position");
        if (mainSplitPanel != null && mainSplitPanelPositionValue != null) {
            mainSplitPanel.setSplitPosition(Float.parseFloat(mainSplitPanelPositionValue));
        }

        if (sectionSplitPanel1 != null && sectionSplitPanel1PositionValue != null) {
            sectionSplitPanel1.setSplitPosition(Float.parseFloat(sectionSplitPanel1PositionValue));
        }

        if (sectionSplitPanel2 != null && sectionSplitPanel2PositionValue != null) {
            sectionSplitPanel2.setSplitPosition(Float.parseFloat(sectionSplitPanel2PositionValue));
        }

        // The panel null checks skip restoring into components that have not been built yet.
        String queueAgentPanelTableSettingsValue = configuration.get("queueAgentPanelTableSettings");
        if (queueAgentPanel != null && queueAgentPanelTableSettingsValue != null) {
            Utilities.parseTableConfiguration(queueAgentPanelTableSettingsValue, queueAgentPanel.getTable());
        }

        String queueCallsPanelTableSettingsValue = configuration.get("queueCallsPanelTableSettings");
        if (queueCallsPanel != null && queueCallsPanelTableSettingsValue != null) {
            Utilities.parseTableConfiguration(queueCallsPanelTableSettingsValue, queueCallsPanel.getTable());
        }

        // The stored queue is resolved through the PBX model by configuration id; whether it is
        // still visible is settled later, when attach calls setQueue, which falls back to the
        // first visible queue.
        String selectedQueueConfigId = configuration.get("selectedQueue");
        if (selectedQueueConfigId != null) {
            queue = rootUI.getModule(PbxModelClientModule.class).getPbxModel().getQueues().get(
                    "configurationId", selectedQueueConfigId);
        }

        // The group is rebuilt through the module's addGroup with the stored id, the stored name
        // and the queue just restored, and only when the button exists.
        if (queueWidgetGroupButton != null) {
            String selectedQueueWidgetGroupId = configuration.get("queueWidgetGroup");
            String selectedQueueWidgetGroupName = configuration.get("queueWidgetGroupName");
            if (selectedQueueWidgetGroupId != null && selectedQueueWidgetGroupName != null) {
                queueWidgetGroup = rootUI.getModule(QueueWidgetGroupClientModule.class).addGroup(
                        selectedQueueWidgetGroupId, selectedQueueWidgetGroupName, queue);
            }
        }

        // Sort orders are set whenever the panel exists, using defaults 0, 1 and 2 for statistics,
        // agents and calls; a non-numeric stored value makes Integer.parseInt throw.
        String statPanelSortOrderValue = configuration.get("statPanelSortOrder");
        if (queueStatPanel != null) {
            queueStatPanel.setSortOrder(statPanelSortOrderValue != null ? Integer.parseInt(statPanelSortOrderValue) : 0);
        }

        String agentPanelSortOrderValue = configuration.get("agentPanelSortOrder");
        if (queueAgentPanel != null) {
            queueAgentPanel.setSortOrder(agentPanelSortOrderValue != null ? Integer.parseInt(agentPanelSortOrderValue) : 1);
        }

        String callPanelSortOrderValue = configuration.get("callPanelSortOrder");
        if (queueCallsPanel != null) {
            queueCallsPanel.setSortOrder(callPanelSortOrderValue != null ? Integer.parseInt(callPanelSortOrderValue) : 2);
        }
    }

    @Override
    public Component getHeaderComponent()
    {
        // Each call places the shared button instances in a new layout, and the icon updates make
        // the header show the current flags.
        HorizontalLayout result = new HorizontalLayout();
        result.addStyleName("v-portlet-header-clickable");
        result.setWidth(null);
        result.setHeight("28px");
        result.addComponent(queueWidgetGroupButton);
        result.setComponentAlignment(queueWidgetGroupButton, Alignment.TOP_RIGHT);
        result.addComponent(queueListPanelToggleButton);
        result.setComponentAlignment(queueListPanelToggleButton, Alignment.TOP_RIGHT);
        updateQueueListPanelToggleButton();
        result.addComponent(queueStatPanelToggleButton);
        result.setComponentAlignment(queueStatPanelToggleButton, Alignment.TOP_RIGHT);
        updateQueueStatPanelToggleButton();
        result.addComponent(queueAgentPanelToggleButton);
        result.setComponentAlignment(queueAgentPanelToggleButton, Alignment.TOP_RIGHT);
        updateQueueAgentPanelToggleButton();
        result.addComponent(queueCallPanelToggleButton);
        result.setComponentAlignment(queueCallPanelToggleButton, Alignment.TOP_RIGHT);
        updateQueueCallPanelToggleButton();
        return result;
    }

    @Override
    public void attach()
    {
        super.attach();

        // While the widget is being moved, both attach and detach skip their work, so the queue
        // items and listeners from the earlier attach stay registered.
        if (moving) {
            return;
        }

        // Every model queue enters the container, hidden ones too; the filter decides visibility,
        // and addQueue registers the per-queue listeners.
        for (Queue queue : rootUI.getModule(PbxModelClientModule.class).getPbxModel().getQueues()) {
            addQueue(queue);
        }

        rootUI.getModule(PbxModelClientModule.class).getPbxModel().addCollectionChangeListener("queue", this);

        refreshSectionLayout();

        currentUser.addPropertyChangeListener("full", this);

        // forceSet makes doSetQueue push the queue to the section panels even when it equals the
        // field, which is needed because detach set their queue to null; with nothing stored, the
        // first visible queue is used.
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                if (queue != null) {
                    setQueue(queue, true);
                } else {
                    setQueue(queueData.firstItemId(), true);
                }
            }
        });

        // If setting the value reports back through propertyChange, setQueueWidgetGroup returns
        // early for the unchanged group, so the group listeners are added only here.
        queueWidgetGroupButton.setValue(queueWidgetGroup);
        if (queueWidgetGroup != null) {
            queueWidgetGroup.addPropertyChangeListener("queue", this);
            queueWidgetGroup.addPropertyChangeListener("name", this);
        }
        updateCaption();
    }

    @Override
    public void detach()
    {
        super.detach();

        if (moving) {
            return;
        }

        queueWidgetGroupButton.detach();

        if (queueWidgetGroup != null) {
            queueWidgetGroup.removePropertyChangeListener("queue", this);
            queueWidgetGroup.removePropertyChangeListener("name", this);
        }

        // These nulls are undone by the forced setQueue in attach.
        queueStatPanel.setQueue(null);
        queueAgentPanel.setQueue(null);
        queueCallsPanel.setQueue(null);

        currentUser.removePropertyChangeListener("full", this);

        rootUI.getModule(PbxModelClientModule.class).getPbxModel().removeCollectionChangeListener("queue", this);

        // Removing each model queue also drops its property and permission listeners, mirroring
        // what attach and addQueue registered.
        for (Queue queue : rootUI.getModule(PbxModelClientModule.class).getPbxModel().getQueues()) {
            removeQueue(queue);
        }
    }

    /**
     * Container changes run inside rootUI.access, while listeners are registered directly. The
     * property ids passed to sort are ignored by setSortProperties, so compare always orders by
     * display name ascending. When the visible list was empty before this add, the layout is
     * rebuilt so the no-queues message can give way to the normal content.
     */
    private void addQueue(final Queue queue)
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                boolean noQueues = queueData.getItemIds().isEmpty();
                queueData.addItem(queue);
                queueData.sort(new Object[]{"displayName"}, new boolean[]{true});
                if (noQueues) {
                    refreshSectionLayout();
                }
            }
        });

        // A display name change re-sorts and may retitle, an enabled change re-filters, and the
        // permission listener re-filters when queueView changes for this queue.
        queue.addPropertyChangeListener("displayName", this);
        queue.addPropertyChangeListener("enabled", this);

        rootUI.getModule(PermissionsClientModule.class).addPermissionListener(
                currentUser, "queueView", this, queue);
    }

    /**
     * Listeners go first, then the item; only a change to an empty visible list triggers a
     * rebuild, which then shows the no-queues message.
     */
    private void removeQueue(final Queue queue)
    {
        queue.removePropertyChangeListener("displayName", this);
        queue.removePropertyChangeListener("enabled", this);

        rootUI.getModule(PermissionsClientModule.class).removePermissionListener(
                currentUser, "queueView", this, queue);

        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueData.removeItem(queue);
                if (queueData.getItemIds().isEmpty()) {
                    refreshSectionLayout();
                }
            }
        });
    }

    /**
     * Removing and re-adding the same filter makes the container test every queue again against
     * the current enabled state and permissions. A selected queue that is now hidden is replaced
     * by the first visible one, or null. The layout is rebuilt when the list was empty before or
     * is empty after; for example, the only visible queue losing queueView goes from one item to
     * zero and brings up the no-queues message.
     */
    private void filterQueueList()
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                boolean noQueues = queueData.getItemIds().isEmpty();
                queueData.removeAllContainerFilters();
                queueData.addContainerFilter(QueueDashboardWidget.this);
                if (queue != null && !queueData.getItemIds().contains(queue)) {
                    setQueue(queueData.firstItemId(), false);
                }
                if (noQueues || queueData.getItemIds().isEmpty()) {
                    refreshSectionLayout();
                }
            }
        });
    }

    /**
     * A queue that is not visible is replaced by the first visible queue, while null stays null;
     * for example, selecting a disabled queue selects the enabled, permitted queue whose display
     * name sorts first.
     */
    public void setQueue(Queue queue, boolean forceSet)
    {
        if (queue != null && !queueData.getItemIds().contains(queue)) {
            queue = queueData.firstItemId();
        }
        doSetQueue(queue, forceSet);
    }

    public Queue getQueue()
    {
        return queue;
    }

    /**
     * The same object without forceSet is a no-op, which ends the round trip when the group's
     * "queue" event calls setQueue with the queue just set here. Otherwise the queue goes to the
     * three section panels, the list selection, the group, the caption and the saved
     * configuration, in that order.
     */
    private void doSetQueue(final Queue queue, boolean forceSet)
    {
        if (this.queue == queue && !forceSet) {
            return;
        }

        this.queue = queue;

        queueStatPanel.setQueue(queue);
        queueAgentPanel.setQueue(queue);
        queueCallsPanel.setQueue(queue);

        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueListPanel.select(queue);
            }
        });

        if (queueWidgetGroup != null) {
            queueWidgetGroup.setQueue(queue);
        }

        updateCaption();

        saveSelectedQueue();
    }

    /**
     * The queue and name listeners move from the old group to the new one. The new group's queue
     * is adopted through setQueue before its listeners are added, so a hidden or null queue is
     * resolved here and doSetQueue writes the result back into the group without an echo. Choosing
     * no group keeps the current queue and clears the stored group keys.
     */
    private void setQueueWidgetGroup(QueueWidgetGroupClientModule.QueueWidgetGroup queueWidgetGroup)
    {
        if (this.queueWidgetGroup == queueWidgetGroup) {
            return;
        }

        if (this.queueWidgetGroup != null) {
            this.queueWidgetGroup.removePropertyChangeListener("queue", this);
            this.queueWidgetGroup.removePropertyChangeListener("name", this);
        }

        this.queueWidgetGroup = queueWidgetGroup;

        if (queueWidgetGroup != null) {
            setQueue(queueWidgetGroup.getQueue(), false);
            queueWidgetGroup.addPropertyChangeListener("queue", this);
            queueWidgetGroup.addPropertyChangeListener("name", this);
        }

        saveQueueWidgetGroup();
    }

    /**
     * The title is computed on the calling thread; only setCaption runs inside rootUI.access.
     */
    private void updateCaption()
    {
        final String title = getTitle();

        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                setCaption(title);
            }
        });
    }

    /**
     * Each toggle's icon shows its flag, with separate enabled and disabled images per toggle.
     */
    private void updateQueueListPanelToggleButton()
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueListPanelToggleButton.setIcon(new ThemeResource(
                        queueListEnabled ? "images/queue_list_enabled.png" : "images/queue_list_disabled.png"));
            }
        });
    }

    private void updateQueueStatPanelToggleButton()
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueStatPanelToggleButton.setIcon(new ThemeResource(
                        statPanelEnabled ? "images/stats_panel_enabled.png" : "images/stats_panel_disabled.png"));
            }
        });
    }

    private void updateQueueAgentPanelToggleButton()
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueAgentPanelToggleButton.setIcon(new ThemeResource(
                        agentPanelEnabled ? "images/agent_panel_enabled.png" : "images/agent_panel_disabled.png"));
            }
        });
    }

    private void updateQueueCallPanelToggleButton()
    {
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueCallPanelToggleButton.setIcon(new ThemeResource(
                        callPanelEnabled ? "images/call_panel_enabled.png" : "images/call_panel_disabled.png"));
            }
        });
    }

    /**
     * Rebuilds the whole content from the flags, the visible queues and the user's license state.
     * Enabled sections are collected and sorted, their folded state is set from the collapsed
     * flags, every container is emptied, and then the content is chosen: an error message, the
     * list alone, or the list and/or a sections area holding one, two or three sections in split
     * panels or vertical layouts, depending on how many are folded.
     */
    private void refreshSectionLayout()
    {
        List<ExpandableComponent> sections = new ArrayList<>();
        if (statPanelEnabled) {
            sections.add(queueStatPanel);
        }
        if (agentPanelEnabled) {
            sections.add(queueAgentPanel);
        }
        if (callPanelEnabled) {
            sections.add(queueCallsPanel);
        }

        // The caption depends on which sections are enabled, so it is refreshed on every rebuild.
        updateCaption();

        // Sorting uses the sections' natural order, which positionButtonSelected changes by
        // swapping sort orders.
        Collections.sort(sections);

        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                // The expand listener is removed while the state is set from the flag, so this
                // programmatic expand or collapse does not reach expandedStateChanged and start
                // another rebuild.
                queueStatPanel.removeExpandListener(QueueDashboardWidget.this);
                if (statPanelCollapsed) {
                    queueStatPanel.collapse();
                } else {
                    queueStatPanel.expand();
                }
                queueStatPanel.addExpandListener(QueueDashboardWidget.this);
            }
        });
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueAgentPanel.removeExpandListener(QueueDashboardWidget.this);
                if (agentPanelCollapsed) {
                    queueAgentPanel.collapse();
                } else {
                    queueAgentPanel.expand();
                }
                queueAgentPanel.addExpandListener(QueueDashboardWidget.this);
            }
        });
        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                queueCallsPanel.removeExpandListener(QueueDashboardWidget.this);
                if (callPanelCollapsed) {
                    queueCallsPanel.collapse();
                } else {
                    queueCallsPanel.expand();
                }
                queueCallsPanel.addExpandListener(QueueDashboardWidget.this);
            }
        });

        // Counts only enabled sections that are folded; the count picks between split panels and
        // plain vertical layouts below. Titles are switched back on here because a lone section
        // hides its title.
        int collapsedSections = 0;
        for (ExpandableComponent section : sections) {
            section.setTitleVisible(true);
            if (!section.isExpanded()) {
                collapsedSections++;
            }
        }

        rootUI.access(new Runnable()
        {
            @Override
            public void run()
            {
                // Every slot is emptied so the list and sections can be placed anew without an
                // earlier layout still holding any of them.
                removeAllComponents();
                mainSplitPanel.setFirstComponent(null);
                mainSplitPanel.setSecondComponent(null);
                sectionSplitPanel1.setFirstComponent(null);
                sectionSplitPanel1.setSecondComponent(null);
                sectionSplitPanel2.setFirstComponent(null);
                sectionSplitPanel2.setSecondComponent(null);
            }
        });

        // Unlicensed users and an empty visible list each see only the centred message, and the
        // license check comes first.
        if (!currentUser.isFull()) {
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    errorLabel.setValue(rootUI.__("com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.UnlicensedLabel"));
                    addComponent(errorLayout);
                }
            });
            return;
        }

        if (queueData.getItemIds().isEmpty()) {
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    errorLabel.setValue(rootUI.__("com.evleren.panel.client.pbx.dashboard.QueueDashboardWidget.NoQueuesLable"));
                    addComponent(errorLayout);
                }
            });
            return;
        }

        final ComponentContainer fcontentComponent;
        // fcontentComponent is where sections go: the right half of mainSplitPanel (addComponent
        // on a split panel fills the free second slot), a new vertical layout when the list is
        // hidden, or null when nothing is enabled, in which case sections is empty and none of the
        // branches below use it.
        if (queueListEnabled && !sections.isEmpty()) {
            fcontentComponent = mainSplitPanel;
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    mainSplitPanel.setFirstComponent(queueListPanel);
                    QueueDashboardWidget.this.addComponent(mainSplitPanel);
                }
            });
        } else if (queueListEnabled) {
            // The list alone fills the widget; there are no sections to place.
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    QueueDashboardWidget.this.addComponent(queueListPanel);
                }
            });
            return;
        } else if (!sections.isEmpty()) {
            VerticalLayout layout = new VerticalLayout();
            layout.setSizeFull();
            layout.setMargin(false);
            layout.setSpacing(false);
            fcontentComponent = layout;
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    QueueDashboardWidget.this.addComponent(layout);
                }
            });
        } else {
            fcontentComponent = null;
        }

        // A single section has no neighbour to swap with and no title, and takes the full height
        // only when expanded.
        if (sections.size() == 1) {
            final ExpandableComponent firstComponent = sections.get(0);
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    firstComponent.setUpPositionButtonVisible(false);
                    firstComponent.setDownPositionButtonVisible(false);
                    firstComponent.setTitleVisible(false);
                    firstComponent.setHeight(firstComponent.isExpanded() ? "100%" : null);
                    fcontentComponent.addComponent(firstComponent);
                }
            });
        } else if (sections.size() == 2) {
            // With two sections, the first can only move down and the second only up.
            final ExpandableComponent firstComponent = sections.get(0);
            final ExpandableComponent secondComponent = sections.get(1);
            final boolean firstComponentExpanded = firstComponent.isExpanded();
            final boolean secondComponentExpanded = secondComponent.isExpanded();
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    firstComponent.setUpPositionButtonVisible(false);
                    firstComponent.setDownPositionButtonVisible(true);
                    secondComponent.setUpPositionButtonVisible(true);
                    secondComponent.setDownPositionButtonVisible(false);
                }
            });

            // If either section is folded, both go in a spaced vertical layout, and the remaining
            // height goes to the first section when it is expanded, otherwise to the second. Only
            // with both expanded is sectionSplitPanel1 used, giving a draggable divider.
            if (collapsedSections >= 1) {
                rootUI.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VerticalLayout layout = new VerticalLayout();
                        layout.setSizeFull();
                        layout.setSpacing(true);
                        layout.setMargin(false);
                        fcontentComponent.addComponent(layout);

                        firstComponent.setHeight(firstComponentExpanded ? "100%" : null);
                        layout.addComponent(firstComponent);
                        secondComponent.setHeight(secondComponentExpanded ? "100%" : null);
                        layout.addComponent(secondComponent);

                        if (firstComponentExpanded) {
                            layout.setExpandRatio(firstComponent, 1);
                        } else {
                            layout.setExpandRatio(secondComponent, 1);
                        }
                    }
                });
            } else {
                rootUI.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fcontentComponent.addComponent(sectionSplitPanel1);

                        firstComponent.setHeight("100%");
                        sectionSplitPanel1.setFirstComponent(firstComponent);
                        secondComponent.setHeight("100%");
                        sectionSplitPanel1.setSecondComponent(secondComponent);
                    }
                });
            }
        } else if (sections.size() == 3) {
            final ExpandableComponent firstComponent = sections.get(0);
            final ExpandableComponent secondComponent = sections.get(1);
            final ExpandableComponent thirdComponent = sections.get(2);
            final boolean firstComponentExpanded = firstComponent.isExpanded();
            final boolean secondComponentExpanded = secondComponent.isExpanded();
            final boolean thirdComponentExpanded = thirdComponent.isExpanded();
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    firstComponent.setUpPositionButtonVisible(false);
                    firstComponent.setDownPositionButtonVisible(true);
                    secondComponent.setUpPositionButtonVisible(true);
                    secondComponent.setDownPositionButtonVisible(true);
                    thirdComponent.setUpPositionButtonVisible(true);
                    thirdComponent.setDownPositionButtonVisible(false);
                }
            });

            // Two or three folded: one vertical layout, with the remaining height going to the
            // first expanded section, or to the third when all are folded.
            if (collapsedSections >= 2) {
                rootUI.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VerticalLayout layout = new VerticalLayout();
                        layout.setSizeFull();
                        layout.setSpacing(true);
                        layout.setMargin(false);
                        fcontentComponent.addComponent(layout);

                        firstComponent.setHeight(firstComponentExpanded ? "100%" : null);
                        layout.addComponent(firstComponent);
                        secondComponent.setHeight(secondComponentExpanded ? "100%" : null);
                        layout.addComponent(secondComponent);
                        thirdComponent.setHeight(thirdComponentExpanded ? "100%" : null);
                        layout.addComponent(thirdComponent);

                        if (firstComponentExpanded) {
                            layout.setExpandRatio(firstComponent, 1);
                        } else if (secondComponentExpanded) {
                            layout.setExpandRatio(secondComponent, 1);
                        } else {
                            layout.setExpandRatio(thirdComponent, 1);
                        }
                    }
                });
            } else if (collapsedSections == 1) {
                // Exactly one folded: sectionSplitPanel1 separates an expanded section standing
                // alone from a vertical layout that pairs the folded section with an expanded
                // neighbour. First folded: layout of first and second on top, third below. Second
                // folded: first on top, layout of second and third below with third growing. Third
                // folded: first on top, layout of second and third below with second growing.
                rootUI.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fcontentComponent.addComponent(sectionSplitPanel1);

                        VerticalLayout layout = new VerticalLayout();
                        layout.setSizeFull();
                        layout.setSpacing(true);
                        layout.setMargin(false);

                        firstComponent.setHeight(firstComponentExpanded ? "100%" : null);
                        secondComponent.setHeight(secondComponentExpanded ? "100%" : null);
                        thirdComponent.setHeight(thirdComponentExpanded ? "100%" : null);

                        if (!firstComponentExpanded) {
                            sectionSplitPanel1.setFirstComponent(layout);
                            layout.addComponent(firstComponent);
                            layout.addComponent(secondComponent);
                            layout.setExpandRatio(secondComponent, 1);
                            sectionSplitPanel1.setSecondComponent(thirdComponent);
                        } else if (!secondComponentExpanded) {
                            sectionSplitPanel1.setSecondComponent(layout);
                            sectionSplitPanel1.setFirstComponent(firstComponent);
                            layout.addComponent(secondComponent);
                            layout.addComponent(thirdComponent);
                            layout.setExpandRatio(thirdComponent, 1);
                        } else {
                            sectionSplitPanel1.setSecondComponent(layout);
                            sectionSplitPanel1.setFirstComponent(firstComponent);
                            layout.addComponent(secondComponent);
                            layout.setExpandRatio(secondComponent, 1);
                            layout.addComponent(thirdComponent);
                        }
                    }
                });
            } else if (collapsedSections == 0) {
                // None folded: sectionSplitPanel1 holds the first section and sectionSplitPanel2,
                // which splits the second and third, so both dividers can be dragged and their
                // positions saved.
                rootUI.access(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fcontentComponent.addComponent(sectionSplitPanel1);
                        sectionSplitPanel1.setSecondComponent(sectionSplitPanel2);

                        firstComponent.setHeight("100%");
                        secondComponent.setHeight("100%");
                        thirdComponent.setHeight("100%");

                        sectionSplitPanel1.setFirstComponent(firstComponent);
                        sectionSplitPanel2.setFirstComponent(secondComponent);
                        sectionSplitPanel2.setSecondComponent(thirdComponent);
                    }
                });
            }
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * With exactly one section enabled, the title is that section's label followed by the queue
     * name, or the widget title, in parentheses; for example, only calls enabled and queue "Sales"
     * selected gives the calls label then "(Sales)". Otherwise it is the widget title, followed by
     * the queue name in parentheses when a queue is selected. The set serves only to count the
     * enabled sections and pick out the single one.
     */
    @Override
    public String getTitle()
    {
        Set<String> additionKeys = new HashSet<>();
        if (statPanelEnabled) {
            additionKeys.add(I18N_KEY_STATISTICS_LABEL);
        }
        if (agentPanelEnabled) {
            additionKeys.add(I18N_KEY_AGENTS_TITLE);
        }
        if (callPanelEnabled) {
            additionKeys.add(I18N_KEY_CALLS_TITLE);
        }

        if (additionKeys.size() == 1) {
            return
                  rootUI.__(additionKeys.iterator().next())
                + " ("
                + (queue != null ? queue.getDisplayName() : rootUI.__(I18N_KEY_TITLE))
                + ")";
        } else if (queue != null) {
            return rootUI.__(I18N_KEY_TITLE) + " (" + queue.getDisplayName() + ")";
        }
        return rootUI.__(I18N_KEY_TITLE);
    }

    /**
     * Fires for any of the three split panels, including the setSplitPosition calls in
     * applyConfig.
     */
    @Override
    public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event)
    {
        saveSplitPanelPositions();
    }

    /**
     * A resize or reorder on either table saves both tables' settings.
     */
    @Override
    public void columnResize(Table.ColumnResizeEvent event)
    {
        saveSectionTableSettings();
    }

    @Override
    public void columnReorder(Table.ColumnReorderEvent event)
    {
        saveSectionTableSettings();
    }

    /**
     * Only changes not made by refreshSectionLayout arrive here, since it removes this listener
     * while folding or unfolding. The flag stores the inverse of expanded, the layout is rebuilt
     * because folding can switch between split panels and vertical layouts, and then the flags are
     * saved.
     */
    @Override
    public void expandedStateChanged(ExpandableComponent component, boolean expanded)
    {
        if (component == queueStatPanel) {
            statPanelCollapsed = !expanded;
        } else if (component == queueAgentPanel) {
            agentPanelCollapsed = !expanded;
        } else if (component == queueCallsPanel) {
            callPanelCollapsed = !expanded;
        }

        refreshSectionLayout();
        saveLayoutConfiguration();
    }

    /**
     * Builds the same sorted list of enabled sections as refreshSectionLayout and swaps sort
     * orders with the neighbour above or below. For example, with orders 0, 1 and 2 and the agents
     * section moving up, agents takes 0 and statistics takes 1. A disabled section, the first
     * section moving up and the last moving down are ignored.
     */
    @Override
    public void positionButtonSelected(ExpandableComponent component, boolean up)
    {
        List<ExpandableComponent> components = new ArrayList<>();
        if (statPanelEnabled) {
            components.add(queueStatPanel);
        }
        if (agentPanelEnabled) {
            components.add(queueAgentPanel);
        }
        if (callPanelEnabled) {
            components.add(queueCallsPanel);
        }

        Collections.sort(components);

        // -1 means the section is not enabled.
        int componentIndex = components.indexOf(component);
        if (componentIndex == -1) {
            return;
        }

        if (componentIndex == 0 && up) {
            return;
        } else if (componentIndex == components.size() - 1 && !up) {
            return;
        }

        ExpandableComponent switchComponent = components.get(up ? componentIndex - 1 : componentIndex + 1);
        int componentSortOrder = component.getSortOrder();
        component.setSortOrder(switchComponent.getSortOrder());
        switchComponent.setSortOrder(componentSortOrder);

        refreshSectionLayout();
        saveSectionSortOrder();
    }

    /**
     * Events from queues, the user, the group button and the group all arrive here; the source
     * type is also checked for "value", "queue" and "name", which more than one source could send.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // A renamed queue is re-sorted and retitles the widget when it is the selected one.
        if (event.getPropertyName().equals("displayName")) {
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    queueData.sort(new Object[]{"displayName"}, new boolean[]{true});
                }
            });
            if ((Queue)event.getSource() == queue) {
                updateCaption();
            }
        } else if (event.getPropertyName().equals("enabled")) {
            // An enabled change re-filters the list; if nothing was selected and this queue is
            // visible, it becomes the selection.
            filterQueueList();
            Queue queue = (Queue)event.getSource();
            if (this.queue == null && queueData.getItemIds().contains(queue)) {
                setQueue(queue, false);
            }
        } else if (event.getPropertyName().equals("full")) {
            refreshSectionLayout();
        } else if (event.getSource() instanceof QueueWidgetGroupPopupButton
                && event.getPropertyName().equals("value")) {
            // The new value may be null, which releases the widget from any group.
            setQueueWidgetGroup((QueueWidgetGroupClientModule.QueueWidgetGroup)event.getNewValue());
        } else if (event.getSource() instanceof QueueWidgetGroupClientModule.QueueWidgetGroup
                && event.getPropertyName().equals("queue")) {
            // The group changed its queue; setQueue falls back to the first visible queue when
            // this one is hidden.
            setQueue((Queue)event.getNewValue(), false);
        } else if (event.getSource() instanceof QueueWidgetGroupClientModule.QueueWidgetGroup
                && event.getPropertyName().equals("name")) {
            // A renamed group only needs its stored name rewritten.
            saveQueueWidgetGroup();
        }
    }

    /**
     * Any event type other than ADD is handled as a removal. When the removed queue was selected,
     * the first visible queue is chosen in a rootUI.access call made after the one removeQueue
     * makes.
     */
    @Override
    public void collectionChange(CollectionChangeEvent event)
    {
        final Queue queue = (Queue)event.getValue();

        if (event.getType() == CollectionChangeEvent.Type.ADD) {
            addQueue(queue);
        } else {
            removeQueue(queue);

            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    if (QueueDashboardWidget.this.queue == queue) {
                        setQueue(queueData.firstItemId(), false);
                    }
                }
            });
        }
    }

    /**
     * A permission change for any watched queue re-filters the whole list; with no selection, the
     * first visible queue is tried.
     */
    @Override
    public void permissionModified(User user, String key, boolean allowed, LivePermissionTarget target)
    {
        filterQueueList();
        if (queue == null) {
            setQueue(queueData.firstItemId(), false);
        }
    }

    // ItemSorter methods
    @Override
    public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {}

    /**
     * Orders by display name with String.compareTo, which is case-sensitive, so "Zeta" sorts
     * before "alpha" because upper-case letters have lower char values. The ids and directions
     * given to setSortProperties are ignored, so the order is always ascending.
     */
    @Override
    public int compare(Object itemId1, Object itemId2)
    {
        Queue queue1 = (Queue)itemId1;
        Queue queue2 = (Queue)itemId2;
        return queue1.getDisplayName().compareTo(queue2.getDisplayName());
    }

    // Filter methods
    @Override
    public boolean passesFilter(Object itemId, Item item) throws UnsupportedOperationException
    {
        // A queue is visible only when it is enabled and the current user may queueView it;
        // filterQueueList re-adds this filter so the container applies it again after either one
        // changes.
        Queue queue = (Queue)itemId;
        if (!queue.isEnabled()) {
            return false;
        } else if (!rootUI.getModule(PermissionsClientModule.class).can("queueView", queue)) {
            return false;
        }
        return true;
    }

    /**
     * Returning true ties the filter to every property of a queue item.
     */
    @Override
    public boolean appliesToProperty(Object propertyId)
    {
        return true;
    }

    // DefaultQueueGenerator methods
    @Override
    public Queue getCurrentQueue()
    {
        // Default queue for QueueWidgetGroupPopupButton: the current selection, which may be null.
        return queue;
    }
}
