package com.evleren.panel.client.dashboard.widget.type;

import com.evleren.panel.client.ClientRootUI;

/**
 * This defines a interface that can be used for listening for new widgets being
 * registered with the system.
 *
 */
public interface WidgetTypeListener {
	
	/**
	 * The client app currently running.
	 * @return
	 */
	public ClientRootUI getApp();
	
	/**
	 * This is notified when a new widget type has been
	 * registered.
	 * @param type
	 */
	public void widgetTypeAdded(WidgetType type);
	
	/**
	 * This is notified when a widget type has been removed.
	 * @param type
	 */
	public void widgetTypeRemove(WidgetType type);
}
