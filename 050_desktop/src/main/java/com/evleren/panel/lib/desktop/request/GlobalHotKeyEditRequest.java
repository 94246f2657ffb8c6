/*
 * Carries a new value for the desktop configuration's global hotkey string.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;

public class GlobalHotKeyEditRequest extends Request
{

	private static final long serialVersionUID = 4017925616079299280L;

	private final String globalHotKey;

	public GlobalHotKeyEditRequest(String globalHotKey)
	{
		this.globalHotKey = globalHotKey;
	}

	public String getGlobalHotKey()
	{
		return globalHotKey;
	}

}
