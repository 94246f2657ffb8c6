/*
 * String identifiers for the chat configuration request, the default chat driver type and the form
 * provider factory for chat driver settings.
 */
package com.evleren.panel.lib.admin.chat.model;

public class ChatConstants {
    
    public static final String CHAT_CONFIG_REQUEST_ID  = "com.evleren.panel.chat.config.request";

    public static final String DEFUALT_CHAT_DRIVER_TYPE_ID  = "com.evleren.panel.server.core.chat.driver.defaultdriver.DefaultChatDriver";
    
    public static final String CORE_SETTINGS_CHAT_DRIVER_FORM_PROVIDER_FACTORY_ID  = "com.evleren.panel.chat.driver.core.form.provider";
    
}
