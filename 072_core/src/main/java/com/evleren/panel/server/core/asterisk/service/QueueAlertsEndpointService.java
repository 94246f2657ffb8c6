/*
 * Declares the contract for obtaining the queue alerts service instance.
 */
package com.evleren.panel.server.core.asterisk.service;

import com.evleren.panel.server.core.queualerts.QueueAlertsService;

public interface QueueAlertsEndpointService {

    QueueAlertsService getQueueAlertsService();

}
