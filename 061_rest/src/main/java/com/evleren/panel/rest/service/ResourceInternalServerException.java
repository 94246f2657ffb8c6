package com.evleren.panel.rest.service;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Failure of a resource with the HTTP status to answer; JsonExceptionMapper turns it into a JSON body
 * with that status.
 */
public class ResourceInternalServerException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public ResourceInternalServerException( String message, Response.Status status ) {
        super( message, status );
    }

    public ResourceInternalServerException( String message, int status ) {
        super( message, status );
    }

    public ResourceInternalServerException( String message, Response.Status status, Throwable cause ) {
        super( message, cause, status );
    }
}
