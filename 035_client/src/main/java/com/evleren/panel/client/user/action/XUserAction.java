package com.evleren.panel.client.user.action;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.evleren.panel.client.account.XStyledAccountObject;
import com.evleren.panel.vaadin.ui.UserComponent;

/**
 * Styled account object offered as a user action. It is sorted by getSortOrder.
 */
public interface XUserAction extends XStyledAccountObject, Comparable<XUserAction> {
    
    /**
     * Property names used in change events when the icon or tooltip changes.
     */
    public static final String ICON_PROPERTY_NAME     = "icon";
    public static final String TOOL_TIP_PROPERTY_NAME = "tooltip";
    
    public Resource getIcon();
    
    public String getToolTip();
    
    /**
     * Used for sorting multiple XUserActions in the same UserComponent.
     * 
     * @return sort order.
     */
    public int getSortOrder();
    
    /**
     * Called when this user action is clicked.
     * 
     * @param clickEvent
     */
    public void onClick(MouseEvents.ClickEvent clickEvent);
    
    /**
     * Called when this user action is associated with a UserComponent and a drop event occurs.
     * 
     * @param objectDropEvent
     */
    public void onDrop(UserComponent.ObjectDropEvent objectDropEvent);
    
}
