/*
 * Contract with one method that supplies the PBXModel for the core server.
 */
package com.evleren.panel.lib.pbx.service.model;

import com.evleren.panel.lib.pbx.model.PBXModel;

public interface CoreServerPbxModelService
{

    public PBXModel getCoreServerPbxModel();

}
