package com.evleren.panel.client.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ClientActionManager;

import org.vaadin.popupbutton.PopupButton;

/**
 * An abstract PopupButton class for actions whose ActionPanel is shown in
 * the popup. Showing its popup hides the popups of the other registered
 * PopupActions.
 *
 * @see PopupButton
 * @see NotificationPopupAction
 */
public abstract class PopupAction extends PopupButton implements PopupButton.PopupVisibilityListener
{

    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = -935934663866162205L;
    protected final ClientRootUI app;
    private final ClientActionManager manager;

    /**
     * Constructor for PopupAction.
     * @param app ClientRootUI
     */
    public PopupAction(final ClientRootUI app)
    {
        super();
        // The action listens to its own popup, so opening it hides the popups of the other
        // registered PopupAction components.
        this.addPopupVisibilityListener(this);
        this.app = app;
        this.manager = app.getClientActionManager();
    }

    /**
     * Returns the ActionPanel component.
     * @return ActionPanel
     */
    public abstract ActionPanel getActionPanel();

    @Override
    public void popupVisibilityChange(final PopupButton.PopupVisibilityEvent event)
    {
        if (event.isPopupVisible())
        {
            for (final ClientAction action : this.manager.getRegisteredActions())
            {
                // Components of other types are left alone, and the != this check keeps the popup
                // that was just opened.
                if (action.getComponent() instanceof PopupAction
                        && action.getComponent() != this)
                {
                    final PopupAction popupAction
                            = (PopupAction) action.getComponent();
                    // Each hide runs later through app.access, not inside this visibility event.
                    this.app.access(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            popupAction.setPopupVisible(false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setPopupVisible(final boolean popupVisible)
    {
        super.setPopupVisible(popupVisible);
        // Subclasses must return a non-null panel. LicensedPopupAction returns null until it is
        // attached.
        this.getActionPanel().setVisible(popupVisible);
        if (!popupVisible)
        {
            // Hiding the popup hands focus back to the application.
            this.app.focus();
        }
    }
}
