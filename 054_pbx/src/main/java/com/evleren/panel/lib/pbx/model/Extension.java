/*
 * Describes a dialable, permission-checked extension: its number, display name and configuration
 * id, plus lists of devices, users and agents and an optional voicemail box. Each add or remove
 * method changes a list and then fires a collection event named for the item type, while setters
 * fire property changes. The lists exist only when the two-argument constructor is used.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;
import com.evleren.panel.lib.core.model.LivePermissionTarget;
import com.evleren.panel.lib.core.model.User;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Extension extends ModelObject implements LivePermissionTarget,
        CallDestination {

    @IndexedCollection.Indexed(true)
    private String extensionNumber;

    @IndexedCollection.Indexed
    private String displayName;

    @IndexedCollection.Indexed(true)
    private String configurationId;

    /**
     * These stay null after the no-arg constructor, so the add and remove methods then throw
     * NullPointerException and the getters return null.
     */
    @JsonIgnore
    private BaseIndexedCollection<Device> devices;

    @JsonIgnore
    private BaseIndexedCollection<User> users;

    @JsonIgnore
    private BaseIndexedCollection<Agent> agents;

    @JsonIgnore
    private VoiceMailBox voiceMailBox;

    private static final long serialVersionUID = 1L;

    public Extension() {
    }

    /**
     * Only this constructor creates the three lists; displayName and voiceMailBox stay null.
     */
    public Extension(String configurationId, String extensionNumber) {
        this.configurationId = configurationId;
        this.extensionNumber = extensionNumber;

        devices = new BaseIndexedCollection<Device>(Device.class);
        users = new BaseIndexedCollection<User>(User.class);
        agents = new BaseIndexedCollection<Agent>(Agent.class);
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        getPropertyChangeSupport().firePropertyChange("configurationId",
                this.configurationId,
                this.configurationId = configurationId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        getPropertyChangeSupport().firePropertyChange("displayName",
                this.displayName,
                this.displayName = displayName);
    }

    /**
     * Returns "Reception «100»" for display name "Reception" and number "100", and just "100" when
     * the name is null or empty.
     */
    @JsonIgnore
    public String getFormattedDisplayName() {
        if (displayName == null || displayName.isEmpty())
            return extensionNumber;
        else
            return displayName + " \u00ab" + extensionNumber + "\u00bb";
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public void setExtensionNumber(String extensionNumber) {
        getPropertyChangeSupport().firePropertyChange("extensionNumber",
                this.extensionNumber,
                this.extensionNumber = extensionNumber);
    }

    /**
     * Hands out the live list; adding through it bypasses the collection events fired below.
     */
    public IndexedCollection<Device> getDevices() {
        return devices;
    }

    /**
     * Adds first, then fires ADD with the device; the device's own extension link is not set here.
     */
    public void addDevice(Device device) {
        devices.add(device);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "device",
                device);
    }

    /**
     * Fires REMOVE only if the "id" index reports the device's id, passing the value remove
     * returns.
     */
    public void removeDevice(Device device) {
        if (devices.containsIndex("id", device.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "device",
                    devices.remove(device));
        }
    }

    public IndexedCollection<User> getUsers() {
        return users;
    }

    /**
     * Users and agents follow the same add-then-fire pattern under the event names "user" and
     * "agent".
     */
    public void addUser(User user) {
        users.add(user);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "user",
                user);
    }

    /**
     * As with devices, a user the id index does not report is ignored with no event.
     */
    public void removeUser(User user) {
        if (users.containsIndex("id", user.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "user",
                    users.remove(user));
        }
    }

    public IndexedCollection<Agent> getAgents() {
        return agents;
    }

    public void addAgent(Agent agent) {
        agents.add(agent);
        getCollectionChangeSupport().fireCollectionChange(
                CollectionChangeEvent.Type.ADD,
                "agent",
                agent);
    }

    public void removeAgent(Agent agent) {
        if (agents.containsIndex("id", agent.getId())) {
            getCollectionChangeSupport().fireCollectionChange(
                    CollectionChangeEvent.Type.REMOVE,
                    "agent",
                    agents.remove(agent));
        }
    }

    public VoiceMailBox getVoiceMailBox() {
        return voiceMailBox;
    }

    /**
     * Only records the box and fires "voiceMailBox"; nothing here links the box back to this
     * extension.
     */
    public void setVoiceMailBox(VoiceMailBox voiceMailBox) {
        getPropertyChangeSupport().firePropertyChange("voiceMailBox",
                this.voiceMailBox,
                this.voiceMailBox = voiceMailBox);
    }

    /**
     * The permission id is configurationId, not the inherited getId.
     */
    @Override
    public String getPermissionId() {
        return getConfigurationId();
    }

    /**
     * Dialing an extension uses its number as is; the annotation keeps this derived value out of
     * JSON.
     */
    @Override
    @JsonIgnore
    public String getDialString() {
        return extensionNumber;
    }

    @Override
    public String toString() {
        return "Extension [extensionNumber=" + extensionNumber
                + ", displayName=" + displayName + ", getId()=" + getId() + "]";
    }

}
