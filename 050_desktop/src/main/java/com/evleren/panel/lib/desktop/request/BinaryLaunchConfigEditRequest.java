/*
 * Carries a changed binary launch config whose stored version is to be replaced.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.desktop.model.BinaryLaunchConfig;

public class BinaryLaunchConfigEditRequest extends Request
{

	private static final long serialVersionUID = -7924758200473131145L;

	private final BinaryLaunchConfig binaryLaunchConfig;

	public BinaryLaunchConfigEditRequest(BinaryLaunchConfig binaryLaunchConfig)
	{
		this.binaryLaunchConfig = binaryLaunchConfig;
		// The inherited update flag is set here, so every edit request is marked as an update
		// without the caller setting it.
		this.setUpdate(true);
	}

	public BinaryLaunchConfig getBinaryLaunchConfig()
	{
		return binaryLaunchConfig;
	}

}
