package com.evleren.panel.server.core.chat.service;

import com.evleren.panel.lib.chat.model.ChatModel;

/**
 * Hands out the core server's chat model.
 */
public interface ChatModelService {

    ChatModel getChatModel();
}
