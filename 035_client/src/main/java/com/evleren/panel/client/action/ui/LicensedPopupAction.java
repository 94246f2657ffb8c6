package com.evleren.panel.client.action.ui;

import com.evleren.panel.client.ClientRootUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An abstract PopupAction class that keeps track of user license changes and
 * updates content accordingly.
 *
 * @see PopupAction
 */
public abstract class LicensedPopupAction extends PopupAction implements PropertyChangeListener
{

    /**
     * Generated serialVersionUID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Null until attach() runs updatePanel(), so getActionPanel() and
     * PopupAction.setPopupVisible() need the action to be attached first.
     */
    protected ActionPanel currentActionPanel;
    protected UnlicensedUserPanel defaultUnlicensedUserPanel;

    /**
     * Constructor for LicensedPopupAction.
     * @param app ClientRootUI
     */
    public LicensedPopupAction(final ClientRootUI app)
    {
        super(app);
        this.defaultUnlicensedUserPanel = new UnlicensedUserPanel(app);
    }

    @Override
    public ActionPanel getActionPanel()
    {
        return this.currentActionPanel;
    }

    @Override
    public void attach()
    {
        super.attach();
        // The panel is chosen before the listener is added, so the first content matches the
        // user's license status at attach time.
        this.updatePanel();
        // Only changes to the "full" property swap the panel; detach() removes this listener again
        // so the user no longer calls back into a detached action.
        this.app.getCurrentUser().addPropertyChangeListener("full", this);
    }

    @Override
    public void detach()
    {
        super.detach();
        this.app.getCurrentUser().removePropertyChangeListener("full", this);
    }

    /**
     * Update the ActionPanel based on current user's license status.
     */
    protected void updatePanel()
    {
        if (this.app.getCurrentUser().isFull())
        {
            this.currentActionPanel = this.getLicensedPanel();
        }
        else
        {

            this.currentActionPanel = this.getUnlicensedPanel();
        }
        this.setContent(this.currentActionPanel);
    }

    /**
     * Gets the full ActionPanel.
     * @return ActionPanel
     */
    protected abstract ActionPanel getLicensedPanel();

    /**
     * Gets the User's ActionPanel.
     * @return ActionPanel
     */
    protected ActionPanel getUnlicensedPanel()
    {
        // The same instance is returned every time, because it is created once in the constructor.
        return this.defaultUnlicensedUserPanel;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        // The swap goes through app.access instead of changing components directly on the thread
        // that fired the property change.
        this.app.access(new Runnable()
        {
            @Override
            public void run()
            {
                LicensedPopupAction.this.updatePanel();
            }
        });
    }
}
