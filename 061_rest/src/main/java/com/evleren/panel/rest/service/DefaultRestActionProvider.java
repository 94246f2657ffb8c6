/*
 * Base for action endpoints: every sub-resource or generated-resource lookup fails with 404, and
 * sendRequest turns the injected RequestClient's callback-based send into a blocking call. Either
 * callback stores its Reply or exception in a one-element array and then sets a WaitableBoolean.
 * The caller waits on that flag for up to REQUEST_TIMEOUT and only then reads the array.
 */
package com.evleren.panel.rest.service;

import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.util.WaitableBoolean;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.framework.InvalidSyntaxException;

public abstract class DefaultRestActionProvider extends DefaultRestResourceProvider {

    public static final long REQUEST_TIMEOUT = 2000;

    protected RequestClient requestClient;

    public void setRequestClient( RequestClient requestClient ) {
        this.requestClient = requestClient;
    }

    @Override
    protected RestResourceProvider getFactoriedSubResourceInstance( String path, Object parentInstance )
            throws InvalidSyntaxException {
        throw new WebApplicationException( "Action resources cannot provide sub resources", Response.Status.NOT_FOUND );
    }

    @Override
    protected Object generateResource( String key, boolean getByName ) {
        throw new WebApplicationException( "Action resources cannot provide sub resources", Response.Status.NOT_FOUND );
    }

    protected Reply sendRequest( String channelId, Request request ) {
        // setRequestClient must have been called first, because without a client no request can be
        // sent.
        if( requestClient == null )
            throw new WebApplicationException( "Failed to send request: no request client available" );

        final WaitableBoolean responseRecived = new WaitableBoolean();
        final Object response[] = new Object[1];

        requestClient.send( channelId, request, new RequestClient.Callback() {
            @Override
            public void onSuccess( Reply reply ) {
                response[0] = reply;
                responseRecived.setValue( true );
            }

            @Override
            public void onException( Exception exception ) {
                response[0] = exception;
                responseRecived.setValue( true );
            }
        } );

        try {
            // False means neither callback ran in time, and a reply arriving later is written into
            // an array nobody reads.
            if( !responseRecived.waitUntilTrue( REQUEST_TIMEOUT ) )
                throw new WebApplicationException( "Request timed out waiting for response", Response.Status.INTERNAL_SERVER_ERROR );
        }
        catch( InterruptedException e ) {
            throw new WebApplicationException( "Interrupted while waiting for response", Response.Status.INTERNAL_SERVER_ERROR );
        }

        // Either callback may fill the slot, so an exception from the client surfaces as a 500
        // with it as the cause.
        if( response[0] instanceof Exception )
            throw new WebApplicationException( "Error processing action", (Exception)response[0], Response.Status.INTERNAL_SERVER_ERROR );

        return (Reply)response[0];
    }

}
