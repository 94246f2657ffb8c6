package com.evleren.panel.rest.resources;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.junit.After;
import org.junit.Test;

import com.evleren.panel.rest.RestResourceManager;
import com.evleren.panel.rest.service.DefaultRestResourceProvider;
import com.evleren.panel.rest.service.ResourceInternalServerException;

/**
 * A resource registered with the rest service answers below config/{id}, in memory through Jersey.
 */
public class ConfigProviderTest {

    public static class PingResource {
        @GET
        @Produces( MediaType.TEXT_PLAIN )
        public String ping() {
            return "pong";
        }
    }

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
        @Override
        protected Object generateResource( String key, boolean getByName ) {
            if( key == null )
                return "a,b";
            return key.equals( "a" ) || key.equals( "b" ) ? key : null;
        }
    }

    private final ApplicationHandler handler =
        new ApplicationHandler( new ResourceConfig( ConfigProvider.class, JsonExceptionMapper.class, JacksonJsonProvider.class ) );

    @After
    public void tearDown() {
        RestResourceManager.getInstance().unregisterResource( "test" );
    }

    private ContainerResponse get( String path ) throws Exception {
        ContainerRequest request = new ContainerRequest( URI.create( "http://localhost/" ), URI.create( "http://localhost/" + path ),
            "GET", null, new MapPropertiesDelegate() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
        return handler.apply( request ).get();
    }

    @Test
    public void registeredResourceAnswersUntilUnregistered() throws Exception {
        RestResourceManager.getInstance().registerResource( "test", new PingResource() );
        ContainerResponse response = get( "config/test" );
        assertEquals( 200, response.getStatus() );
        assertEquals( "pong", response.getEntity() );

        RestResourceManager.getInstance().unregisterResource( "test" );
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
    public void resourceExceptionKeepsItsStatus() throws Exception {
        RestResourceManager.getInstance().registerResource( "test", new ConflictResource() );
        ContainerResponse response = get( "config/test" );
        assertEquals( 409, response.getStatus() );
        assertEquals( MediaType.APPLICATION_JSON_TYPE, response.getMediaType() );
    }
}
