/*
 * Base for user actions that reports icon and tooltip changes through the inherited property
 * change support, and orders actions by sort order.
 */
package com.evleren.panel.client.user.action;

import com.vaadin.server.Resource;
import com.evleren.panel.client.account.XAbstractStyledAccountObject;

public abstract class XAbstractUserAction extends XAbstractStyledAccountObject implements XUserAction {

    protected void fireIconUpdateEvent(Resource oldIcon, Resource newIcon) {
        propertyChangeSupport.firePropertyChange(ICON_PROPERTY_NAME, oldIcon, newIcon);
    }
    
    protected void fireToolTipUpdateEvent(String oldToolTip, String newToolTip) {
        propertyChangeSupport.firePropertyChange(TOOL_TIP_PROPERTY_NAME, oldToolTip, newToolTip);
    }
    
    @Override
    public int compareTo(XUserAction o) {
        // Ascending order: 10 against 3 gives 7, so the other action sorts first.
        return getSortOrder() - o.getSortOrder();
    }
    
}
