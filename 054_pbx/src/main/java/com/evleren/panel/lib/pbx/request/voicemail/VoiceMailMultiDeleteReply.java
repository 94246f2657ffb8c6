/*
 * Reply to a bulk voicemail delete; the map constructor sets the overall result to true and keeps
 * per-item outcomes in a map from String key to Exception.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.request.MultiStatusReply;

import java.util.Map;

public class VoiceMailMultiDeleteReply extends VoiceMailDeleteReply implements MultiStatusReply<String>
{

	private static final long serialVersionUID = 781351083225468631L;

	private Map<String, Exception> results;
	
	
	public VoiceMailMultiDeleteReply() 
	{

	}
	
	public VoiceMailMultiDeleteReply(Map<String,Exception> results)
	{
		super(true);
		this.results = results;
	}
	
	@Override
	public Map<String,Exception> getResults()
	{
		return this.results;
	}

}
