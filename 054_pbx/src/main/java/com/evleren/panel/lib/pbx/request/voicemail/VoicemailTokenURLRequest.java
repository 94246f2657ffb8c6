/*
 * Request for a token URL for one voicemail; it carries only the user and voicemail id inherited
 * from VoiceMailRequest.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoicemailTokenURLRequest extends VoiceMailRequest
{

    private static final long serialVersionUID = 1L;

    public VoicemailTokenURLRequest()
    {

    }

    public VoicemailTokenURLRequest(User user, VoiceMail voicemail)
    {
        super(user, voicemail);
    }

}
