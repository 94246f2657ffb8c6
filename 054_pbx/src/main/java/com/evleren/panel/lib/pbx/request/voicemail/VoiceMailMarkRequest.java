/*
 * Request to mark one voicemail as read or unread, carrying that flag next to the voicemail id
 * from VoiceMailRequest.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailMarkRequest extends VoiceMailRequest
{

    private static final long serialVersionUID = 1L;

    /**
     * Package-private and false by default, so a request made with the no-arg constructor carries
     * false unless setMarkRead is called.
     */
    boolean markRead = false;

    public VoiceMailMarkRequest()
    {
    }

    public VoiceMailMarkRequest(User user, VoiceMail voiceMail,
            boolean markRead)
    {
        super(user, voiceMail);
        this.markRead = markRead;
    }

    public boolean isMarkRead()
    {
        return this.markRead;
    }

    public void setMarkRead(boolean markRead)
    {
        this.markRead = markRead;
    }

}
