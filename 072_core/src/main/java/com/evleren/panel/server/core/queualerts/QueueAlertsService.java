/*
 * Lets callers fetch one alert set's queue alerts for one user.
 */
package com.evleren.panel.server.core.queualerts;

import com.evleren.panel.lib.pbx.service.model.queuealerts.QueueAlert;

import java.util.Set;

public interface QueueAlertsService {

	Set<QueueAlert> getAlertsFor(String alertSetId, String userId);

}
