/*
 * Exposes the CommunicationManager that an implementation has loaded.
 */
package com.evleren.panel.lib.communication.util;

public interface ICommunicationManagerService {

    public CommunicationManager getCommunicationManager();
}
