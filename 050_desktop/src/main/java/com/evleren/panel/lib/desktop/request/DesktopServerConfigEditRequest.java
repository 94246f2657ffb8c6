/*
 * Carries a changed server config whose stored version is to be replaced.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.desktop.model.DesktopServerConfig;

public class DesktopServerConfigEditRequest extends Request
{

	private static final long serialVersionUID = -5041776169522336499L;

	private final DesktopServerConfig desktopServerConfig;

	public DesktopServerConfigEditRequest(DesktopServerConfig desktopServerConfig)
	{
		this.desktopServerConfig = desktopServerConfig;
		// The inherited update flag is set here, so every edit request is marked as an update
		// without the caller setting it.
		this.setUpdate(true);
	}

	public DesktopServerConfig getDesktopServerConfig()
	{
		return desktopServerConfig;
	}

}
