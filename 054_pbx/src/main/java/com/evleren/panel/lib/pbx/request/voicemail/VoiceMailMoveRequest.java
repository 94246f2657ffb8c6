/*
 * Request to move one voicemail into a given folder; it stores the folder id and the id of one
 * extension taken from that folder's voicemail box. The constructor requires the box to yield an
 * extension id, so a box with no extensions fails when the request is built.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.model.VoiceMailFolder;

import java.util.Iterator;

public class VoiceMailMoveRequest extends VoiceMailRequest
{

    private static final long serialVersionUID = 1L;

    private String voiceMailFolderId;
    private String extensionId;

    public VoiceMailMoveRequest()
    {
    }

    public VoiceMailMoveRequest(User user, VoiceMail voiceMail,
            VoiceMailFolder voiceMailFolder)
    {
        super(user, voiceMail);
        this.voiceMailFolderId = voiceMailFolder.getId();

        // only the first extension of the box is used
        Iterator iterator = voiceMailFolder.getVoiceMailBox().getExtensions().iterator();
        // The raw Iterator forces the cast below, and which extension counts as first depends on
        // the iteration order of the box's collection.
        if (iterator.hasNext())
        {
            Extension ext = (Extension) iterator.next();
            this.extensionId = ext.getId();
        }
        
        // Reached when the box has no extensions or the first one has a null id; both cases throw.
        if(this.extensionId == null)
            throw new IllegalArgumentException("Voicemail box had no extensions.");       
    }

    public String getVoiceMailFolderId()
    {
        return this.voiceMailFolderId;
    }

    /**
     * Only the folder id changes here; extensionId keeps the value taken from the constructor's
     * folder.
     */
    public void setVoiceMailFolder(VoiceMailFolder voiceMailFolder)
    {
        this.voiceMailFolderId = voiceMailFolder.getId();
    }

    public String getExtensionId()
    {
        return this.extensionId;
    }

}
