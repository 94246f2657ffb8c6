/*
 * Couples a notification-style popup button to an ActionPanel and keeps at most one such popup
 * open from the action manager's registered actions. The button listens to its own visibility
 * events; when it opens, it queues a hide for every other registered NotificationPopupAction, and
 * each hide also hides that button's panel and returns focus to the application.
 */
package com.evleren.panel.client.action.ui;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.action.ClientAction;
import com.evleren.panel.client.action.ClientActionManager;

import org.vaadin.popupbutton.NotificationPopupButton;
import org.vaadin.popupbutton.PopupButton;

/**
 * An abstract NotificationPopupButton class for actions. Showing its popup
 * hides the popups of the other registered NotificationPopupActions.
 *
 * @see NotificationPopupButton
 * @see PopupAction
 */
public abstract class NotificationPopupAction extends NotificationPopupButton
        implements PopupButton.PopupVisibilityListener
{

    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = -935934663866162205L;
    private final ClientRootUI app;
    private final ClientActionManager manager;

    /**
     * Constructor for NotificationPopupAction.
     * @param app ClientRootUI
     */
    public NotificationPopupAction(final ClientRootUI app)
    {
        super();
        // Registers itself as its own listener, so every open or close of this button's popup
        // reaches popupVisibilityChange below.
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
            // Only components that are NotificationPopupAction instances are closed, and the
            // identity check keeps this button's own popup open.
            for (final ClientAction action : this.manager.getRegisteredActions())
            {
                if (action.getComponent() instanceof NotificationPopupAction
                        && action.getComponent() != this)
                {
                    final NotificationPopupAction popupAction
                            = (NotificationPopupAction) action.getComponent();
                    // The hide is queued through app.access instead of being called directly.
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
        // getActionPanel must return a non-null panel whenever visibility changes, because the
        // panel is shown and hidden together with the popup.
        this.getActionPanel().setVisible(popupVisible);
        if (!popupVisible)
        {
            this.app.focus();
        }
    }
}
