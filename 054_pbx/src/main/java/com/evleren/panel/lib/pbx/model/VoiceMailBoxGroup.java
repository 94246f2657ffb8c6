package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * This class represents an voice mail box group. A voice mail box group
 * aggregates voice mail boxes associated with a specific identifier.
 */
public class VoiceMailBoxGroup extends ModelObject {

    /**
     * The name of the voice mail box group
     */
    @IndexedCollection.Indexed(true)
    private String name;

    /**
     * The identifier of the voice mail box group.
     */
    private String identifier;

    /**
     * The voice mail boxes which belong to this voice mail box group.
     */
    private BaseIndexedCollection<VoiceMailBox> voiceMailBoxes;

    /**
     * Fixed serialization version. Changing it stops streams written with the current value from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves voiceMailBoxes null, so addVoiceMailBox and removeVoiceMailBox throw
     * NullPointerException on an instance built this way.
     */
    public VoiceMailBoxGroup() {
    }

    /**
     * Create a new voice mail box group with the given identifier and name.
     * 
     * @param identifier
     *            The identifier of this voice mail box group.
     * @param name
     *            The name of this voice mail box group.
     */
    public VoiceMailBoxGroup(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
        // Each group gets its own empty collection. Only this constructor creates it.
        this.voiceMailBoxes = new BaseIndexedCollection<>(VoiceMailBox.class);
    }

    /**
     * @return The identifier of this voice mail box group.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Set the identifier of this voice mail box group.
     * 
     * @param identifier
     *            The identifier of this voice mail box group.
     */
    public void setIdentifier(String identifier) {
        // The old value is captured before the assignment. No event is sent when the old and new
        // identifiers are equal and non-null.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldIdentifier = this.identifier;
        this.identifier = identifier;
        pcs.firePropertyChange("identifier", oldIdentifier, identifier);
    }

    /**
     * @return The name of this voice mail box group.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this voice mail box group.
     * 
     * @param name
     *            The name of this voice mail box group.
     */
    public void setName(String name) {
        // Same pattern as setIdentifier. Name is also the field marked as indexed.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldName = this.name;
        this.name = name;
        pcs.firePropertyChange("name", oldName, name);
    }

    /**
     * @return The voice mail boxes which belong to this voice mail box group.
     */
    public IndexedCollection<VoiceMailBox> getVoiceMailBoxes() {
        // Returns the live collection. Direct changes to it fire no collection event.
        return voiceMailBoxes;
    }

    /**
     * Add the given voice mail box to the voice mail box group.
     * 
     * @param voiceMailBox
     *            The voice mail box which should be added to this voice mail
     *            box group.
     */
    public void addVoiceMailBox(VoiceMailBox voiceMailBox) {
        // The box is added before the ADD event fires. There is no duplicate check, and each call
        // sends one event.
        voiceMailBoxes.add(voiceMailBox);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMailBox", voiceMailBox);
    }

    /**
     * Remove the given voice mail box from this voice mail box group.
     * 
     * @param voiceMailBox
     *            The voice mail box which should be removed from the voice mail
     *            box group.
     */
    public void removeVoiceMailBox(VoiceMailBox voiceMailBox) {
        // Tested by id. If the id is absent, nothing is removed and no event fires. A null
        // argument throws NullPointerException. Listeners receive the value returned by remove,
        // which is produced before they are notified.
        if (voiceMailBoxes.containsIndex("id", voiceMailBox.getId()) == true) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMailBox",
                    voiceMailBoxes.remove(voiceMailBox));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("VoiceMailBoxGroup [name=").append(name).append("]").toString();
    }
}
