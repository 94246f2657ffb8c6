package com.evleren.panel.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.evleren.panel.rest.service.IRestService;

/**
 * The rest service: holds the resources registered by the rest parts under their ids; the config
 * root resource (ConfigProvider) hands requests for config/{id} to them.
 */
public class RestResourceManager implements IRestService {

    private static final RestResourceManager instance = new RestResourceManager();

    // Shared, so an instance made by the OSGi runtime registers into the map that getInstance() reads.
    private static final Map<String, Object> mappedResources = new ConcurrentHashMap<String, Object>();

    public static RestResourceManager getInstance() {
        return instance;
    }

    public Map<String, Object> getMappedResources() {
        return mappedResources;
    }

    @Override
    public void registerResource( String uri, Object resource ) {
        mappedResources.put( uri, resource );
    }

    @Override
    public void unregisterResource( String uri ) {
        mappedResources.remove( uri );
    }
}
