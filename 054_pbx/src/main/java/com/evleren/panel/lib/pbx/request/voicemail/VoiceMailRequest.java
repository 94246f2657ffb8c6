/*
 * Base request for voicemail operations: it passes the user to PermissibleRequest and keeps only
 * the voicemail's id, to which subclasses add their own target ids.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.request.PermissibleRequest;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailRequest extends PermissibleRequest
{

    private static final long serialVersionUID = 1L;

    private String voiceMailId;

    public VoiceMailRequest()
    {

    }

    public VoiceMailRequest(User user, VoiceMail voiceMail)
    {
        super(user);
        // A null voicemail leaves voiceMailId null; setVoiceMail has no such check and calls getId
        // directly.
        if(voiceMail != null)
            this.voiceMailId = voiceMail.getId();
    }

    public String getVoiceMailId()
    {
        return this.voiceMailId;
    }

    public void setVoiceMail(VoiceMail voiceMail)
    {
        this.voiceMailId = voiceMail.getId();
    }

}
