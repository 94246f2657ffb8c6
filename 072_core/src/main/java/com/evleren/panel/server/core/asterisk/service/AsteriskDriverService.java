/*
 * Declares the contract for obtaining the Asterisk driver instance.
 */
package com.evleren.panel.server.core.asterisk.service;

import com.evleren.panel.server.core.asterisk.driver.AsteriskDriver;

public interface AsteriskDriverService {

    AsteriskDriver getAsteriskDriver();

}
