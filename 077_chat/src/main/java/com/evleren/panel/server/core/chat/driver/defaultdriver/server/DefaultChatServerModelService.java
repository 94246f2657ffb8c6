/*
 * Lets callers reach a chat server's model without depending on the server class.
 */
package com.evleren.panel.server.core.chat.driver.defaultdriver.server;

public interface DefaultChatServerModelService {

    DefaultChatServerModel getDefaultChatServerModel();
}
