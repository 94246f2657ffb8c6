/*
 * Request to forward one voicemail to another extension; only the target extension's id is kept,
 * not the Extension object, alongside the voicemail id from VoiceMailRequest.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailForwardRequest extends VoiceMailRequest
{

    private static final long serialVersionUID = 1L;

    private String extensionId;

    public VoiceMailForwardRequest()
    {

    }

    public VoiceMailForwardRequest(User user, VoiceMail voiceMail, Extension forwardExtension)
    {
        super(user, voiceMail);
        // A null forwardExtension throws NullPointerException here, because getId is called with
        // no check.
        this.extensionId = forwardExtension.getId();
    }

    public String getExtensionId()
    {
        return this.extensionId;
    }

    public void setExtension(Extension forwardExtension)
    {
        this.extensionId = forwardExtension.getId();
    }

}
