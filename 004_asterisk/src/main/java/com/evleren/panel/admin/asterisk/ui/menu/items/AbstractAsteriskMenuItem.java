package com.evleren.panel.admin.asterisk.ui.menu.items;

import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.menu.service.AbstractAdministrationMenuItem;

import org.osgi.service.component.ComponentContext;

/**
 * Abstract class to help menu items that are related to the Asterisk config.
 * 
 */
public abstract class AbstractAsteriskMenuItem extends AbstractAdministrationMenuItem
{
    /**
     * The session for the Asterisk administration.
     */
    protected AsteriskAdministrationSession session;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startup( ComponentContext context )
    {
        super.startup( context );
        // The session is looked up by its class name as the key. The cast throws
        // ClassCastException if anything else is registered there. Subclass commands read this
        // field, so it stays null until startup has run.
        session = (AsteriskAdministrationSession) rootUI.getSessionManager().getSession( "com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession" ); //$NON-NLS-1$
    }
}
