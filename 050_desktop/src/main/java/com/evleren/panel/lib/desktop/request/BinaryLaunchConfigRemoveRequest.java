/*
 * Asks for a binary launch config to be removed, identified only by its id.
 */
package com.evleren.panel.lib.desktop.request;

import com.evleren.panel.lib.communication.request.Request;

public class BinaryLaunchConfigRemoveRequest extends Request
{

	private static final long serialVersionUID = -1164166016115231350L;

	/**
	 * Only the id is sent, not the config object.
	 */
	private final String binaryLaunchConfigId;

	public BinaryLaunchConfigRemoveRequest(String binaryLaunchConfigId)
	{
		this.binaryLaunchConfigId = binaryLaunchConfigId;
	}

	public String getBinaryLaunchConfigId()
	{
		return binaryLaunchConfigId;
	}

}
