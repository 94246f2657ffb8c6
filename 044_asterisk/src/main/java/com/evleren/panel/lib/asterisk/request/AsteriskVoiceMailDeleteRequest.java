/*
 * A Request that holds one AsteriskVoiceMail, given either in the constructor or later through the
 * setter. The field is mutable, so getAsteriskVoiceMail returns whatever value was set last.
 */
package com.evleren.panel.lib.asterisk.request;

import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.communication.request.Request;

public class AsteriskVoiceMailDeleteRequest extends Request {

    private static final long serialVersionUID = 1L;

    private AsteriskVoiceMail asteriskVoiceMail;

    /**
     * This form leaves the voice mail null until setAsteriskVoiceMail is called.
     */
    public AsteriskVoiceMailDeleteRequest() {
        super();
    }

    public AsteriskVoiceMailDeleteRequest(AsteriskVoiceMail asteriskVoiceMail) {
        super();
        this.asteriskVoiceMail = asteriskVoiceMail;
    }

    public AsteriskVoiceMail getAsteriskVoiceMail() {
        return this.asteriskVoiceMail;
    }

    public void setAsteriskVoiceMail(AsteriskVoiceMail asteriskVoiceMail) {
        this.asteriskVoiceMail = asteriskVoiceMail;
    }
}
