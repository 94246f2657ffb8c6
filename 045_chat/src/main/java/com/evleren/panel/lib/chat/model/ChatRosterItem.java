/*
 * Models one roster contact whose name and presence fields each fire a property-change event when
 * set. Every setter reads the old value, assigns the new one and only then fires, so a listener
 * already sees the new value on the item. PropertyChangeSupport sends nothing when the old and new
 * values are equal and not null, so setting a field to its current value is silent.
 */
package com.evleren.panel.lib.chat.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * A contact on a user's chat roster, keyed by its chat user id, with the presence last reported for
 * it.
 */
public class ChatRosterItem extends ModelObject {
    private static final long serialVersionUID = 1L;

    public enum AvailabilityType {
        AVAILABLE, UNAVAILABLE
    }

    public enum PresenceType {
        AVAILABLE, CHAT, AWAY, XA, DND
    }

    /**
     * The roster looks items up by this id; it is fixed at construction and stays null on the
     * no-argument form.
     */
    @IndexedCollection.Indexed(true)
    private String chatUserId;

    private String displayName;
    /**
     * A new item counts as unavailable until a presence report sets otherwise.
     */
    private AvailabilityType availabilityType = AvailabilityType.UNAVAILABLE;
    /**
     * Null until the first presence report sets it.
     */
    private PresenceType presenceType;
    private String status;
    private String note;
    /**
     * Holds -1 until setReturnTime is called; setting -1 again fires no event.
     */
    private long returnTime = -1;

    public ChatRosterItem() {
        super();
    }

    public ChatRosterItem(String chatUserId) {
        super();
        this.chatUserId = chatUserId;
    }

    public String getChatUserId() {
        return chatUserId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldDisplayName = this.displayName;
        this.displayName = displayName;
        propertyChangeSupport.firePropertyChange("displayName", oldDisplayName, displayName);
    }

    public AvailabilityType getAvailabilityType() {
        return availabilityType;
    }

    public void setAvailabilityType(AvailabilityType availabilityType) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        AvailabilityType oldAvailabilityType = this.availabilityType;
        this.availabilityType = availabilityType;
        propertyChangeSupport.firePropertyChange("availabilityType", oldAvailabilityType, availabilityType);
    }

    public PresenceType getPresenceType() {
        return presenceType;
    }

    public void setPresenceType(PresenceType presenceType) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        PresenceType oldPresenceType = this.presenceType;
        this.presenceType = presenceType;
        propertyChangeSupport.firePropertyChange("presenceType", oldPresenceType, presenceType);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldStatus = this.status;
        this.status = status;
        propertyChangeSupport.firePropertyChange("status", oldStatus, status);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        String oldNote = this.note;
        this.note = note;
        propertyChangeSupport.firePropertyChange("note", oldNote, note);
    }

    public long getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(long returnTime) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        // The long values are boxed for the event, so equal times compare equal and fire nothing.
        long oldReturnTime = this.returnTime;
        this.returnTime = returnTime;
        propertyChangeSupport.firePropertyChange("returnTime", oldReturnTime, returnTime);
    }

    @Override
    public String toString() {
        // Status, note and return time are left out of the text.
        return "ChatRosterItem [chatUserId=" + chatUserId + ", displayName=" + displayName + ", availabilityType="
                + availabilityType + ", presenceType=" + presenceType + "]";
    }
}
