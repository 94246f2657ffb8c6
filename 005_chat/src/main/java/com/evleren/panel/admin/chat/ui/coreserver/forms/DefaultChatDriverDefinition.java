package com.evleren.panel.admin.chat.ui.coreserver.forms;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Component;
import com.evleren.panel.admin.chat.ui.service.BaseChatDriverDefinition;

/**
 * This is the default chat driver definition when configuring the ChatDriver core component for the core server.
 * 
 */
public class DefaultChatDriverDefinition extends BaseChatDriverDefinition {
    
    private static final String I18N_KEY_DEFUALT_CHAT_DRIVER_DESCRIPTION = 
            "com.evleren.panel.admin.chat.ui.coreserver.forms.driver.default.description";
    
    private static final String I18N_KEY_DEFUALT_CHAT_DRIVER_LABEL = 
            "com.evleren.panel.admin.chat.ui.coreserver.forms.driver.default";

    @Override
    public String getChatDriverId() {
        // Stored in the model as the selected driver id when this driver is chosen; it must equal
        // the stored id for the form to preselect this driver.
        return "com.evleren.panel.server.core.chat.driver.defaultdriver.DefaultChatDriver";
    }

    @Override
    public String getChatDriverName() {
        return this.rootUI.__(I18N_KEY_DEFUALT_CHAT_DRIVER_LABEL);
    }

    @Override
    public String getChatDriverDescription() {
        return this.rootUI.__(I18N_KEY_DEFUALT_CHAT_DRIVER_DESCRIPTION);
    }

    /**
     * The Default Chat Driver does not require configuration, therefore this method
     * will return {@code null}
     * 
     * @return null
     */
    @Override
    public Component getCoreSettingDriverFormComponent() {
        // Because this returns null, the form section leaves the driver area empty and removes its
        // active style.
        return null;
    }

    /**
     * Nothing to validate or save, so both commit hooks are empty.
     */
    @Override
    public void preCommit() throws FieldGroup.CommitException {
    }

    @Override
    public void postCommit() throws FieldGroup.CommitException {
    }

}
