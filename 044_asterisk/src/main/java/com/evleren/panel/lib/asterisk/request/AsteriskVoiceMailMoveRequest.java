/*
 * A Request that pairs a voice mail with a folder, held in two independent mutable fields that a
 * receiver reads through the getters. Both values can be given together in the constructor or set
 * one at a time through the setters. The no-argument constructor leaves both null until they are
 * set.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailFolder;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskVoiceMailMoveRequest extends Request {

    private AsteriskVoiceMail asteriskVoiceMail;

    /**
     * The folder is stored next to the voice mail, but nothing here links the two values or checks
     * them against each other.
     */
    private AsteriskVoiceMailFolder asteriskVoiceMailFolder;

    private static final long serialVersionUID = 1L;

    public AsteriskVoiceMailMoveRequest() {
        super();
    }

    public AsteriskVoiceMailMoveRequest(AsteriskVoiceMail asteriskVoiceMail,
            AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
        super();
        this.asteriskVoiceMail = asteriskVoiceMail;
        this.asteriskVoiceMailFolder = asteriskVoiceMailFolder;
    }

    public AsteriskVoiceMail getAsteriskVoiceMail() {
        return this.asteriskVoiceMail;
    }

    public void setAsteriskVoiceMail(AsteriskVoiceMail asteriskVoiceMail) {
        this.asteriskVoiceMail = asteriskVoiceMail;
    }

    public AsteriskVoiceMailFolder getAsteriskVoiceMailFolder() {
        return this.asteriskVoiceMailFolder;
    }

    public void setAsteriskVoiceMailFolder(AsteriskVoiceMailFolder asteriskVoiceMailFolder) {
        this.asteriskVoiceMailFolder = asteriskVoiceMailFolder;
    }
}
