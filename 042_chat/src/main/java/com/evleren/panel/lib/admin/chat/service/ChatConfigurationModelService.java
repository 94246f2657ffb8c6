/*
 * Supplies the current chat configuration model to callers needing chat settings.
 */
package com.evleren.panel.lib.admin.chat.service;

import com.evleren.panel.lib.admin.chat.model.ChatConfigurationModel;

public interface ChatConfigurationModelService {
    
    ChatConfigurationModel getChatConfigurationModel();

}
