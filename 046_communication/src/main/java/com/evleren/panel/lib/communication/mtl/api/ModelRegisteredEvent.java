package com.evleren.panel.lib.communication.mtl.api;

import com.evleren.panel.lib.communication.event.api.Event;

/**
 * An event that indicates that a model has been registered.
 */
public class ModelRegisteredEvent extends Event {

    /** Key of the registering model transport. */
    private String modelTransportKey;
    
    /** The registered model. */
    private Model model;

    /** Id of the broker connection of the publisher; its removal means the model is gone. */
    private String publisherConnectionId;

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new event.
     */
    public ModelRegisteredEvent() {}

    /**
     * Creates a new event.
     * 
     * @param modelTransportKey
     *            Key of the registering model transport.
     * @param model
     *            The model that was registered.
     */
    public ModelRegisteredEvent(String modelTransportKey, Model model) {

        // The model is held by reference, not copied, so later changes to it are visible through
        // this event.
        this.model = model;
        this.modelTransportKey = modelTransportKey;
    }

    public ModelRegisteredEvent(String modelTransportKey, Model model, String publisherConnectionId) {
        this(modelTransportKey, model);
        this.publisherConnectionId = publisherConnectionId;
    }

    public String getPublisherConnectionId() {
        return publisherConnectionId;
    }

    /**
     * @return The model that was registered.
     */
    public Model getModel() {

        return model;
    }

    /**
     * @return The key of the registering model transport.
     */
    public String getModelTransportKey() {
        
        return this.modelTransportKey;
    }

}
