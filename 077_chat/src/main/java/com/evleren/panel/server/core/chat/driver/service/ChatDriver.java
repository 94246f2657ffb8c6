/*
 * Chat drivers report an id and, as listeners themselves, receive driver events; the constants
 * name the property keys that startup reads.
 */
package com.evleren.panel.server.core.chat.driver.service;

public interface ChatDriver extends ChatDriverListener {

    public static final String FACTORY_NAME = "com.evleren.panel.server.core.chat.driver.factory";

    public static final String PARAM_NAME_CONFIG = "config";

    public static final String PARAM_NAME_LIVE = "live";

    public static final String PARAM_CHAT_DRIVER_LISTENER = "listener";

    String getChatDriverId();

}
