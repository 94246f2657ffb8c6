/*
 * Carries a new server config to be added to the desktop configuration.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;

public class DesktopServerConfigAddRequest extends Request
{

	private static final long serialVersionUID = -1283662948652435248L;

	private final DesktopServerConfig desktopServerConfig;

	public DesktopServerConfigAddRequest(DesktopServerConfig desktopServerConfig)
	{
		// The object is stored as given, not copied, so later setter calls on it change what this
		// request holds.
		this.desktopServerConfig = desktopServerConfig;
	}

	public DesktopServerConfig getDesktopServerConfig()
	{
		return desktopServerConfig;
	}

}
