/*
 * Wraps a chat configuration model in a request flagged as an update, so edited chat settings
 * travel as one message.
 */
package com.evleren.panel.lib.admin.chat.request;

import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;
import com.evleren.panel.lib.communication.request.Request;

public class ChatConfigurationEditRequest extends Request {

    private static final long serialVersionUID = 7033407707959364542L;

    private final ChatConfigurationModel chatConfigurationModel;
    
    public ChatConfigurationEditRequest(ChatConfigurationModel chatConfigurationModel) {
        this.chatConfigurationModel = chatConfigurationModel;
        // Every instance is marked as an update here, so callers need not set it.
        this.setUpdate(true);
    }

    public ChatConfigurationModel getChatConfigurationModel() {
        return this.chatConfigurationModel;
    }
    
}
