/*
 * A voicemail model holding a folder, hash id, caller id, time stamp, length and read flag. Each
 * setter fires a property change with the old and new value. The constructor assigns everything
 * except the read flag directly, without events.
 */
package com.evleren.panel.lib.pbx.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class VoiceMail extends ModelObject {

    @IndexedCollection.Indexed
    private String hashId;
    private CallerId callerId;
    private long timeStamp;
    private long length;
    /**
     * Defaults to true and no constructor sets it, so a newly built voicemail counts as read until
     * setRead(false) is called.
     */
    private boolean read = true;
    private VoiceMailFolder voiceMailFolder;

    public VoiceMail() { }

    /**
     * timeStamp and length are stored as given, with no range check, and read keeps its true
     * default.
     */
    public VoiceMail(VoiceMailFolder voiceMailFolder, String hashId, CallerId callerId, long timeStamp, long length) {
        this.voiceMailFolder = voiceMailFolder;
        this.hashId = hashId;
        this.callerId = callerId;
        this.timeStamp = timeStamp;
        this.length = length;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        // The old value is read before the assignment inside the argument list runs, because Java
        // evaluates arguments left to right.
        getPropertyChangeSupport().firePropertyChange("read", this.read, this.read = read);
    }

    public VoiceMailFolder getVoiceMailFolder() {
        return voiceMailFolder;
    }

    public void setVoiceMailFolder(VoiceMailFolder voiceMailFolder) {
        getPropertyChangeSupport().firePropertyChange("voiceMailFolder", this.voiceMailFolder, this.voiceMailFolder = voiceMailFolder);
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        getPropertyChangeSupport().firePropertyChange("hashId", this.hashId, this.hashId = hashId);
    }

    public CallerId getCallerId() {
        return callerId;
    }

    public void setCallerId(CallerId callerId) {
        getPropertyChangeSupport().firePropertyChange("callerId", this.callerId, this.callerId = callerId);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        getPropertyChangeSupport().firePropertyChange("timeStamp", this.timeStamp, this.timeStamp = timeStamp);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        getPropertyChangeSupport().firePropertyChange("length", this.length, this.length = length);
    }

    // ------------------------------------< Object >----------------------------------------------------------------

    @Override
    public String toString() {
        // Embeds callerId and voiceMailFolder through their own toString, so their formats appear
        // inline, and a null value prints as null.
        return "VoiceMail [hashId=" + hashId + ", callerId=" + callerId
                + ", timeStamp=" + timeStamp + ", length=" + length
                + ", read=" + read + ", voiceMailFolder=" + voiceMailFolder
                + "]";
    }

    // ------------------------------------< Serializable >----------------------------------------------------------

    private static final long serialVersionUID = 1L;

}
