package com.evleren.panel.rest.resources;

import com.evleren.panel.rest.service.DefaultRestResourceProvider;
import com.evleren.panel.rest.service.RestResourceProvider;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.osgi.framework.FrameworkUtil;

/**
 * Base for root resources that serve no resource of their own and only route to factory-made
 * sub-resources.
 */
public class RootRestResourceProvider extends DefaultRestResourceProvider {

    public RootRestResourceProvider( String componentName ) {
        super();

        // Sets the bundle context and component name directly, as startup would otherwise do from
        // the component context.
        bundleContext = FrameworkUtil.getBundle( LiveProvider.class ).getBundleContext();
        this.componentName = componentName;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The shutdown method never reads its context, so null is enough here to dispose instances
        // and release factories.
        shutdown( null );
    }

    /**
     * A root has no instances, so the segment below it names a static child, e.g. GET live/core.
     */
    @Override
    public Object getResourceInstanceById( String instanceId ) {
        return ((RestResourceProvider)getSubResource( instanceId )).getResource();
    }

    /**
     * Below a root, live/core/5/... is instance 5 of the static child core.
     */
    @Override
    public Object getSubResource( String instanceId, String subresourcePath ) {
        return new ChildInstance( (RestResourceProvider)getSubResource( instanceId ), subresourcePath );
    }

    /**
     * One instance of a root's static child: answers the instance and routes what follows it.
     */
    public static class ChildInstance {

        private final RestResourceProvider child;
        private final String instanceId;

        ChildInstance( RestResourceProvider child, String instanceId ) {
            this.child = child;
            this.instanceId = instanceId;
        }

        @GET
        @Produces( MediaType.APPLICATION_JSON )
        public Object getResource() {
            return child.getResourceInstanceById( instanceId );
        }

        @Path( "{subresource}" )
        public Object getSubResource( @PathParam( "subresource" ) String subresourcePath ) {
            return child.getSubResource( instanceId, subresourcePath );
        }
    }

    @Override
    protected Object generateResource( String key, boolean getByName ) {
        // Null makes getResource answer 404, and getSubResource passes it as a null parent, so
        // only static children are resolved.
        return null;
    }

}
