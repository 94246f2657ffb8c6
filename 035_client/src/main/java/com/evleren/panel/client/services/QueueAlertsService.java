/*
 * Declares the queue-alert lookup that a UI module provides for a given queue and user.
 */
package com.evleren.panel.client.services;

import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.util.Set;

public interface QueueAlertsService extends UIModule {
    
    Set<QueueAlert> getAlertsFor(String queueUUID, String userUUID);
}
