/*
 * Builds an in-memory Jersey application from ConfigProvider, JsonExceptionMapper and the Jackson
 * provider, and sends it GET requests through get. Each test registers a resource under the id
 * "test" with RestResourceManager; its map is static, so tearDown unregisters the id to keep tests
 * apart. context assembles OSGi contexts from dynamic proxies: a bundle context offering one
 * component factory whose factory name is "other:detail,names:detail", a factory that makes
 * started DetailProvider children, and counters for disposed instances and held factory services.
 * The sub resource tests use these to check that children are made per parent instance, rejected
 * ones are disposed, and the factory is held once.
 */
package com.evleren.panel.rest.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.junit.After;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.junit.Test;

import com.evleren.panel.rest.RestResourceManager;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

/**
 * A resource registered with the rest service answers below config/{id}, in memory through Jersey.
 */
public class ConfigProviderTest {

    /**
     * A plain JAX-RS resource, showing that a registered object needs no provider base class to
     * answer at config/{id}.
     */
    public static class PingResource {
        @GET
        @Produces( MediaType.TEXT_PLAIN )
        public String ping() {
            return "pong";
        }
    }

    /**
     * Throws with status 409, letting the last test check that the exception mapper keeps that
     * status and answers in JSON.
     */
    public static class ConflictResource {
        @GET
        @Produces( MediaType.TEXT_PLAIN )
        public String get() {
            throw new ResourceInternalServerException( "exists", 409 );
        }
    }

    /**
     * A provider of the names "a" and "b", answering by id as DefaultRestResourceProvider does.
     */
    public static class NamesProvider extends DefaultRestResourceProvider {
        /**
         * A null key stands for the collection request and yields "a,b". Any key other than "a" or
         * "b" yields null, and the test expects a 404 for "c".
         */
        @Override
        protected Object generateResource( String key, boolean getByName ) {
            if( key == null )
                return "a,b";
            return key.equals( "a" ) || key.equals( "b" ) ? key : null;
        }
    }

    /**
     * Answers with the parent instance it was made for.
     */
    public static class DetailProvider extends DefaultRestResourceProvider {
        @Override
        protected Object generateResource( String key, boolean getByName ) {
            // The parent instance is the id the child was made for, so a request below "b" yields
            // "detail of b".
            return "detail of " + getParentInstance();
        }
    }

    /**
     * Context of a component named "names" whose bundle holds one factory, named
     * "other:detail,names:detail", making DetailProvider components as the OSGi runtime would.
     */
    private static ComponentContext context( final Dictionary<String, Object> properties ) {
        // Every call on the factory, whichever method, makes a new DetailProvider and starts it
        // with a context over args[0], the properties dictionary the caller passes, so the child
        // sees what its parent put there.
        final ComponentFactory factory = proxy( ComponentFactory.class, ( method, args ) -> {
            DefaultRestResourceProvider child = new DetailProvider();
            child.startup( context( (Dictionary<String, Object>)args[0] ) );
            // getInstance hands back the child, and dispose increments the disposed counter, which
            // the rejection test reads.
            return proxy( ComponentInstance.class, ( m, a ) -> m.getName().equals( "getInstance" ) ? child
                : m.getName().equals( "dispose" ) ? (Object)disposed.incrementAndGet() : null );
        } );
        final ServiceReference<?> reference = proxy( ServiceReference.class, ( m, a ) -> null );
        final BundleContext bundleContext = proxy( BundleContext.class, ( method, args ) -> {
            // args[1] is the filter string. It is matched against a single component.factory
            // property, and the one reference is returned only when it matches, otherwise an empty
            // list.
            if( method.getName().equals( "getServiceReferences" ) )
                return FrameworkUtil.createFilter( (String)args[1] ).matches( Collections.singletonMap( "component.factory",
                    "other:detail,names:detail" ) ) ? Collections.singletonList( reference ) : Collections.emptyList();
            // Each release lowers the held count, and it returns true while the count has not gone
            // below zero.
            if( method.getName().equals( "ungetService" ) )
                return heldFactories.decrementAndGet() >= 0;
            // Each getService raises the held count before the same factory is returned on the
            // next line.
            if( method.getName().equals( "getService" ) )
                heldFactories.incrementAndGet();
            return method.getName().equals( "getService" ) ? factory : null;
        } );
        // Apart from getBundleContext, every method of the component context, properties lookups
        // included, returns the given dictionary.
        return proxy( ComponentContext.class, ( method, args ) -> method.getName().equals( "getBundleContext" ) ? bundleContext
            : properties );
    }

    /**
     * Static because the proxy lambdas are made in a static method; the rejection test resets both
     * counters before counting.
     */
    private static final AtomicInteger disposed = new AtomicInteger();
    private static final AtomicInteger heldFactories = new AtomicInteger();

    interface Handler {
        Object invoke( java.lang.reflect.Method method, Object[] args ) throws Throwable;
    }

    @SuppressWarnings( "unchecked" )
    private static <T> T proxy( Class<?> type, Handler handler ) {
        // hashCode and equals are answered by identity so proxies behave in hash-based
        // collections; every other call goes to the given handler.
        return (T)Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( p, m, a ) -> m.getName().equals( "hashCode" )
            ? System.identityHashCode( p ) : m.getName().equals( "equals" ) ? p == a[0] : handler.invoke( m, a ) );
    }

    /**
     * JUnit makes a new test object for each test, so each test gets its own application.
     */
    private final ApplicationHandler handler =
        new ApplicationHandler( new ResourceConfig( ConfigProvider.class, JsonExceptionMapper.class, JacksonJsonProvider.class ) );

    @After
    public void tearDown() {
        RestResourceManager.getInstance().unregisterResource( "test" );
    }

    private ContainerResponse get( String path ) throws Exception {
        // The base URI is the server root, so path is resolved relative to it, e.g.
        // "config/test/b" reaches ConfigProvider with id "test".
        ContainerRequest request = new ContainerRequest( URI.create( "http://localhost/" ), URI.create( "http://localhost/" + path ),
            "GET", null, new MapPropertiesDelegate() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer hands Jersey a byte buffer, refuses suspension and turns off buffering, which
        // is enough for synchronous in-memory requests.
        request.setWriter( new org.glassfish.jersey.server.spi.ContainerResponseWriter() {
            public java.io.OutputStream writeResponseStatusAndHeaders( long contentLength, ContainerResponse response ) {
                return out;
            }
            public boolean suspend( long timeOut, java.util.concurrent.TimeUnit timeUnit, TimeoutHandler timeoutHandler ) {
                return false;
            }
            public void setSuspendTimeout( long timeOut, java.util.concurrent.TimeUnit timeUnit ) {
            }
            public void commit() {
            }
            public void failure( Throwable error ) {
            }
            public boolean enableResponseBuffering() {
                return false;
            }
        } );
        // apply returns a future; get blocks until the response is ready.
        return handler.apply( request ).get();
    }

    @Test
    public void registeredResourceAnswersUntilUnregistered() throws Exception {
        RestResourceManager.getInstance().registerResource( "test", new PingResource() );
        ContainerResponse response = get( "config/test" );
        assertEquals( 200, response.getStatus() );
        assertEquals( "pong", response.getEntity() );

        RestResourceManager.getInstance().unregisterResource( "test" );
        // Once unregistered, the same path no longer resolves and Jersey answers 404.
        assertEquals( 404, get( "config/test" ).getStatus() );
    }

    @Test
    public void providerAnswersCollectionAndInstances() throws Exception {
        RestResourceManager.getInstance().registerResource( "test", new NamesProvider() );
        assertEquals( "a,b", get( "config/test" ).getEntity() );
        assertEquals( "b", get( "config/test/b" ).getEntity() );
        assertEquals( 404, get( "config/test/c" ).getStatus() );
    }

    @Test
    public void subResourceIsMadeByFactoryForTheInstance() throws Exception {
        NamesProvider names = new NamesProvider();
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put( "component.name", "names" );
        names.startup( context( properties ) );
        RestResourceManager.getInstance().registerResource( "test", names );

        assertEquals( "detail of b", get( "config/test/b/detail" ).getEntity() );
        // "other" is not a sub resource the factory offers for this component, and "det" only
        // partly matches "detail"; the test expects both to be 404.
        assertEquals( 404, get( "config/test/b/other" ).getStatus() );
        // "c" is not an instance of NamesProvider, so the child is refused even though "detail" is
        // a valid sub resource name.
        assertEquals( 404, get( "config/test/c/detail" ).getStatus() );
        assertEquals( 404, get( "config/test/b/det" ).getStatus() );
    }

    @Test
    public void rejectedSubResourceIsDisposedAndFactoryHeldOnce() throws Exception {
        NamesProvider names = new NamesProvider();
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put( "component.name", "names" );
        names.startup( context( properties ) );
        RestResourceManager.getInstance().registerResource( "test", names );
        // Reset only after startup and registration, so the counts cover just the calls made
        // below.
        disposed.set( 0 );
        heldFactories.set( 0 );

        try {
            // A direct call for "detail" at collection level; the test expects a 404 and exactly
            // one disposed child, so the child made for the lookup is thrown away rather than
            // leaked.
            names.getSubResource( "detail" );
            fail();
        }
        catch( WebApplicationException e ) {
            assertEquals( 404, e.getResponse().getStatus() );
        }
        assertEquals( 1, disposed.get() );
        get( "config/test/a/detail" );
        get( "config/test/b/detail" );
        // Two sub resource requests for different instances still leave one held factory, so the
        // factory service is got only once.
        assertEquals( 1, heldFactories.get() );
        names.shutdown( null );
        // shutdown releases the factory, bringing the held count back to zero.
        assertEquals( 0, heldFactories.get() );
    }

    @Test
    public void resourceExceptionKeepsItsStatus() throws Exception {
        RestResourceManager.getInstance().registerResource( "test", new ConflictResource() );
        ContainerResponse response = get( "config/test" );
        assertEquals( 409, response.getStatus() );
        // The mapper's body is JSON even though the resource itself produces text/plain.
        assertEquals( MediaType.APPLICATION_JSON_TYPE, response.getMediaType() );
    }
}
