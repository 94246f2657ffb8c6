package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.event.api.Event;

/**
 * An event that indicates that a model has been unregistered.
 */
public class ModelUnregisteredEvent extends Event {

    /** Key of the unregistering model transport. */
    private String modelTransportKey;

    /**
     * Explicit id, so serialized events keep it when fields change; incompatible changes need it
     * raised by hand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new event.
     */
    public ModelUnregisteredEvent() {}

    /**
     * Creates a new event.
     * 
     * @param modelTransportKey
     *            Key of the unregistering model transport.
     * @param model
     *            The model that was unregistered.
     */
    public ModelUnregisteredEvent(String modelTransportKey, Model model) {

        this.modelTransportKey = modelTransportKey;
    }

    /**
     * @return The key of the unregistering model transport.
     */
    public String getModelTransportKey() {

        return this.modelTransportKey;
    }

}
