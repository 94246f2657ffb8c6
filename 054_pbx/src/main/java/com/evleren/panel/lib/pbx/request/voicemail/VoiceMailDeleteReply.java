/*
 * Reply to a voicemail delete, carrying either a boolean result or the exception that caused the
 * failure, both handed to PermissibleReply.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class VoiceMailDeleteReply extends PermissibleReply
{

    private static final long serialVersionUID = 1L;

    public VoiceMailDeleteReply()
    {

    }

    public VoiceMailDeleteReply(boolean result)
    {
        super(result);
    }

    public VoiceMailDeleteReply(Exception cause)
    {
        super(cause);
    }

}
