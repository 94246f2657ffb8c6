/*
 * Declares the contract for obtaining the Asterisk configuration model used by server services.
 */
package com.evleren.panel.server.core.asterisk.service;

import com.evleren.panel.lib.admin.asterisk.model.config.AsteriskConfigurationModel;

public interface AsteriskConfigurationService {

    AsteriskConfigurationModel getAsteriskConfigurationModel();

}
