/*
 * Holds one chat-server model, built at construction, and exposes it through the model-service
 * interface; startup and shutdown only write debug log lines and change no state.
 */
package com.evleren.panel.server.core.chat.driver.defaultdriver.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChatServer implements DefaultChatServerModelService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultChatServer.class);

    private final DefaultChatServerModel defaultChatServerModel;

    public DefaultChatServer() {
        super();
        // The model is created once here, so every call to the getter returns this same instance.
        this.defaultChatServerModel = new DefaultChatServerModel();
    }

    public void startup() {
        logger.debug("Starting DefaultChatServer");
    }

    public void shutdown() {
        logger.debug("Stopping DefaultChatServer");
    }

    @Override
    public DefaultChatServerModel getDefaultChatServerModel() {
        return defaultChatServerModel;
    }
}
