package com.evleren.panel.client.notification;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.core.model.Notification;

/**
 * Builds the views of the notifications that name it as their view factory.
 */
public interface ClientNotificationViewFactory {

	Component getComponent(ClientRootUI app, Notification notification);

	String getPopupContents(ClientRootUI app, Notification notification);
}
