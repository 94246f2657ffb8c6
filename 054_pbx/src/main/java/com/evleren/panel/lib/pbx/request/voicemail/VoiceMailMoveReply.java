/*
 * Reply to a voicemail move, carrying either a boolean result or the exception that caused the
 * failure, both handed to PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class VoiceMailMoveReply extends PermissibleReply
{

    private static final long serialVersionUID = 1L;

    public VoiceMailMoveReply()
    {

    }

    public VoiceMailMoveReply(boolean result)
    {
        super(result);
    }

    public VoiceMailMoveReply(Exception cause)
    {
        super(cause);
    }

}
