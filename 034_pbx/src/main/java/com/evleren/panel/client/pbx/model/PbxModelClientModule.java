/*
 * Client module contract for the PBX model: callers register a model listener to be told when the
 * model appears or disappears, and can also read the current model directly.
 */
package com.evleren.panel.client.pbx.model;

import com.evleren.panel.client.module.ModelClientModule;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.pbx.model.PBXModel;

public interface PbxModelClientModule extends ModelClientModule {
  
  public static final String FACTORY_NAME = 
    "com.evleren.panel.client.module.model.pbx";
  
  public void loadPbxModel(
    ModelClient.ModelListener listener);
  
  public void unloadPbxModel(
    ModelClient.ModelListener listener);

  public PBXModel getPbxModel();

}
