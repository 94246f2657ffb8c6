/*
 * Request to delete several voicemails in one call; it copies their ids into an array in input
 * order and leaves the single voicemail id of VoiceMailRequest unset.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.VoiceMail;

public class VoiceMailMultiDeleteRequest extends VoiceMailRequest
{

	private static final long serialVersionUID = 834226396519620763L;

	private String[] voicemailIds;

	public VoiceMailMultiDeleteRequest()
	{

	}

	public VoiceMailMultiDeleteRequest(User user, VoiceMail[] voicemail)
	{
		// Passing null keeps voiceMailId null, since VoiceMailRequest skips a null voicemail.
		super(user, null);

		this.voicemailIds = new String[voicemail.length];
		for (int i = 0; i < voicemail.length; i++)
		{
			this.voicemailIds[i] = voicemail[i].getId();
		}
	}

	public String[] getVoicemailIds()
	{
		return this.voicemailIds;
	}

}
