package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.event.api.Event;

/**
 * An event that indicates that the transmission of a certain model was requested.
 */
public class ModelRequest extends Event {

    /** Key of the requesting model transport. */
    private String modelTransportKey;
    
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new request.
     */
    public ModelRequest() {}

    /**
     * Creates a new request.
     * 
     * @param modelTransportKey
     *            Key of the requesting model transport.
     */
    public ModelRequest(String modelTransportKey) {

        // Carries only the requesting transport key; the request names no model class or id.
        this.modelTransportKey = modelTransportKey;
    }
    
    /**
     * @return The key of the requesting model transport.
     */
    public String getModelTransportKey() {
        
        return this.modelTransportKey;
    }
}
