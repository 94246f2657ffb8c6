/*
 * A Request that pairs a voice mail with a mailbox, held in two independent mutable fields that a
 * receiver reads through the getters. Either value can be given in the constructor or set later
 * through its own setter. The no-argument constructor leaves both null until the setters are
 * called.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailBox;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskVoiceMailForwardRequest extends Request {

    private AsteriskVoiceMail asteriskVoiceMail;

    /**
     * This mailbox is stored alongside the voice mail, but nothing in this class links the two
     * values or checks them against each other.
     */
    private AsteriskVoiceMailBox asteriskVoiceMailBox;

    private static final long serialVersionUID = 1L;

    public AsteriskVoiceMailForwardRequest() {
        super();
    }

    public AsteriskVoiceMailForwardRequest(AsteriskVoiceMail asteriskVoiceMail,
            AsteriskVoiceMailBox asteriskVoiceMailBox) {
        super();
        this.asteriskVoiceMail = asteriskVoiceMail;
        this.asteriskVoiceMailBox = asteriskVoiceMailBox;
    }

    public AsteriskVoiceMail getAsteriskVoiceMail() {
        return this.asteriskVoiceMail;
    }

    public void setAsteriskVoiceMail(AsteriskVoiceMail asteriskVoiceMail) {
        this.asteriskVoiceMail = asteriskVoiceMail;
    }

    public AsteriskVoiceMailBox getAsteriskVoiceMailBox() {
        return this.asteriskVoiceMailBox;
    }

    public void setAsteriskVoiceMailBox(AsteriskVoiceMailBox asteriskVoiceMailBox) {
        this.asteriskVoiceMailBox = asteriskVoiceMailBox;
    }
}
