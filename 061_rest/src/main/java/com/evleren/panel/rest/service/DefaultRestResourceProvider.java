package com.evleren.panel.rest.service;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the default implementation of a rest resource provider. This base class implements the core requirements for providing
 * rest resources both for static and instanced resources.<br>
 */
public abstract class DefaultRestResourceProvider implements RestResourceProvider {

    private final static Logger logger = LoggerFactory.getLogger( DefaultRestResourceProvider.class );

    private Hashtable<String, Object> subResourceProperties;

    protected String componentName;
    protected Object parentInstance;
    protected String pathName;
    protected BundleContext bundleContext;

    private SubResourceProviderType type = SubResourceProviderType.INSTANCED;

    private final List<ServiceReference<ComponentFactory>> activeServiceReferences = new LinkedList<ServiceReference<ComponentFactory>>();

    private final Set<ComponentInstance> componentInstances = new HashSet<ComponentInstance>();

    @Override
    public void startup( ComponentContext context ) {

        // Startup must run before any sub-resource lookup, since factory lookups go through this
        // context.
        bundleContext = context.getBundleContext();

        if( context.getProperties() != null ) {

            Enumeration<String> keys = context.getProperties().keys();

            while( keys.hasMoreElements() ) {

                String key = keys.nextElement();
                Object value = context.getProperties().get( key );

                // Known keys set fields; every other property is kept and forwarded to
                // sub-resources this provider creates.
                if( key.equals( "com.evleren.panel.rest.resource.parent.instance" ) ) {
                    parentInstance = value;
                }
                else if( key.equals( "component.name" ) ) {
                    componentName = (String)value;
                }
                else if( key.equals( "com.evleren.panel.rest.resource.provider.type" ) ) {
                    // Upper-cased before lookup, so "both" gives BOTH; an unknown name throws
                    // IllegalArgumentException.
                    type = SubResourceProviderType.valueOf( ((String)value).toUpperCase() );
                }
                else if( key.equals( "com.evleren.panel.rest.resource.pathName" ) ) {
                    pathName = (String)value;
                }
                // Component Id is added for every resource. It can be ignored:
                else if( key.equals( "component.id" ) ) {
                    // NOP
                }
                else {

                    addSubResourceProperty( key, value );
                }
            }
        }

        logger.debug( "Sub resource provider started componentName: {} parentInstance: {}, properties:{}", componentName, parentInstance,
                subResourceProperties );
    }

    @Override
    public void shutdown( ComponentContext context ) {

        logger.debug( "Stopping resource provider componentName: {}", componentName );

        // Instances are disposed before their factory references are released.
        synchronized( componentInstances ) {
            for( ComponentInstance componentInstance : componentInstances ) {
                componentInstance.dispose();
            }
        }

        // The list holds one entry per factory still held, so each ungetService balances exactly
        // one get.
        synchronized( activeServiceReferences ) {
            for( ServiceReference<ComponentFactory> serviceRef : activeServiceReferences ) {
                bundleContext.ungetService( serviceRef );
            }
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getSubResource( String subresourcePath ) {

        logger.debug( "Getting sub resource path: {}", subresourcePath );

        try {

            // No parent instance is passed, so a static child is required.
            return getFactoriedSubResourceInstance( subresourcePath, null );

        }
        catch( WebApplicationException e ) {

            // Rethrown unchanged to keep its status; any other exception becomes a 500.
            throw e;

        }
        catch( Exception e ) {

            logger.error( "Unexpected exception while getting sub resource", e );

            throw new WebApplicationException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getSubResource( String instanceId, String subresourcePath ) {

        logger.debug( "Getting sub resource path: {} instanceId:{}", subresourcePath, instanceId );

        Object instance = getResourceInstanceById( instanceId );

        if( instance == null ) {

            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }

        try {

            return getFactoriedSubResourceInstance( subresourcePath, instance );

        }
        catch( WebApplicationException e ) {

            throw e;

        }
        catch( Exception e ) {

            logger.error( "Unexpected exception while getting sub resource", e );

            throw new WebApplicationException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getSubResourceWithInstanceName( String instanceName, String subresourcePath ) {
        logger.debug( "Getting sub resource path: {} instanceName:{}", subresourcePath, instanceName );
        Object instance = getResourceInstanceByName( instanceName );

        if( instance == null ) {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }

        try {

            return getFactoriedSubResourceInstance( subresourcePath, instance );

        }
        catch( WebApplicationException e ) {

            throw e;

        }
        catch( Exception e ) {

            logger.error( "Unexpected exception while getting sub resource", e );

            throw new WebApplicationException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getResource() {

        // A null from generateResource always becomes 404, never a null return.
        Object resource = generateResource( null, false );
        if( resource == null ) {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }

        return resource;

    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getResourceInstanceById( String instanceId ) {

        Object resource = generateResource( instanceId, false );
        if( resource == null ) {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }

        return resource;

    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getResourceInstanceByName( String instanceName ) {

        Object resource = generateResource( instanceName, true );
        if( resource == null ) {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }

        return resource;

    }

    /**
     * Generates the resource(s) as required.<br>
     * By default is set to abstract to mean any call to <code>getResource()</code> will fail nicely unless this is implemented.
     * 
     * @param key
     *            Instance id or instance name
     * @param getByName
     *            If <code>true</code> then get by name instead of by id
     * @return The resource, or <code>null</code> if none
     */
    protected abstract Object generateResource( String key, boolean getByName );

    /**
     * @{inheritDoc
     */
    @Override
    public void addSubResourceProperty( String key, Object value ) {
        logger.debug( "Adding sub resource property key:{} value:{}", key, value );
        // Created lazily, so getSubResourceProperties returns null until the first property is
        // added.
        if( subResourceProperties == null ) {
            subResourceProperties = new Hashtable<String, Object>();
        }
        // A Hashtable rejects a null key or value with NullPointerException.
        subResourceProperties.put( key, value );
    }

    /**
     * @{inheritDoc
     */
    @Override
    public void removeSubResourceProperty( String key ) {
        logger.debug( "Removing sub resource property key:{}", key );
        if( subResourceProperties != null ) {
            subResourceProperties.remove( key );
        }
    }

    /**
     * @{inheritDoc
     */
    @Override
    public Dictionary<String, Object> getSubResourceProperties() {
        // Returns the live table, not a copy.
        return subResourceProperties;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getParentInstance() {
        return parentInstance;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getPathName() {
        return pathName;
    }

    @Override
    public boolean isStaticChild() {
        // BOTH counts as static and as instanced.
        if( type == SubResourceProviderType.STATIC || type == SubResourceProviderType.BOTH ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isInstancedChild() {
        if( type == SubResourceProviderType.INSTANCED || type == SubResourceProviderType.BOTH ) {
            return true;
        }
        return false;
    }

    /**
     * 
     * Locate the {@link ComponentFactory} for the Sub Resource Provider that covers specified path. The Factory will be configured with
     * the correct properties needed to get an instance of the sub resource provider. The properties configured in the factory service
     * definition are passed to the generated sub resource provider instance. Additional properties added during startup or via the add
     * property methods are also passed to the factory generated sub resource provider instance.<br>
     * <br>
     * <b>Note:</b> if a parent resource instance is supplied it the properties will have
     * <code>com.evleren.panel.rest.resource.parent.instance</code> added to them with the value supplied in
     * <code>parentInstance</code>
     * 
     * @param path
     *            The path to return the sub resource instance for
     * @param parentInstance
     *            The parent resource instance that the resource is being created for, may be <code>null</code>
     * @return Instance of the resource factory
     * @throws InvalidSyntaxException
     */
    @SuppressWarnings("unchecked")
    protected RestResourceProvider getFactoriedSubResourceInstance( String path, Object parentInstance )
            throws InvalidSyntaxException {

        // Without a component name, no factory name can be built, so the lookup is a 404.
        if( componentName == null ) {
            throw new WebApplicationException( "This resource does not provide sub resources", Response.Status.NOT_FOUND );
        }

        // A factory name is a comma separated list of "component:path" entries, so for component
        // "a.b" and path "x" the filter matches a factory whose list holds exactly "a.b:x".
        String name = new StringBuilder().append( componentName ).append( ":" ).append( escapeFilterValue( path ) ).toString();
        String filter = new StringBuilder().append( "(|(component.factory=" ).append( name ).append( ")(component.factory=" )
            .append( name ).append( ",*)(component.factory=*," ).append( name ).append( ")(component.factory=*," ).append( name )
            .append( ",*))" ).toString();

        logger.debug( "Locating sub resource factory instance path:{} parentInstance:{} factoryFilter:{}", path, parentInstance, filter );

        // Path characters are escaped first, so they cannot break filter syntax or add wildcards.
        Collection<ServiceReference<ComponentFactory>> serviceRefs =
            bundleContext.getServiceReferences( ComponentFactory.class, filter );

        // This form of getServiceReferences returns an empty collection, not null, when nothing
        // matches.
        if( serviceRefs.isEmpty() ) {
            throw new WebApplicationException( new StringBuilder().append(
                "This resource does not provide a sub resource of path " ).append( path ).toString(), Response.Status.NOT_FOUND );
        }
        else if( serviceRefs.size() != 1 ) {
            // This might be an issue if multiple component providers provide
            // the same sub resource but should never happen if correctly configured
            throw new IllegalStateException( new StringBuilder().append( "Multiple resource factories found that match " ).append(
                filter ).toString() );
        }

        ServiceReference<ComponentFactory> subResourceRef = serviceRefs.iterator().next();

        // Set up the properties for the resource instance
        Dictionary<String, Object> props =
            subResourceProperties != null ? new Hashtable<String, Object>( subResourceProperties ) : new Hashtable<String, Object>();

        // Added only when present, since Hashtable cannot hold null.
        if( parentInstance != null ) {
            props.put( "com.evleren.panel.rest.resource.parent.instance", parentInstance );
        }

        props.put( "com.evleren.panel.rest.resource.pathName", path );

        ComponentFactory factory = bundleContext.getService( subResourceRef );

        // Keep track of the active references so as we can release them when
        // we're shutting down; a factory already held is released again at once
        synchronized( activeServiceReferences ) {
            if( activeServiceReferences.contains( subResourceRef ) ) {
                bundleContext.ungetService( subResourceRef );
            }
            else {
                activeServiceReferences.add( subResourceRef );
            }
        }

        ComponentInstance instance = factory.newInstance( props );

        // Tracked before the type check; an instance rejected below is disposed and dropped at once.
        synchronized( componentInstances ) {
            componentInstances.add( instance );
        }

        RestResourceProvider subResourceProvider = (RestResourceProvider)instance.getInstance();

        // Check whether the router is getting an instanced or static child and throw a not found exception if
        // the resource doesn't provide the correct sub resource type

        if( parentInstance != null && !subResourceProvider.isInstancedChild() ) {

            disposeInstance( instance );
            throw new WebApplicationException( new StringBuilder().append(
                "This resource does not provide an instanced sub resource of path " ).append( path ).toString(), Response.Status.NOT_FOUND );

        }
        else if( parentInstance == null && !subResourceProvider.isStaticChild() ) {

            disposeInstance( instance );
            throw new WebApplicationException( new StringBuilder().append(
                "This resource does not provide a static sub resource of path " ).append( path ).toString(), Response.Status.NOT_FOUND );
        }

        return subResourceProvider;

    }

    /**
     * Disposes a component instance this provider made and stops tracking it.
     */
    private void disposeInstance( ComponentInstance instance ) {
        synchronized( componentInstances ) {
            componentInstances.remove( instance );
        }
        instance.dispose();
    }

    /**
     * Escapes the characters special in filter values, e.g. "a*b" becomes "a\*b".
     */
    private static String escapeFilterValue( String value ) {
        if( value == null ) {
            return null;
        }
        StringBuilder escaped = new StringBuilder( value.length() );
        for( char c : value.toCharArray() ) {
            if( c == '\\' || c == '*' || c == '(' || c == ')' ) {
                escaped.append( '\\' );
            }
            escaped.append( c );
        }
        return escaped.toString();
    }

}
