package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

import java.beans.PropertyChangeSupport;

/**
 * This class represents a voice mail folder. A voice mail box may contain none,
 * one or more voice mail folders.
 */
public class VoiceMailFolder extends ModelObject implements Comparable<VoiceMailFolder> {

    /**
     * Name of the voice mail folder.
     */
    @IndexedCollection.Indexed(true)
    private String name;

    /**
     * The key which should be used to retrieve the voice mail folder name for i18n.
     */
    private String i18nKey;

    /**
     * The priority of the voice mail folder which determines the order of the
     * voice mail folders. Folders with a lower value come first.
     */
    private int priority;

    /**
     * When set to true, the user is allowed to mark a voice mail as read or
     * unread in this folder.
     */
    private boolean allowReadUnread;

    /**
     * Image name associated to the voice mail folder.
     */
    private String imageName;

    /**
     * Voice mail box to which the voice mail folder belongs.
     */
    private VoiceMailBox voiceMailBox;

    /**
     * The voice mails contained in the voice mail folder.
     */
    private BaseIndexedCollection<VoiceMail> voiceMails;

    /**
     * Fixed serialization version. Changing it stops streams written with the current value from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves voiceMails null, so addVoiceMail and removeVoiceMail throw NullPointerException.
     * Priority starts at 0 and allowReadUnread starts false.
     */
    public VoiceMailFolder() {
    }

    /**
     * Create a new voice mail folder.
     * 
     * @param voiceMailBox
     *            The voice mail box to which the voice mail folder belongs.
     * @param name
     *            The name of the voice mail folder.
     * @param priority
     *            The priority of the voice mail folder.
     * @param imageName
     *            The icon name which is associated with the voice mail folder.
     * @param allowReadUnread
     *            Whether to allow the user to mark a voice mail of this folder
     *            read / unread.
     */
    public VoiceMailFolder(VoiceMailBox voiceMailBox, String name, int priority, String imageName,
            boolean allowReadUnread) {
        // The i18n key is not a constructor parameter, so it stays null until setI18nKey is
        // called.
        this.voiceMailBox = voiceMailBox;
        this.name = name;
        this.priority = priority;
        this.imageName = imageName;
        this.allowReadUnread = allowReadUnread;
        this.voiceMails = new BaseIndexedCollection<>(VoiceMail.class);
    }

    /**
     * @return The i18n key which should be used to retrieve the voice mail folder name.
     */
    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * Set the i18n key which should be used to retrieve the voice mail folder name.
     *
     * @param i18n The key used to i18n translate the voice mail folder name.
     */
    public void setI18nKey(String i18n) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldKey = this.i18nKey;
        this.i18nKey = i18n;
        pcs.firePropertyChange("i18nKey", oldKey, i18n);
    }

    /**
     * @return True when the voice mail folder may be read / unread by the user.
     */
    public boolean isAllowReadUnread() {
        return allowReadUnread;
    }

    /**
     * Set if the voice mail folder may be read / unread by the user.
     * 
     * @param allowReadUnread
     *            If true this folder may be read / unread by the user.
     */
    public void setAllowReadUnread(boolean allowReadUnread) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        boolean oldAllowReadUnread = this.allowReadUnread;
        this.allowReadUnread = allowReadUnread;
        // Uses the boolean overload of firePropertyChange, which sends no event when the flag is
        // unchanged.
        pcs.firePropertyChange("allowReadUnread", oldAllowReadUnread, allowReadUnread);
    }

    /**
     * @return The voice mail box to which the voice mail folder belongs.
     */
    public VoiceMailBox getVoiceMailBox() {
        return voiceMailBox;
    }

    /**
     * Set the voice mail box to which the voice mail folder belongs.
     * 
     * @param voiceMailBox
     *            The voice mail box to which the voice mail folder belongs.
     */
    public void setVoiceMailBox(VoiceMailBox voiceMailBox) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        VoiceMailBox oldVoiceMailBox = this.voiceMailBox;
        this.voiceMailBox = voiceMailBox;
        pcs.firePropertyChange("voiceMailBox", oldVoiceMailBox, voiceMailBox);
    }

    /**
     * @return The name of the voice mail folder.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the voice mail folder.
     * 
     * @param name
     *            The name of the voice mail folder.
     */
    public void setName(String name) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldName = this.name;
        this.name = name;
        pcs.firePropertyChange("name", oldName, name);
    }

    /**
     * @return The priority of the voice mail folder.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the priority of the voice mail folder.
     * 
     * @param priority
     *            The priority of the voice mail folder.
     */
    public void setPriority(int priority) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        int oldPriority = this.priority;
        this.priority = priority;
        // Uses the int overload, which sends no event when the priority is unchanged. Changing the
        // priority of a folder that is already sorted does not reorder anything by itself.
        pcs.firePropertyChange("priority", oldPriority, priority);
    }

    /**
     * @return The image name of the voice mail folder.
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Set the image name of the voice mail folder.
     * 
     * @param imageName
     *            The image name of the voice mail folder.
     */
    public void setImageName(String imageName) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
        String oldImageName = this.imageName;
        this.imageName = imageName;
        pcs.firePropertyChange("imageName", oldImageName, imageName);
    }

    /**
     * @return The voice mails which are contained in this voice mail folder.
     */
    public IndexedCollection<VoiceMail> getVoiceMails() {
        // Returns the live collection. Direct changes to it fire no collection event.
        return voiceMails;
    }

    /**
     * Add the given voice mail to the voice mail folder.
     * 
     * @param voiceMail
     *            The voice mail we want to add to the voice mail folder.
     */
    public void addVoiceMail(VoiceMail voiceMail) {
        // The voice mail is added before the ADD event fires. There is no duplicate check, and
        // each call sends one event.
        voiceMails.add(voiceMail);
        getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.ADD, "voiceMail", voiceMail);
    }

    /**
     * Remove the given voice mail from the voice mail folder.
     * 
     * @param voiceMail
     *            The voice mail we want to remove from the voice mail folder.
     */
    public void removeVoiceMail(VoiceMail voiceMail) {
        // Tested by id, so an absent id removes nothing and fires no event. A null argument throws
        // NullPointerException. Listeners get the value returned by remove.
        if (voiceMails.containsIndex("id", voiceMail.getId()) == true) {
            getCollectionChangeSupport().fireCollectionChange(CollectionChangeEvent.Type.REMOVE, "voiceMail",
                    voiceMails.remove(voiceMail));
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
        return new StringBuilder("VoiceMailFolder [name=").append(name).append("]").toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(VoiceMailFolder f2) {
        // Orders by priority only, ascending. For example, priorities 1 and 5 give a negative
        // result, so the folder with 1 comes first. Integer.compareTo avoids the overflow that
        // subtraction would risk, such as Integer.MIN_VALUE minus 1. Folders with equal priority
        // compare as 0 whatever their names, so a sorted set built on this ordering keeps only one
        // of them. A null argument throws NullPointerException.
        return new Integer(priority).compareTo(new Integer(f2.getPriority()));
    }

}
