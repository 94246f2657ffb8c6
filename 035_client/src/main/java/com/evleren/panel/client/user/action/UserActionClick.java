/*
 * Base for user actions that answer mouse clicks; subclasses supply the click handler.
 */
package com.evleren.panel.client.user.action;

import com.vaadin.event.MouseEvents;

public abstract class UserActionClick implements UserAction, MouseEvents.ClickListener {
    
    private static final long serialVersionUID = 8629526607198526067L;
    
}
