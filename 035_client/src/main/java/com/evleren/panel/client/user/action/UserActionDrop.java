/*
 * Base for user actions that handle a drop event and its data.
 */
package com.evleren.panel.client.user.action;

import com.vaadin.event.dd.DragAndDropEvent;

public abstract class UserActionDrop implements UserAction {
    
    public abstract void onDrop(DragAndDropEvent dropEvent, Object dropUserData);
    
}
