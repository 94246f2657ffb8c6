package com.evleren.panel.client.request;

import com.evleren.panel.client.module.ViewClientModule;
import com.evleren.panel.lib.vaadin.request.UIRequestManager;

/**
 * The server request manager is responsible for performing asynchronous 
 * interaction with the various services exposed by the server.
 * 
 */
public interface CoreServerRequestClientModule extends ViewClientModule, UIRequestManager {

    /**
     * Constant used to identify the factory that creates these client-modules
     */
    public static final String FACTORY_NAME = "com.evleren.panel.client.factory.client_module.core_server_request";

}
