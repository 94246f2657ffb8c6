/*
 * Asks for a server config to be removed, identified only by its id.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;

public class DesktopServerConfigRemoveRequest extends Request
{

	private static final long serialVersionUID = -1283662948652435248L;

	/**
	 * Only the id is sent, not the config object.
	 */
	private final String desktopServerConfigId;

	public DesktopServerConfigRemoveRequest(String desktopServerConfigId)
	{
		this.desktopServerConfigId = desktopServerConfigId;
	}

	public String getDesktopServerConfigId()
	{
		return desktopServerConfigId;
	}

}
