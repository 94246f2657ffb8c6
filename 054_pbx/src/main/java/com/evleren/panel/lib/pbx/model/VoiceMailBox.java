package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * This class represents an voice mail box. A voice mail box contains several
 * voice mail folders and is associated with extensions.
 */
public class VoiceMailBox extends ModelObject {

    /**
     * The name of the voice mail box
     */
    @IndexedCollection.Indexed(true)
    private String name;

    /**
     * The group of voice mail boxes of this voice mail box.
     */
    private VoiceMailBoxGroup voiceMailBoxGroup;

    /**
     * The voice mail folders which belong to this voice mail box.
     */
    private BaseIndexedCollection<VoiceMailFolder> voiceMailFolders;

    /**
     * The extensions which are associated with the voice mail box.
     */
    private BaseIndexedCollection<Extension> extensions;

    /**
     * Fixed serialization version. Changing it stops streams written with the current value from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves every field null, including both collections, so the add and remove methods throw
     * NullPointerException on an instance built this way.
     */
    public VoiceMailBox() {
    }

    /**
     * Create new voice mail box with the given voice mail box group and name.
     * 
     * @param voiceMailBoxGroup
     *            The voice mail box group of this voice mail box
     * @param name
     *            The name of the voice mail box
     */
    public VoiceMailBox(VoiceMailBoxGroup voiceMailBoxGroup, String name) {
        this.voiceMailBoxGroup = voiceMailBoxGroup;
        this.name = name;
        // Each box gets its own empty collections. Only this constructor creates them.
        this.voiceMailFolders = new BaseIndexedCollection<>(VoiceMailFolder.class);
        this.extensions = new BaseIndexedCollection<>(Extension.class);
    }

    /**
     * @return The voice mail box group of this voice mail box.
     */
    public VoiceMailBoxGroup getVoiceMailBoxGroup() {
        return voiceMailBoxGroup;
    }

    /**
     * Set the voice mail box group of this voice mail box.
     * 
     * @param voiceMailBoxGroup
     *            The voice mail box group of this voice mail box
     */
    public void setVoiceMailBoxGroup(VoiceMailBoxGroup voiceMailBoxGroup) {
        // The old value is read before the assignment so listeners get both values. No event is
        // sent when the old and new values are equal and non-null.
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        VoiceMailBoxGroup oldVoiceMailBoxGroup = this.voiceMailBoxGroup;
        this.voiceMailBoxGroup = voiceMailBoxGroup;
        pcs.firePropertyChange("voiceMailBoxGroup", oldVoiceMailBoxGroup, voiceMailBoxGroup);
    }

    /**
     * @return The name of this voice mail box
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this voice mail box.
     * 
     * @param name
     *            The name of this voice mail box.
     */
    public void setName(String name) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldName = this.name;
        this.name = name;
        pcs.firePropertyChange("name", oldName, name);
    }

    /**
     * @return The voice mail folders which belong to this voice mail box.
     */
    public IndexedCollection<VoiceMailFolder> getVoiceMailFolders() {
        // Returns the live collection itself. Changes made through it fire none of the collection
        // events that the add and remove methods send.
        return voiceMailFolders;
    }

    /**
     * Add the given voice mail folder to the voice mail box.
     * 
     * @param voiceMailFolder
     *            The voice mail folder which should be added to the voice mail
     *            box.
     */
    public void addVoiceMailFolder(VoiceMailFolder voiceMailFolder) {
        // The folder is added before the event fires, so listeners already find it in the
        // collection. No duplicate check is made here, and every call fires an ADD event.
        voiceMailFolders.add(voiceMailFolder);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMailFolder",
                voiceMailFolder);
    }

    /**
     * Remove the given voice mail folder from the voice mail box.
     * 
     * @param voiceMailFolder
     *            The voice mail folder which should be removed from the voice mail
     *            box.
     */
    public void removeVoiceMailFolder(VoiceMailFolder voiceMailFolder) {
        // Membership is tested by id, not by equality, so nothing is removed and no event fires
        // when no folder has this id. A null argument throws NullPointerException. The removal
        // runs while the event is being built, so it finishes before listeners are notified, and
        // they get the value returned by remove rather than the argument.
        if (voiceMailFolders.containsIndex("id", voiceMailFolder.getId()) == true) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMailFolder",
                    voiceMailFolders.remove(voiceMailFolder));
        }
    }

    /**
     * @return The extensions which are associated with the voice mail box.
     */
    public IndexedCollection<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Add the given extension to the voice mail box.
     * 
     * @param extension
     *            The extension which should be added to the voice mail box.
     */
    public void addExtension(Extension extension) {
        // Same order as for folders: the extension is added first, then an ADD event is fired on
        // every call.
        extensions.add(extension);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "extension", extension);
    }

    /**
     * Remove the given extension from the voice mail box.
     * 
     * @param extension
     *            The extension which should be removed from the voice mail box.
     */
    public void removeExtension(Extension extension) {
        // Same id test and removal order as in removeVoiceMailFolder.
        if (extensions.containsIndex("id", extension.getId()) == true) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "extension",
                    extensions.remove(extension));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the name is printed.
        return new StringBuilder("VoiceMailBox [name=").append(name).append("]").toString();
    }
}
