/*
 * Builds a fixed-size queue action panel: a right-aligned row of pause-all, unpause-all and
 * logout-all buttons above a row holding the extension and queue selection panels passed in by the
 * caller. Every button click, Enter key action and visibility change is forwarded to the
 * QueuePresenter, which owns the queue logic and calls back into the three button-visibility
 * setters. The presenter field stays null until setPresenter runs, so QueuePresenter.init sets it
 * right after construction, before the panel can be shown or clicked.
 */
package com.evleren.panel.client.pbx.action.ui;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.ClientView;
import com.evleren.panel.client.action.ui.ActionPanel;

/**
 * Contains the queue management panels and the group control buttons.
 * 
 */
public class QueuePanel extends ActionPanel implements ClientView<ActionPanel, QueuePanel, QueuePresenter> {
    private static final String I18N_KEY_LOGOUT_ALL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_LogoutAllDescriptionLabel";
    private static final String I18N_KEY_LOGOUT_ALL_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_LogoutAllLabel";
    private static final long serialVersionUID = -3386907915823636648L;
    /**
     * Kept as fields so the presenter can later hide or show this button through
     * setLoggedInVisible.
     */
    private final Button logoutAllButton;
    private static final String UNPAUSE_ALL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_UnpauseAllDescriptionLabel";
    private static final String UNPAUSE_ALL_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_UnpauseAllLabel";
    private final Button unpauseAllButton;
    private static final String PAUSE_ALL_DESCRIPTION_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_PauseAllDescriptionLabel";
    private static final String PAUSE_ALL_LABEL = "com_evleren_panel_client_pbx_action_ui_QueuePanel_PauseAllLabel";
    private final Button pauseAllButton;
    /**
     * Null until setPresenter is called; the click listeners, handleAction and setVisible all
     * dereference it.
     */
    private QueuePresenter presenter;

    /**
     * Queue panel constructor.
     * 
     * @param rootUI
     *            The UI.
     * @param userExtensionSelectionPanel
     *            The extension selection panel.
     * @param userQueueSelectionPanel
     *            The queue selection panel.
     */
    public QueuePanel(
        final ClientRootUI rootUI,
        final Panel userExtensionSelectionPanel,
        final Panel userQueueSelectionPanel) {
        
        // Top level layout.
        setWidth("650px"); //$NON-NLS-1$
        setHeight("400px"); //$NON-NLS-1$
        final VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setMargin(true);
        setContent(mainLayout);
        
        // Group control buttons layout.
        final HorizontalLayout pauseLayout = new HorizontalLayout();
        // An undefined size keeps the row only as wide as its three buttons, so the MIDDLE_RIGHT
        // alignment below pushes it to the right edge instead of stretching it.
        pauseLayout.setSizeUndefined();
        pauseLayout.setMargin(false);
        pauseLayout.setSpacing(true);
        mainLayout.addComponent(pauseLayout);
        mainLayout.setComponentAlignment(pauseLayout, Alignment.MIDDLE_RIGHT);
        
        // Control buttons.
        pauseAllButton = new Button();
        pauseAllButton.setCaption(rootUI.__(QueuePanel.PAUSE_ALL_LABEL));
        pauseAllButton.setDescription(rootUI.__(QueuePanel.PAUSE_ALL_DESCRIPTION_LABEL));
        // Pausing is delegated entirely; the presenter applies it through
        // UserQueueSelectionPresenter.setPausedStateAll(true).
        pauseAllButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                presenter.pauseAll();
            }
        });
        pauseLayout.addComponent(pauseAllButton);
        unpauseAllButton = new Button();
        unpauseAllButton.setCaption(rootUI.__(QueuePanel.UNPAUSE_ALL_LABEL));
        unpauseAllButton.setDescription(rootUI.__(QueuePanel.UNPAUSE_ALL_DESCRIPTION_LABEL));
        // Mirrors the pause button but ends in setPausedStateAll(false).
        unpauseAllButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                presenter.unpauseAll();
            }
        });
        pauseLayout.addComponent(unpauseAllButton);
        logoutAllButton = new Button();
        logoutAllButton.setCaption(rootUI.__(QueuePanel.I18N_KEY_LOGOUT_ALL_LABEL));
        logoutAllButton.setDescription(rootUI.__(QueuePanel.I18N_KEY_LOGOUT_ALL_DESCRIPTION_LABEL));
        // Logging out all agent queues is handled by the queue selection presenter via
        // QueuePresenter.logoutAll.
        logoutAllButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                presenter.logoutAll();
            }
        });
        pauseLayout.addComponent(logoutAllButton);
        
        // Queue selector layout.
        final HorizontalLayout selectorLayout = new HorizontalLayout();
        selectorLayout.setSizeFull();
        selectorLayout.setMargin(false);
        selectorLayout.setSpacing(true);
        selectorLayout.addStyleName("selectors"); //$NON-NLS-1$
        mainLayout.addComponent(selectorLayout);
        // With ratio 1.0 on this row and none on the button row, the selector row takes all
        // vertical space the buttons leave in the 400px panel.
        mainLayout.setExpandRatio(selectorLayout, 1.0f);
        
        // The panels (extension selection & queue selection).
        selectorLayout.addComponent(userExtensionSelectionPanel);
        selectorLayout.addComponent(userQueueSelectionPanel);
    }

    @Override
    public void handleAction(final Action action, final Object sender, final Object target) {
        // Escape key cancels & enter key toggles.
        if (action instanceof ShortcutAction && sender instanceof QueuePanel) {
            // Only shortcut actions whose sender is this panel are handled; any other action falls
            // through and is ignored.
            final ShortcutAction sa = (ShortcutAction) action;
            if (sa.getKeyCode() == ShortcutAction.KeyCode.ENTER) {
                // Enter does not return, but the Escape check below cannot also match since the
                // two key codes differ.
                presenter.toggleAgentLoginStatus();
            }
            if (sa.getKeyCode() == ShortcutAction.KeyCode.ESCAPE) {                
                // Escape hands control to whatever cancel listeners the ActionPanel base has
                // registered.
                fireCancelListener();
                return;
            }
        }
    }

    @Override
    public void setVisible(final boolean visible) {      
        // The visibility flag is applied to the component and forwarded to the presenter.
        super.setVisible(visible);
        // The presenter reselects the default extension and resets focus in the queue selector on
        // every call, whether the panel is being shown or hidden.
        presenter.visibilityChanged(visible);
    }
    
    /**
     * Set the visibility of the logout all button.
     * 
     * @param isVisible
     *            The visibility flag.
     */
    public void setLoggedInVisible(final boolean isVisible) {
        // QueuePresenter shows this button only while the logged-in count of the selected queues
        // is above zero.
        logoutAllButton.setVisible(isVisible);
    }
    
    /**
     * Set the visibility of the unpause all button.
     * 
     * @param isVisible
     *            The visibility flag.
     */
    public void setPausedVisible(final boolean isVisible) {
        // Driven by the paused count: unpause-all appears only when at least one selected queue is
        // paused.
        unpauseAllButton.setVisible(isVisible);
    }
    
    /**
     * Set the visibility of the pause all button.
     * 
     * @param isVisible
     *            The visibility flag.
     */
    public void setUnpausedVisible(final boolean isVisible) {
        // Driven by the unpaused count, so pause-all appears only when at least one selected queue
        // is still unpaused.
        pauseAllButton.setVisible(isVisible);
    }
    
    @Override
    public void setPresenter(final QueuePresenter presenter) {
        // Must run before the panel is shown or clicked; QueuePresenter.init calls it right after
        // constructing the panel.
        this.presenter = presenter;
    }
}
