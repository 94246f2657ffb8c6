/*
 * Holds the chat settings, a selected driver id and a core server id, as a Model whose driver id
 * changes are announced to property change listeners.
 */
package com.evleren.panel.lib.admin.chat.model;

import com.evleren.panel.lib.communication.mtl.api.Model;

import java.beans.PropertyChangeSupport;

public class ChatConfigurationModel extends Model {

    private static final long serialVersionUID = 8641884685616756547L;
    
    private String selectedChatDriverId;
    
    private String coreServerId;

    public String getCoreServerId() {
        return coreServerId;
    }

    /**
     * Unlike the driver id, changing the core server id fires no event.
     */
    public void setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
    }

    public String getSelectedChatDriverId() {
        return selectedChatDriverId;
    }

    public void setSelectedChatDriverId(String selectedChatDriverId) {
        PropertyChangeSupport propertyChangeSupport = this.getPropertyChangeSupport();
        String oldSelectedChatDriverId = this.selectedChatDriverId;
        this.selectedChatDriverId = selectedChatDriverId;
        // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
        // reselecting the same driver notifies nobody.
        propertyChangeSupport.firePropertyChange("selectedChatDriverId",oldSelectedChatDriverId,selectedChatDriverId);
    }

    

    @Override
    public ChatConfigurationModel copy() {
        return (ChatConfigurationModel) super.copy();
    }
}
