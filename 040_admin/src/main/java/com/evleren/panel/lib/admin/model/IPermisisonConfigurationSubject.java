/*
 * Declares a single generic copy method that returns whatever ModelObject subtype the caller asks
 * for.
 */
package com.evleren.panel.lib.admin.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public interface IPermisisonConfigurationSubject {

	public <T extends ModelObject> T copy();

}
