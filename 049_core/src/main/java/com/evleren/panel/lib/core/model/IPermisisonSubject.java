package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.ModelObject;

/**
 * A subject that may be assigned permissions
 */
public interface IPermisisonSubject {

    /**
     * Create a copy of the subject object
     * 
     * @return the model object
     */
    <T extends ModelObject> T copy();

}
