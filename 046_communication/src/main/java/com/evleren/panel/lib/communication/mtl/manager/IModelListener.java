/*
 * Callback contract notified when a Model is registered or unregistered.
 */
package com.evleren.panel.lib.communication.mtl.manager;

import com.evleren.panel.lib.communication.mtl.api.Model;

public interface IModelListener {

	public void modelRegistered(Model model);
	
	public void modelUnregistered(Model model);
	
}
