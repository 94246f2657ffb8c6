/*
 * Carries a binary launch config to be added to the desktop configuration.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;

public class BinaryLaunchConfigAddRequest extends Request
{

	private static final long serialVersionUID = 1219163435000869210L;

	private final BinaryLaunchConfig binaryLaunchConfig;

	public BinaryLaunchConfigAddRequest(BinaryLaunchConfig binaryLaunchConfig)
	{
		// The object is stored as given, not copied, so later setter calls on it change what this
		// request holds.
		this.binaryLaunchConfig = binaryLaunchConfig;
	}

	public BinaryLaunchConfig getBinaryLaunchConfig()
	{
		return binaryLaunchConfig;
	}

}
