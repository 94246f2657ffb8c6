/*
 * Builds the tabbed dashboard area, with an overlay of rename, lock/unlock and add buttons pinned
 * to its top-right corner, and keeps the list of PortalDashboard tabs in step with the tab sheet.
 * load() fills the tabs from the user's stored workspace, or falls back to the server default or a
 * single empty dashboard. Saving is switched off while it does so. save() turns every dashboard's
 * tab caption and area tree into a WorkspaceConfiguration and sends it to the core server
 * asynchronously. Tab selection, add, rename and close all trigger a save, and the lock flag is
 * passed to each dashboard and decides whether tabs can be closed.
 */
package com.evleren.panel.client.dashboard;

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
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.communication.request.api.Request;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardManager implements TabSheet.CloseHandler
{
    private static final long serialVersionUID = 5066379988050912964L;
    private static final Logger logger = LoggerFactory.getLogger(DashboardManager.class);
    private static final String I18N_KEY_WIDGET_SELECTOR_WINDOW_TITLE
            = "com_evleren_panel_client_module_preference_DashboardPreference_"
            + "DashboardLabel";
    private static final String I18N_KEY_LOCK_DASHBOARD
            = "com_evleren_panel_client_dashboard_DashboardManager_LockDescription";
    private static final String I18N_KEY_UNLOCK_DASHBOARD
            = "com_evleren_panel_client_dashboard_DashboardManager_UnlockDescription";
    private static final String I18N_KEY_ADD_DASHBOARD
            = "com_evleren_panel_client_dashboard_DashboardManager_AddDescription";
    private static final String I18N_KEY_RENAME_DASHBOARD
            = "com_evleren_panel_client_dashboard_DashboardManager_RenameDescription";
    private static final String I18N_KEY_SAVE_DASHBOARD
            = "com_evleren_panel_client_dashboard_DashboardManager_SaveDescription";
    private final ClientRootUI app;
    private OverlayWrapper actionButtonWrapper;
    private HorizontalLayout actionButtonLayout;
    private DynamicTabSheet tabSheet = new DynamicTabSheet();
    /**
     * A copy-on-write list lets loops in save, setLocked and close run over a snapshot, so adding
     * or removing a dashboard during one of those loops does not throw
     * ConcurrentModificationException.
     */
    private List<PortalDashboard> dashboards = new CopyOnWriteArrayList<>();
    private boolean locked = true;
    /**
     * While false, save() returns at once. load() clears it so that building tabs, which fires
     * selection changes, does not persist a half-built workspace.
     */
    private boolean shouldSave = true;

    public DashboardManager(final ClientRootUI app)
    {
        super();
        this.app = app;
        this.actionButtonWrapper = new OverlayWrapper();
        this.actionButtonWrapper.setSizeFull();
        // The dashboard list is still empty here, so this call only sets the flag. The lock/unlock
        // button below starts in the matching locked appearance.
        this.setLocked(true);

        this.tabSheet.setSizeFull();
        this.tabSheet.addStyleName("dashboard-manager");
        this.tabSheet.setCloseHandler(this);
        this.tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener()
        {
            private static final long serialVersionUID = 8040183186161374922L;

            @Override
            public void selectedTabChange(final TabSheet.SelectedTabChangeEvent event)
            {
                // Every tab switch persists the workspace, so the stored selected dashboard
                // follows the user.
                DashboardManager.this.save();
            }
        });

        this.actionButtonWrapper.setContent(this.tabSheet);

        this.actionButtonLayout = new HorizontalLayout();
        this.actionButtonLayout.setSizeUndefined();

        this.actionButtonWrapper.setOverlay(this.actionButtonLayout);
        this.actionButtonWrapper.setOverlayAlign(Alignment.TOP_RIGHT);
        this.actionButtonWrapper.setAlign(Alignment.TOP_RIGHT);
        this.actionButtonWrapper.setY(6);
        this.actionButtonWrapper.setX(-5);

        final Button renameButton = new Button();
        renameButton.setIcon(new ThemeResource("images/edit_16x16.png"));
        renameButton.addStyleName("link");
        renameButton.addStyleName("action-button");
        renameButton.setDescription(this.app.getLanguage().get(I18N_KEY_RENAME_DASHBOARD));
        renameButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 2827635846513721432L;

            @Override
            public void buttonClick(final Button.ClickEvent event)
            {
                // The selected tab may be null when no dashboard exists, in which case the click
                // does nothing.
                final PortalDashboard selected = (PortalDashboard) DashboardManager.this.tabSheet.getSelectedDynamicTab();
                if (selected == null)
                {
                    return;
                }
                final RenameDialog dialog = new RenameDialog(selected);
                app.addWindow(dialog);
                dialog.center();
                // Selects the whole current name so typing replaces it. For a caption of
                // "Dashboard 2" the range is 0 to 11.
                dialog.nameField.setSelectionRange(0, ((String) dialog.nameField.getValue()).length());
            }
        });
        this.actionButtonLayout.addComponent(renameButton);

        final Button lockUnlockButton = new Button();
        lockUnlockButton.setIcon(new ThemeResource("images/lock.png"));
        lockUnlockButton.addStyleName("link");
        lockUnlockButton.addStyleName("action-button");
        lockUnlockButton.setDescription(this.app.getLanguage().get(I18N_KEY_UNLOCK_DASHBOARD));
        lockUnlockButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 1988293059209593217L;

            @Override
            public void buttonClick(final Button.ClickEvent event)
            {
                // The icon shows the current state and the description names the action a click
                // will perform. A click flips both and then pushes the new state to all dashboards
                // through setLocked.
                if (DashboardManager.this.locked)
                {
                    lockUnlockButton.setIcon(new ThemeResource("images/unlock.png"));
                    lockUnlockButton.setDescription(app.getLanguage().get(I18N_KEY_LOCK_DASHBOARD));
                    DashboardManager.this.setLocked(false);
                }
                else
                {
                    lockUnlockButton.setIcon(new ThemeResource("images/lock.png"));
                    lockUnlockButton.setDescription(app.getLanguage().get(I18N_KEY_UNLOCK_DASHBOARD));
                    DashboardManager.this.setLocked(true);
                }
            }
        });
        this.actionButtonLayout.addComponent(lockUnlockButton);

        final Button addButton = new Button();
        addButton.setIcon(new ThemeResource("images/plus.png"));
        addButton.addStyleName("link");
        addButton.addStyleName("action-button");
        addButton.setDescription(this.app.getLanguage().get(I18N_KEY_ADD_DASHBOARD));
        addButton.addClickListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = 734238680078370011L;

            @Override
            public void buttonClick(final Button.ClickEvent event)
            {
                // Finds the smallest n for which "Dashboard n" is not an existing tab caption.
                // With tabs "Dashboard 1" and "Dashboard 3", n=1 matches, n=2 matches nothing and
                // ends the loop, so count stays 2 for the new caption below.
                int count = 0;
                boolean exists = false;
                do
                {
                    final String name = new StringBuilder("Dashboard ").append(++count).toString();
                    exists = false;
                    for (final PortalDashboard d : DashboardManager.this.getDashboards())
                    {
                        final String check = DashboardManager.this.tabSheet.getDynamicTab(d).getCaption();
                        if (name.equals(check))
                        {
                            exists = true;
                            break;
                        }
                    }
                } while (exists);
                // The new dashboard starts with a single LeafArea as its root.
                final PortalDashboard db = new PortalDashboard(DashboardManager.this);
                db.setRoot(db.new LeafArea(null));
                // The tab is created before the dashboard joins the list, because save and
                // setLocked look up the tab of each listed dashboard.
                DashboardManager.this.tabSheet.addDynamicTab(db, new StringBuilder("Dashboard ").append(count).toString());
                DashboardManager.this.dashboards.add(db);
                DashboardManager.this.tabSheet.setSelectedDynamicTab(db);
                DashboardManager.this.save();
            }
        });
        this.actionButtonLayout.addComponent(addButton);
    }

    public void close()
    {
        // Closes each dashboard but leaves the tabs and the list unchanged.
        for (final PortalDashboard dashboard : this.dashboards)
        {
            dashboard.close();
        }
    }

    public Component getDashboard()
    {
        return this.actionButtonWrapper;
    }

    public List<PortalDashboard> getDashboards()
    {
        return this.dashboards;
    }

    public void openDashboard(final PortalDashboard dashboard)
    {
        this.tabSheet.setSelectedDynamicTab(dashboard);
    }

    /**
     * Collects matching widgets from every dashboard by walking each area tree from its root. The
     * set merges the results.
     */
    public Set<DashboardWidget> getWidgetsByName(final String name)
    {
        final Set<DashboardWidget> widgets = new HashSet<>();
        for (final PortalDashboard dashboard : this.dashboards)
        {
            widgets.addAll(this.getWidgetsByName(dashboard.getRoot(), name));
        }
        return widgets;
    }

    /**
     * Walks one area tree recursively. A LeafArea contributes its widget if that widget is present
     * and its name equals the given name, and a SplitArea contributes the results of both
     * children. Any other Area type contributes nothing.
     */
    public Set<DashboardWidget> getWidgetsByName(final PortalDashboard.Area area, final String name)
    {
        final Set<DashboardWidget> widgets = new HashSet<>();

        if (area instanceof PortalDashboard.LeafArea)
        {
            final PortalDashboard.LeafArea leafArea = (PortalDashboard.LeafArea) area;
            if (leafArea.getWidget() != null)
            {
                if (leafArea.getWidget().getName().equals(name))
                {
                    widgets.add(leafArea.getWidget());
                }
            }

        }
        else if (area instanceof PortalDashboard.SplitArea)
        {
            final PortalDashboard.SplitArea splitArea = (PortalDashboard.SplitArea) area;
            widgets.addAll(this.getWidgetsByName(splitArea.getFirstChild(), name));
            widgets.addAll(this.getWidgetsByName(splitArea.getSecondChild(), name));
        }

        return widgets;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    /**
     * The flag is stored for later checks. Each existing dashboard receives it, and its tab
     * becomes closable only while unlocked.
     */
    public void setLocked(final boolean locked)
    {
        this.locked = locked;
        for (final PortalDashboard dashboard : this.dashboards)
        {
            dashboard.setLocked(locked);
            this.tabSheet.getDynamicTab(dashboard).setClosable(!locked);
        }
    }

    @Override
    public void onTabClose(final TabSheet tabsheet, final Component tabContent)
    {
        // Close events from any other tab sheet are logged and ignored.
        if (tabsheet != this.tabSheet)
        {
            logger.warn("{}: Not the same tabsheet.", this.app.hashCode());
            return;
        }
        if (tabContent instanceof PortalDashboard)
        {
            ((PortalDashboard) tabContent).close();
        }

        // The dashboard is removed from the list before saving, so the closed dashboard is not
        // written to the workspace.
        this.dashboards.remove(tabContent);
        this.tabSheet.removeDynamicTab(tabContent);
        // Saves explicitly as well, because closing a tab that is not selected fires no
        // selection change.
        this.save();
    }

    /**
     * Opens a modal window holding a DashboardWidgetSelector for the given leaf area. The window
     * is passed along with the area to the selector.
     */
    public void openWidgetSelector(final PortalDashboard.LeafArea area)
    {
        final Window window = new Window();
        window.setCaption(this.app.getLanguage().get(I18N_KEY_WIDGET_SELECTOR_WINDOW_TITLE));
        window.center();
        window.setModal(true);
        window.setContent(new DashboardWidgetSelector(this.app, window, area));
        this.app.addWindow(window);
    }

    public void save()
    {
        if (!this.shouldSave)
        {
            return;
        }

        // Saving starts here. The workspace is rebuilt from scratch on every call, in tab-list
        // order.
        logger.debug("Saving dashboard for {}...", this.app.getCurrentUser());

        final WorkspaceConfiguration config = new WorkspaceConfiguration();
        for (final PortalDashboard d : this.dashboards)
        {
            final DashboardConfiguration dashboardConfig = new DashboardConfiguration();
            // The stored name is the tab caption, so a rename only persists once save runs after
            // the caption changes.
            dashboardConfig.setName(this.tabSheet.getDynamicTab(d).getCaption());
            dashboardConfig.setRoot(d.getRoot().buildConfiguration());
            config.addDashboard(dashboardConfig);

            // Matched by identity. If no tab is selected, the configuration's selection is left
            // unset.
            if (tabSheet.getSelectedDynamicTab() == d)
            {
                config.setSelected(dashboardConfig);
            }
        }

        // The request is sent asynchronously, with no success notice and a fixed error message for
        // failures.
        app.getUiRequestManager().asyncRequest(new UIRequest()
        {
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
                // The id joins a fixed prefix, a dash and the current core server's id. For
                // example, server id 7 gives the prefix followed by "-7".
                return new StringBuilder("com.evleren.panel.server.core.config.request")
                        .append('-').append(DashboardManager.this.app.getCurrentCoreServer().getId()).toString();
            }

            @Override
            public Request getRequest()
            {
                // The payload pairs the current user's configuration id with the configuration
                // built above.
                return new WorkspaceSaveRequest(DashboardManager.this.app.getCurrentUser().getConfigurationId(), config);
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
        // Saving stays off until every tab is built and selected, and is restored at the end.
        this.shouldSave = false;
        // Looks up the user parameter whose key names the workspace configuration. When it is
        // absent, the error branch falls back to defaults.
        final UserParameter param = (UserParameter) this.app.getCurrentUser().getParameters().get("key",
                "com.evleren.panel.user.param.workspaceConfiguration");
        if (param != null)
        {
            final WorkspaceConfiguration workspace = (WorkspaceConfiguration) param.getValue();

            for (final DashboardConfiguration dbConfig : workspace.getDashboards())
            {
                final PortalDashboard db = new PortalDashboard(this);
                // The tab is added before the area tree is built and before the dashboard joins
                // the list, matching the order used when adding a dashboard.
                this.tabSheet.addDynamicTab(db, dbConfig.getName());
                db.setRoot(db.buildArea(null, dbConfig.getRoot(), this.app));
                this.dashboards.add(db);

                // Identity comparison, so only the configuration object held as the selected one
                // selects a tab.
                if (dbConfig == workspace.getSelected())
                {
                    this.tabSheet.setSelectedDynamicTab(db);
                }
            }

            // A stored workspace with no dashboards is treated like a missing one.
            if (workspace.getDashboards().size() < 1)
            {
                this.loadDefault();
            }
        }
        else
        {
            logger.error("No workspace configuration found for user: {}", this.app.getCurrentUser());

            // fill in default dashboard
            this.loadDefault();
        }
        this.shouldSave = true;
    }

    /**
     * Adds the server's default workspace dashboards, if a default exists. If the list is still
     * empty afterwards, it adds one dashboard with an initialised root under the caption
     * "Dashboard 1". No tab is explicitly selected here.
     */
    private void loadDefault()
    {
        final WorkspaceConfiguration workspace = this.app.getCoreServerModel().getDefaultWorkspace();

        if (workspace != null)
        {
            for (final DashboardConfiguration dbConfig : workspace.getDashboards())
            {
                final PortalDashboard db = new PortalDashboard(this);
                this.tabSheet.addDynamicTab(db, dbConfig.getName());
                db.setRoot(db.buildArea(null, dbConfig.getRoot(), this.app));
                this.dashboards.add(db);
            }
        }

        if (this.dashboards.isEmpty())
        {
            final PortalDashboard db = new PortalDashboard(this);
            db.initRoot();
            this.dashboards.add(db);
            this.tabSheet.addDynamicTab(db, "Dashboard 1");
        }
    }

    public boolean isShouldSave()
    {
        return this.shouldSave;
    }

    /**
     * Lets callers suppress or re-enable persistence, for example around bulk changes made outside
     * load().
     */
    public void setShouldSave(final boolean shouldSave)
    {
        this.shouldSave = shouldSave;
    }

    /**
     * Modal-style rename window for one dashboard. Its text field starts with the current tab
     * caption, and saving writes the field value back as the caption, persists the workspace and
     * closes the window.
     */
    private class RenameDialog extends Window
    {
        private static final long serialVersionUID = -457283069202489711L;
        private TextField nameField;

        public RenameDialog(final PortalDashboard dashboard)
        {
            super(DashboardManager.this.app.getLanguage().get(I18N_KEY_RENAME_DASHBOARD));

            final VerticalLayout rootLayout = new VerticalLayout();
            rootLayout.setMargin(true);
            rootLayout.setSpacing(true);
            rootLayout.setSizeUndefined();
            this.setContent(rootLayout);

            this.nameField = new TextField();
            this.nameField.setValue(DashboardManager.this.tabSheet.getDynamicTab(dashboard).getCaption());
            rootLayout.addComponent(this.nameField);

            final Button saveButton = new Button(
                    DashboardManager.this.app.getLanguage().get(I18N_KEY_SAVE_DASHBOARD));
            // Pressing Enter with no modifiers clicks the save button, so the dialog can be
            // confirmed from the keyboard.
            saveButton.setClickShortcut(KeyCode.ENTER, null);
            saveButton.addClickListener(new Button.ClickListener()
            {
                private static final long serialVersionUID = -6071529851532043376L;

                @Override
                public void buttonClick(final Button.ClickEvent event)
                {
                    // The field value is written as the caption as it stands, then save() stores
                    // it before the dialog closes.
                    DashboardManager.this.tabSheet.getDynamicTab(dashboard)
                            .setCaption((String) RenameDialog.this.nameField.getValue());
                    DashboardManager.this.save();
                    RenameDialog.this.close();
                }
            });
            rootLayout.addComponent(saveButton);
            rootLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
        }
    }
}
