/*
 * Plain per-user chat state whose three changeable fields report each change through the property
 * change support inherited from ModelObject. The user configuration id is fixed at construction
 * and is never reported. A setter given the value already held fires nothing, and setters called
 * while the object is locked have their events held until it is unlocked.
 */
package com.evleren.panel.lib.chat.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * The chat state of one user: the chat user id the driver gave it and whether its connection is
 * up, with the error of the last failed connection.
 */
public class UserChatProfile extends ModelObject {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private String userConfigurationId;
    private String chatUserId;
    private boolean connected;
    private String connectionErrorMessage;

    public UserChatProfile() {
        super();
    }

    public UserChatProfile(String userConfigurationId) {
        super();
        this.userConfigurationId = userConfigurationId;
    }

    public String getUserConfigurationId() {
        return userConfigurationId;
    }

    public String getChatUserId() {
        return chatUserId;
    }

    public void setChatUserId(String chatUserId) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // The old value is read before the assignment so the event carries both old and new
        // values, for example null to a new id on the first set.
        String oldChatUserId = this.chatUserId;
        this.chatUserId = chatUserId;
        propertyChangeSupport.firePropertyChange("chatUserId", oldChatUserId, chatUserId);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean oldConnected = this.connected;
        this.connected = connected;
        // The boolean overload of PropertyChangeSupport fires nothing when the value is unchanged,
        // so calling setConnected(true) twice gives one event.
        propertyChangeSupport.firePropertyChange("connected", oldConnected, connected);
    }

    public String getConnectionErrorMessage() {
        return connectionErrorMessage;
    }

    public void setConnectionErrorMessage(String connectionErrorMessage) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldConnectionErrorMessage = this.connectionErrorMessage;
        this.connectionErrorMessage = connectionErrorMessage;
        propertyChangeSupport.firePropertyChange("connectionErrorMessage", oldConnectionErrorMessage, connectionErrorMessage);
    }
}
