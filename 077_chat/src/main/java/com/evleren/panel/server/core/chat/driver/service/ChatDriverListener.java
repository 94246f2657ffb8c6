/*
 * Callback for driver events; an implementation signals that handling failed by throwing
 * ChatException.
 */
package com.evleren.panel.server.core.chat.driver.service;

import com.evleren.panel.lib.chat.event.ChatDriverEvent;
import com.evleren.panel.lib.chat.exception.ChatException;

public interface ChatDriverListener {

    void onChatDriverEvent(ChatDriverEvent chatDriverEvent) throws ChatException;
}
