package com.evleren.panel.server.remote;

import com.evleren.panel.lib.admin.exception.ConfigurationException;
import com.evleren.panel.lib.admin.model.RemoteAgent;
import com.evleren.panel.server.configuration.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the remote agents (voicemail, recording) that registered with the server in the
 * configuration model, where the servlets see them.
 */
public final class RemoteAgentManager {

    private static Logger logger = LoggerFactory.getLogger(RemoteAgentManager.class);

    private RemoteAgentManager() {
    }

    /**
     * Adds the agent. Fails if an agent of the same type and identifier is registered.
     */
    public static synchronized void registerRemoteAgent(RemoteAgent remoteAgent) {
        for (RemoteAgent registered : Configuration.getConfigurationModel().getRemoteAgents().values()) {
            if (registered.buildMtlKey().equals(remoteAgent.buildMtlKey())) {
                throw new ConfigurationException("Remote agent " + remoteAgent.buildMtlKey() + " is already registered");
            }
        }
        logger.debug("Registering remote agent {}", remoteAgent);
        Configuration.getConfigurationModel().addRemoteAgent(remoteAgent);
    }

    public static synchronized void unregisterRemoteAgent(RemoteAgent remoteAgent) {
        logger.debug("Unregistering remote agent {}", remoteAgent);
        Configuration.getConfigurationModel().removeRemoteAgent(remoteAgent);
    }
}
