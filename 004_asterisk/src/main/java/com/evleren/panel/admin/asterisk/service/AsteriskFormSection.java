/*
 * Abstract base for Asterisk form sections, giving subclasses the shared Asterisk administration
 * session, which is looked up by name once the base startup has run.
 */
package com.evleren.panel.admin.asterisk.service;

import com.evleren.panel.admin.asterisk.session.AsteriskAdministrationSession;
import com.evleren.panel.admin.service.AbstractFormSection;

import org.osgi.service.component.ComponentContext;

public abstract class AsteriskFormSection extends AbstractFormSection
{

  private static final long serialVersionUID = 1L;
  
  protected AsteriskAdministrationSession session;
  
  @Override
  public void startup(ComponentContext context)
  {
    super.startup(context);
    
    // The cast assumes the session registered under this name is an AsteriskAdministrationSession;
    // any other type throws ClassCastException.
    this.session = (AsteriskAdministrationSession)rootUI.getSessionManager().
        getSession(AsteriskAdministrationSession.SESSION_NAME);
  }
  
  
}
