/*
 * Reply to a voicemail forward, built from a boolean result, an exception, or a message with a
 * result flag, each passed on to PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class VoiceMailForwardReply extends PermissibleReply
{

    private static final long serialVersionUID = 1L;

    public VoiceMailForwardReply()
    {

    }

    public VoiceMailForwardReply(boolean result)
    {
        super(result);
    }

    public VoiceMailForwardReply(Exception cause)
    {
        super(cause);
    }

    public VoiceMailForwardReply(String message, boolean resultCode)
    {
        super(message, resultCode);
    }

}
