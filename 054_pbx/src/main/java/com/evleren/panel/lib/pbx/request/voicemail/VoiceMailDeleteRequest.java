/*
 * Request to delete one voicemail for a user; it adds nothing beyond the user and voicemail id
 * held by VoiceMailRequest.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailDeleteRequest extends VoiceMailRequest
{

    private static final long serialVersionUID = 1L;

    public VoiceMailDeleteRequest()
    {

    }

    public VoiceMailDeleteRequest(User user, VoiceMail voicemail)
    {
        super(user, voicemail);
    }

}
