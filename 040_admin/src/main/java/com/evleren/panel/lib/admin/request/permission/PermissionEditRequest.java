/*
 * Request wrapping one IPermissibleConfiguration for a permission edit; the constructor and setter
 * store the given reference as is, without firing any change events.
 */
package com.evleren.panel.lib.admin.request.permission;

import com.evleren.panel.lib.admin.model.IPermissibleConfiguration;
import com.evleren.panel.lib.communication.request.Request;

public class PermissionEditRequest extends Request {

	/**
	 * Package-private rather than private, so other classes in this package can read or set it
	 * directly.
	 */
	IPermissibleConfiguration configuration;

	private static final long serialVersionUID = 1L;

	public PermissionEditRequest() {
		super();
	}

	public PermissionEditRequest(IPermissibleConfiguration configuration) {
		super();

		this.configuration = configuration;
	}

	/**
	 * @return the configuration
	 */
	public IPermissibleConfiguration getConfiguration() {
		return this.configuration;
	}

	/**
	 * @param configuration the configuration to set
	 */
	public void setConfiguration(IPermissibleConfiguration configuration) {
		this.configuration = configuration;
	}

}
