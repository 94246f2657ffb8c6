package com.evleren.panel.admin.service;

import com.evleren.panel.lib.admin.model.CoreServerInstance;

/**
 * Interface for components which would like to be told the active core server instance.
 */
public interface IActiveCoreServerInstanceListener {

	/**
	 * Receives the core server instance that is active from this call on.
	 */
	public void setActiveCoreServerInstance(CoreServerInstance coreServerInstance);
}
