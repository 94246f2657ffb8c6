package com.evleren.panel.rest.service;

import java.util.Dictionary;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.osgi.service.component.ComponentContext;

/**
 * A rest resource provider: answers its own resource (or collection) and locates its sub resources,
 * which are made by OSGi component factories (see DefaultRestResourceProvider). The JAX-RS
 * annotations here are inherited by every implementation.
 */
public interface RestResourceProvider {

    void startup( ComponentContext context );

    void shutdown( ComponentContext context );

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    Object getResource();

    @GET
    @Path( "{instanceId}" )
    @Produces( MediaType.APPLICATION_JSON )
    Object getResourceInstanceById( @PathParam( "instanceId" ) String instanceId );

    @GET
    @Path( "getByName/{instanceName}" )
    @Produces( MediaType.APPLICATION_JSON )
    Object getResourceInstanceByName( @PathParam( "instanceName" ) String instanceName );

    /**
     * Static sub resource, e.g. live/core.
     */
    @Path( "{subresource}" )
    Object getSubResource( @PathParam( "subresource" ) String subresourcePath );

    @Path( "{instanceId}/{subresource}" )
    Object getSubResource( @PathParam( "instanceId" ) String instanceId, @PathParam( "subresource" ) String subresourcePath );

    @Path( "getByName/{instanceName}/{subresource}" )
    Object getSubResourceWithInstanceName( @PathParam( "instanceName" ) String instanceName,
            @PathParam( "subresource" ) String subresourcePath );

    void addSubResourceProperty( String key, Object value );

    void removeSubResourceProperty( String key );

    Dictionary<String, Object> getSubResourceProperties();

    Object getParentInstance();

    String getPathName();

    boolean isStaticChild();

    boolean isInstancedChild();
}
