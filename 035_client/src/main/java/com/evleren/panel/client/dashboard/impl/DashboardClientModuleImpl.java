/*
 * Manages a user's dashboards as tabs in a DynamicTabSheet, with a small bar of rename,
 * lock/unlock and add buttons laid over the tabs. On startup it builds the layout and loads the
 * user's stored workspace configuration, or a default one. It then hands the layout to the main
 * workspace module. The dashboards list and the tab sheet are kept in step: each add, close and
 * load changes both, and save() walks the list, reading names from tab captions and layouts from
 * each dashboard's area tree. Saves are triggered by tab selection changes, adding, closing and
 * renaming, and the shouldSave flag stops them while load() rebuilds the tabs.
 */
package com.evleren.panel.client.dashboard.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.client.dashboard.DashboardClientModule;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.dashboard.DashboardWidgetSelector;
import com.evleren.panel.client.dashboard.PortalDashboard;
import com.evleren.panel.client.model.BaseModelClientModule;
import com.evleren.panel.client.module.BaseClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.client.ui.MainWorkspaceClientModule;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.core.model.DashboardConfiguration;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.core.model.WorkspaceConfiguration;
import com.evleren.panel.lib.core.request.WorkspaceSaveRequest;
import com.evleren.panel.lib.vaadin.DynamicTabSheet;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.OverlayWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the tab sheet's close handler, so closing a tab goes through onTabClose.
 */
public class DashboardClientModuleImpl extends BaseClientModule implements TabSheet.CloseHandler, DashboardClientModule
{
    private static final long serialVersionUID = 5066379988050912964L;
    private static final Logger logger = LoggerFactory.getLogger(DashboardClientModuleImpl.class);
    private static final String I18N_KEY_WIDGET_SELECTOR_WINDOW_TITLE = "com_evleren_panel_client_module_preference_DashboardPreference_DashboardLabel";
    private static final String I18N_KEY_LOCK_DASHBOARD = "com_evleren_panel_client_dashboard_DashboardManager_LockDescription";
    private static final String I18N_KEY_UNLOCK_DASHBOARD = "com_evleren_panel_client_dashboard_DashboardManager_UnlockDescription";
    private static final String I18N_KEY_ADD_DASHBOARD = "com_evleren_panel_client_dashboard_DashboardManager_AddDescription";
    private static final String I18N_KEY_RENAME_DASHBOARD = "com_evleren_panel_client_dashboard_DashboardManager_RenameDescription";
    private static final String I18N_KEY_SAVE_DASHBOARD = "com_evleren_panel_client_dashboard_DashboardManager_SaveDescription";
    private static final String I18N_KEY_NEW_DASHBOARD_NAME = "com.evleren.panel.client.framework.dashboard.new_dashboard_name";

    /**
     * Holds the tab sheet as its content with the action button bar overlaid at the top right;
     * this is the component handed to the main workspace.
     */
    private OverlayWrapper rootLayout;
    private HorizontalLayout actionButtonLayout;
    private final DynamicTabSheet tabSheet = new DynamicTabSheet();
    /**
     * Dashboards in the order they were added; as a copy-on-write list, the for-each loops here
     * iterate over a snapshot even if a dashboard is added or removed meanwhile.
     */
    private final List<PortalDashboard> dashboards = new CopyOnWriteArrayList<PortalDashboard>();
    /**
     * Starts locked and is toggled by the lock button through setLocked.
     */
    private boolean locked = true;
    /**
     * Gate for save(); load() clears it while it adds and selects tabs, because those steps fire
     * the selection listener, which would otherwise persist a half-built workspace.
     */
    private boolean shouldSave = true;
    /**
     * User configuration id read once at startup and sent with every save request.
     */
    private String cachedCurrentUserID;

    @Override
    public void startup(ComponentContext context)
    {
        logger.info("Starting up");
        super.startup(context);

        // Generate layout
        rootLayout = new OverlayWrapper();
        rootLayout.setSizeFull();

        // The dashboards list is still empty here, so this call only records the flag; its loop
        // over dashboards has nothing to visit yet.
        setLocked(true);

        cachedCurrentUserID = rootUI.getCurrentUser().getConfigurationId();

        tabSheet.setSizeFull();
        tabSheet.addStyleName("dashboard-manager");
        tabSheet.setCloseHandler(this);
        // Every tab switch persists the workspace so the selected dashboard is remembered; during
        // load() the shouldSave flag turns these calls into no-ops.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener()
        {
            private static final long serialVersionUID = 8040183186161374922L;

            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event)
            {
                save();
            }
            
        });
        rootLayout.setContent(tabSheet);

        actionButtonLayout = new HorizontalLayout();
        actionButtonLayout.setSizeUndefined();
        rootLayout.setOverlay(actionButtonLayout);
        rootLayout.setOverlayAlign(Alignment.TOP_RIGHT);
        rootLayout.setAlign(Alignment.TOP_RIGHT);
        rootLayout.setY(6);
        rootLayout.setX(-5);

        final Button renameButton = new Button();
        renameButton.setIcon(new ThemeResource("images/edit_16x16.png"));
        renameButton.addStyleName("link");
        renameButton.addStyleName("action-button");
        renameButton.setDescription(rootUI.__(I18N_KEY_RENAME_DASHBOARD));
        renameButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 2827635846513721432L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Nothing to rename when no tab is selected.
                PortalDashboard selected = (PortalDashboard) tabSheet.getSelectedDynamicTab();
                if (selected == null)
                {
                    return;
                }
                RenameDialog dialog = new RenameDialog(selected);
                rootUI.addWindow(dialog);
                dialog.center();
                
                // Select the text to make the entry quicker
                dialog.nameField.setSelectionRange(0, dialog.nameField.getValue().length());
            }
        });
        actionButtonLayout.addComponent(renameButton);

        final Button lockUnlockButton = new Button();
        lockUnlockButton.setIcon(new ThemeResource("images/lock.png"));
        lockUnlockButton.addStyleName("link");
        lockUnlockButton.addStyleName("action-button");
        lockUnlockButton.setDescription(rootUI.__(I18N_KEY_UNLOCK_DASHBOARD));
        lockUnlockButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 1988293059209593217L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // The icon shows the current state and the tooltip shows the action a click will
                // take: while locked, the lock icon is paired with the unlock text, and the
                // reverse after unlocking.
                if (locked)
                {
                    lockUnlockButton.setIcon(new ThemeResource("images/unlock.png"));
                    lockUnlockButton.setDescription(rootUI.__(I18N_KEY_LOCK_DASHBOARD));
                    setLocked(false);
                }
                else
                {
                    lockUnlockButton.setIcon(new ThemeResource("images/lock.png"));
                    lockUnlockButton.setDescription(rootUI.__(I18N_KEY_UNLOCK_DASHBOARD));
                    setLocked(true);
                }
            }
        });
        actionButtonLayout.addComponent(lockUnlockButton);

        final Button addButton = new Button();
        addButton.setIcon(new ThemeResource("images/plus.png"));
        addButton.addStyleName("link");
        addButton.addStyleName("action-button");
        addButton.setDescription(rootUI.__(I18N_KEY_ADD_DASHBOARD));
        addButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 734238680078370011L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Finds the first free number by replacing the [%count%] placeholder in the
                // translated template with 1, 2, 3 and so on until no existing tab caption
                // matches. For example, if captions built from the template for 1 and 2 already
                // exist, the loop ends with count 3.
                int count = 0;
                boolean exists = false;
                do
                {
                    String nameTemplate = rootUI.__(I18N_KEY_NEW_DASHBOARD_NAME);
                    count += 1;
                    String name = nameTemplate.replace("[%count%]", String.valueOf(count));
                    
                    // Check whether a dashboard with this name already exists
                    exists = false;
                    for (PortalDashboard d : getDashboards())
                    {
                        String check = tabSheet.getDynamicTab(d).getCaption();
                        if (name.equals(check))
                        {
                            exists = true;
                            break;
                        }
                    }

                }
                while (exists == true);
                
                PortalDashboard db = new PortalDashboard(DashboardClientModuleImpl.this);
                // A new dashboard starts with a single leaf area that has no parent.
                db.setRoot(db.new LeafArea(null));
                // Rebuilds the same name from the final count, because the name computed inside
                // the loop is out of scope here.
                tabSheet.addDynamicTab(db, rootUI.__(I18N_KEY_NEW_DASHBOARD_NAME).replace("[%count%]", String.valueOf(count)));
                // Adding to the list before selecting means the save fired by the selection
                // listener already includes the new dashboard.
                dashboards.add(db);
                tabSheet.setSelectedDynamicTab(db);
                save();
            }
        });
        actionButtonLayout.addComponent(addButton);

        // Loading and attaching happen only when a main workspace module exists; otherwise the
        // module stays started with no dashboards loaded and only an error is logged.
        MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
        if (mainWorkspace != null)
        {
            // Uses Vaadin's UI.access, which runs the task while holding the session lock, so the
            // tab and layout changes made by load() happen under that lock.
            rootUI.access(new Runnable()
            {
                @Override
                public void run()
                {
                    load();
                    mainWorkspace.setDashboardComponent(rootLayout);
                }
            });
        }
        else
        {
            logger.error("No main workspace available.");
        }
    }

    @Override
    public void shutdown(ComponentContext context)
    {
        // Each dashboard is closed first, then the layout is detached from the workspace, and the
        // base class shutdown runs last.
        for (PortalDashboard dashboard : dashboards)
        {
            dashboard.close();
        }
        // Remove the current dashboard from the workspace
        MainWorkspaceClientModule mainWorkspace = rootUI.getModule(MainWorkspaceClientModule.class);
        if (mainWorkspace != null)
        {
            mainWorkspace.setDashboardComponent(null);
        }
        
        super.shutdown(context);
    }

    public List<PortalDashboard> getDashboards()
    {
        // Returns the module's own list rather than a copy.
        return dashboards;
    }
    
    @Override
    public PortalDashboard getSelectedDashboard()
    {
        // Casts whatever component the tab sheet reports as selected.
        return (PortalDashboard) tabSheet.getSelectedTab();
    }
    
    @Override
    public void openDashboard(PortalDashboard dashboard)
    {
        tabSheet.setSelectedDynamicTab(dashboard);
    }
    
    @Override
    public Set<DashboardWidget> getWidgetsByName(String name)
    {
        // Collects matching widgets across all dashboards by walking each area tree from its root;
        // the set drops duplicates.
        Set<DashboardWidget> widgets = new HashSet<DashboardWidget>();
        for (PortalDashboard dashboard : dashboards)
        {
            widgets.addAll(getWidgetsByName(dashboard.getRoot(), name));
        }
        
        return widgets;
    }
    
    @Override
    public Set<DashboardWidget> getWidgetsByName(PortalDashboard.Area area, String name)
    {
        // Recursive walk: a leaf adds its widget when one is present and its name equals the
        // argument exactly; a split recurses into both children. Any other area type, including
        // null, adds nothing.
        Set<DashboardWidget> widgets = new HashSet<DashboardWidget>();
        
        if (area instanceof PortalDashboard.LeafArea)
        {
            PortalDashboard.LeafArea leafArea = (PortalDashboard.LeafArea) area;
            if (leafArea.getWidget() != null && leafArea.getWidget().getName().equals(name))
            {
                widgets.add(leafArea.getWidget());
            }
        }
        else if (area instanceof PortalDashboard.SplitArea)
        {
            PortalDashboard.SplitArea splitArea = (PortalDashboard.SplitArea) area; 
            widgets.addAll(getWidgetsByName(splitArea.getFirstChild(), name));
            widgets.addAll(getWidgetsByName(splitArea.getSecondChild(), name));            
        }
        
        return widgets;
    }
    
    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        // Stores the flag, then passes it to every dashboard and makes each tab closable only
        // while unlocked, so a dashboard can be closed from its tab only after unlocking.
        this.locked = locked;
        
        for (PortalDashboard dashboard : dashboards)
        {
            dashboard.setLocked(locked);
            tabSheet.getDynamicTab(dashboard).setClosable(!locked);
        }
    }

    @Override
    public void onTabClose(TabSheet tabsheet, Component tabContent)
    {
        // Only closes coming from this module's own tab sheet are handled.
        if (tabsheet != tabSheet)
        {
            logger.warn("{}: Not the same tabsheet.", rootUI.hashCode());
            return;
        }

        if (tabContent instanceof PortalDashboard)
        {
            ((PortalDashboard) tabContent).close();
        }
        
        // Removing from the list before save() keeps the closed dashboard out of the persisted
        // configuration.
        dashboards.remove(tabContent);
        tabSheet.removeDynamicTab(tabContent);
        save();
    }

    public void openWidgetSelector(final PortalDashboard.LeafArea area)
    {
        // Opens a modal window and passes both the window and the target leaf area to the widget
        // selector it contains.
        Window window = new Window();
        window.setCaption(rootUI.__(I18N_KEY_WIDGET_SELECTOR_WINDOW_TITLE));
        window.center();
        window.setModal(true);
        window.setContent(new DashboardWidgetSelector(rootUI, window, area));
        rootUI.addWindow(window);
    }
    
    @Override
    public void save()
    {
        // Skipped while shouldSave is false, which load() relies on during rebuilding.
        if (!shouldSave)
        {
            return;
        }
        
        logger.debug("Saving dashboard for {}...", rootUI.getCurrentUser());
       
        WorkspaceConfiguration config = new WorkspaceConfiguration();
        
        // Tab captions become the stored names, and each dashboard's area tree is converted by
        // buildConfiguration on its root. The dashboard of the currently selected tab is marked as
        // the selected one.
        for (PortalDashboard d : dashboards)
        {
            DashboardConfiguration dashboardConfig = new DashboardConfiguration();
            dashboardConfig.setName(tabSheet.getDynamicTab(d).getCaption());
            dashboardConfig.setRoot(d.getRoot().buildConfiguration());
            config.addDashboard(dashboardConfig);
            
            if (tabSheet.getSelectedDynamicTab() == d)
            {
                config.setSelected(dashboardConfig);
            }
        }

        // The anonymous request reads this final copy when getRequest() is called.
        final WorkspaceConfiguration configfinal = config;
        // This will persist in the core server
        rootUI
            .getModule(CoreServerRequestClientModule.class)
            .asyncRequest(new UIRequest()
        {
            // No success notification is shown; failures report the fixed error message below.
            @Override
            public boolean notifyOnSuccess()
            {
                return false;
            }
            
            @Override
            public String getSuccessMessage()
            {
                return null;
            }
            
            @Override
            public String getRequestId()
            {
                // The id is built from whichever core server is current at the moment it is
                // requested.
                return "com.evleren.panel.server.core.config.request-"
                    + rootUI.getCurrentCoreServer().getId();
            }
            
            @Override
            public Request getRequest()
            {
                // Uses the user id cached at startup rather than reading the current user again.
                return new WorkspaceSaveRequest(cachedCurrentUserID, configfinal);
            }

            @Override
            public String getErrorMessage()
            {
                return "Exception sending WorkspaceSaveRequest to core server";
            }
        });
    }

    public void load()
    {
        // Cleared for the whole rebuild, since every added or selected tab would otherwise trigger
        // a save.
        shouldSave = false;
        
        // Load widgets from the server config
        UserParameter param = rootUI.getCurrentUser().getParameters().get("key", "com.evleren.panel.user.param.workspaceConfiguration");
        // The stored workspace is read from a user parameter; when it is absent, the default
        // workspace is loaded instead.
        if (param != null)
        {
            WorkspaceConfiguration workspace = (WorkspaceConfiguration) param.getValue();
            for (DashboardConfiguration dbConfig : workspace.getDashboards())
            {
                PortalDashboard db = new PortalDashboard(this);
                tabSheet.addDynamicTab(db, dbConfig.getName());
                // The tab is added first, then the area tree is rebuilt from the stored root
                // configuration with no parent area.
                db.setRoot(db.buildArea(null, dbConfig.getRoot(), rootUI));
                dashboards.add(db);
                
                // Reference comparison: a dashboard is selected only when the stored selection is
                // the very same object as its configuration.
                if (dbConfig == workspace.getSelected())
                {
                    tabSheet.setSelectedDynamicTab(db);
                }
            }
            
            // A stored workspace with zero dashboards also falls back to the default.
            if (workspace.getDashboards().size() < 1)
            {
                loadDefault();
            }
        }
        else
        {
            logger.error("No workspace configuration found for user: {}", rootUI.getCurrentUser());
            loadDefault();
        }
        
        // Saving resumes once all tabs are in place.
        shouldSave = true;
    }
    
    private void loadDefault()
    {
        // Default workspace from the core model; when it is null, only the single fallback
        // dashboard below is created. No tab is explicitly selected on this path.
        WorkspaceConfiguration workspace = rootUI.getModule(BaseModelClientModule.class).getCoreModel().getDefaultWorkspace();
        
        if (workspace != null)
        {
            for (DashboardConfiguration dbConfig : workspace.getDashboards())
            {
                PortalDashboard db = new PortalDashboard(this);
                tabSheet.addDynamicTab(db, dbConfig.getName());
                db.setRoot(db.buildArea(null, dbConfig.getRoot(), rootUI));
                dashboards.add(db);
            }
        }
        
        // If neither the stored nor the default configuration produced a dashboard, one with a
        // freshly initialised root and a fixed caption is added, so this path ends with at least
        // one tab.
        if (dashboards.isEmpty())
        {
            PortalDashboard db = new PortalDashboard(this);
            db.initRoot();
            dashboards.add(db);
            tabSheet.addDynamicTab(db, "Dashboard 1");
        }
    }

    public boolean isShouldSave()
    {
        return shouldSave;
    }

    public void setShouldSave(boolean shouldSave)
    {
        // Lets other code pause or resume saving, the same switch load() uses internally.
        this.shouldSave = shouldSave;
    }
    
    /**
     * Window for renaming one dashboard, pre-filled with its current tab caption.
     */
    private class RenameDialog extends Window
    {
        private static final long serialVersionUID = -457283069202489711L;
        
        private final TextField nameField;

        public RenameDialog(final PortalDashboard dashboard)
        {
            super(rootUI.__(I18N_KEY_RENAME_DASHBOARD));
            
            VerticalLayout rootLayout = new VerticalLayout();
            rootLayout.setMargin(true);
            rootLayout.setSpacing(true);
            rootLayout.setSizeUndefined();
            setContent(rootLayout);
            
            nameField = new TextField();
            nameField.setValue(tabSheet.getDynamicTab(dashboard).getCaption());
            rootLayout.addComponent(nameField);
            
            Button saveButton = new Button(rootUI.__(I18N_KEY_SAVE_DASHBOARD));
            // Enter triggers the save button without a mouse click.
            saveButton.setClickShortcut(KeyCode.ENTER, null);
            saveButton.addClickListener(new Button.ClickListener()
            {
                private static final long serialVersionUID = -6071529851532043376L;

                @Override
                public void buttonClick(Button.ClickEvent event)
                {
                    // The caption is written first so that save() picks up the new name; the typed
                    // value is used as entered, even when empty.
                    tabSheet.getDynamicTab(dashboard).setCaption(nameField.getValue());
                    save();
                    close();
                }
            });
            rootLayout.addComponent(saveButton);
            rootLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
        }
    }

    @Override
    public String getFactoryName()
    {
        return "com.evleren.panel.client.factory.client_module.dashboard";
    }

    @Override
    public Class<?> getClassReference()
    {
        // Reports the module interface rather than this implementation class.
        return DashboardClientModule.class;
    }
}
